package com.google.android.gms.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service's logger (an analytics service, not rebuilt): at VERBOSE it
 * also logs what the service does besides sending hits.
 */
public class Logger {

	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}

	private int level = LogLevel.WARNING;

	public void setLogLevel(int level) {
		this.level = level;
	}

	void verbose(String message) {
		if (level <= LogLevel.VERBOSE)
			Log.v(GoogleAnalytics.LOG_TAG, message);
	}
}
