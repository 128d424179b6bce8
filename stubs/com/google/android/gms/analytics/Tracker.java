package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the analytics service's tracker (an analytics service, not rebuilt): nothing
 * leaves the device. Each hit it is sent is logged under GoogleAnalytics.LOG_TAG as its fields
 * in key order, with the tracker's id and the screen name set at that time, e.g.
 * "{action=a, category=c, tracker=UA-1, type=event}".
 */
public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> fields = new TreeMap<String, String>(hit);
		fields.put("tracker", trackingId);
		if (screenName != null)
			fields.put("screen", screenName);
		Log.i(GoogleAnalytics.LOG_TAG, fields.toString());
	}
}
