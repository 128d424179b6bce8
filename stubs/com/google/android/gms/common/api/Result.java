package com.google.android.gms.common.api;

/** Stand-in for the games services' results (a game's server, not rebuilt): each has a status. */
public class Result {

	private final Status mStatus;

	public Result(int statusCode) {
		mStatus = new Status(statusCode);
	}

	public Status getStatus() {
		return mStatus;
	}
}
