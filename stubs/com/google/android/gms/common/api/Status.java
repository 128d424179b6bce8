package com.google.android.gms.common.api;

/** Stand-in for the games services' result status (a game's server, not rebuilt). */
public class Status {

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
