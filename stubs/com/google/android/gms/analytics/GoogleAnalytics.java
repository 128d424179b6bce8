package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's entry point (an analytics service, not rebuilt): one per
 * process, it makes the trackers and holds the logger that says how much it logs.
 */
public class GoogleAnalytics {

	/** Tag under which trackers log each hit they are sent. */
	public static final String LOG_TAG = "GoogleAnalytics";

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		logger.verbose("new tracker " + trackingId);
		return new Tracker(trackingId);
	}
}
