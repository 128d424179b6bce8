package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public interface AnalyticsBackend {
	
	public void init(String moduleIdentifier, HashMap<String, String> data);
	public void dispose();
	
	/**
	 * resumeSession and pauseSession are meant to be called as a pair.
	 */
	public void resumeSession();
	public void pauseSession();
	
	public void enterView(String view);
	
	public void logEvent(String event);
	
	public void logEventWithParameters(String event, String parameter, String value);
	public void logEventWithValue(String event, int value);
	public void logEventWithParametersAndValue(String event, String parameter, String value, int intValue);
	
	/**
	 * A timed event stays open until endTimedEvent is called with the same event name.
	 */
	public void logTimedEvent(String event);
	public void logTimedEventWithParameters(String event, String parameter, String value);
	
	public void endTimedEvent(String event);
	
	/**
	 * totalCost is a double in the given currency. numItems is the item count of the order.
	 */
	public void trackEcommerceEvent(String orderIdentifier, String productIdentifier, double totalCost,
									String category, String currency, String affiliation, int numItems);

}
