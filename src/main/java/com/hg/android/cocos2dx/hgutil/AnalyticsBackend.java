package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface that all analytics backends need to implement.
 *
 */
public interface AnalyticsBackend
{
	
	/**
	 * Initializes the analytics backend.
	 * @param moduleIdentifier The ID that allows multiple modules to be initialized.
	 * @param backendData Map containing essential data like key-value map.
	 */
	public void init(String moduleIdentifier, HashMap<String, String> backendData);
	
	/**
	 * Disposes the analytics backend. The analytics manager will no longer use this instance.
	 */
	public void dispose();
	
	
	/**
	 * Resumes an analytics session (e.g. called from on
	 * Activity.onResume()). This may be ignored depending on the
	 * backend. resumeSession and pauseSession are meant to be called as a pair.
	 */
	public void resumeSession();
	
	/**
	 * Pauses an analytics session (e.g. called from inside
	 * Activity.onPause()). This may be ignored depending on the
	 * backend.
	 */
	public void pauseSession();

	/**
	 * Logs an event with name. This may be ignored depending on the
	 * backend.
	 */
	public void logEvent(String eventID);
	
	/**
	 * Logs an event with name and value. This may be ignored depending on the
	 * backend.
	 */
	public void logEventWithValue(String eventID, int value);
	
	/**
	 * Logs an event with parameters (key-value pairs) and optionally a value.
	 * If no value is required, it will be ignored. This may be ignored
	 * depending on the backend.
	 */
	public void logEventWithParameters(String eventID, String name, String value);
	
	/**
	 * Logs an event with parameters (key-value pairs) and a value.
	 * This may be ignored depending on the backend.
	 */
	public void logEventWithParametersAndValue(String eventID, String name, String value, int eventValue);
	
	/**
	 * Begins a timed event with name. This may be ignored depending on the
	 * backend. A timed event stays open until endTimedEvent is called with the same event name.
	 */
	public void logTimedEvent(String eventID);
	
	/**
	 * Begins a timed event with parameters (key-value pairs). If no value is
	 * required, it will be ignored. This may be ignored depending on the
	 * backend.
	 */
	public void logTimedEventWithParameters(String eventID, String name, String value);

	/**
	 * Ends a timed event (that was previously started) with name. This may be
	 * ignored depending on the backend.
	 */
	public void endTimedEvent(String eventID);
	
	/**
	 * Informs the backend that the application has entered a view. This may be
	 * ignored depending on the backend.
	 */
	public void enterView(String viewName);
	
	/**
	 * Tracks an eCommerce event. This is not meant for tracking invoice
	 * information for payments (e.g. InApp purchases). This may be ignored
	 * depending on the backend. price is a double in the given currency. count is the item count
	 * of the order.
	 */
	public void trackEcommerceEvent(String orderID, String store, double price, String itemID, String itemName, String currency, int count);
}
