package com.hg.android.cocos2dx.hgutil;

/**
 * Plain holder for an event's action and label. Both fields are public and mutable.
 */
class EventParameters {
	
	public EventParameters(String action, String label) {
		eventAction = action;
		eventLabel = label;
	}
	
	public String eventAction;
	public String eventLabel;

}
