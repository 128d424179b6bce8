package com.google.android.gms.games;

/** Stand-in for the games services' status codes (a game's server, not rebuilt). */
public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	/** The service refused the call: an id it does not know, or a thing not in a state for it. */
	public static final int STATUS_FAILED = 1;
	/** The client is not connected (signed out). */
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;

	/** The status of an answer: reconnect required while signed out, else OK when done, else failed. */
	public static int of(com.google.android.gms.common.api.GoogleApiClient client, boolean done) {
		return !client.isConnected() ? STATUS_CLIENT_RECONNECT_REQUIRED : done ? STATUS_OK : STATUS_FAILED;
	}
}
