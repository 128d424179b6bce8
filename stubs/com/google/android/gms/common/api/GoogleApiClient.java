package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the games services' client (a game's server, not rebuilt). The sign-in helper
 * connects and disconnects it; the games calls answer only while it is connected. It also reads
 * the game's setup on the service (its achievements, leaderboards and quests) from the app's
 * string-array resources, as a console would hold it.
 */
public class GoogleApiClient {

	private final Context mContext;
	private boolean mConnected;

	public GoogleApiClient(Context context) {
		mContext = context;
	}

	public void connect() {
		mConnected = true;
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** The items of the string-array resource of that name, none when the app has no such array. */
	public String[] getGameSetup(String name) {
		int id = mContext.getResources().getIdentifier(name, "array", mContext.getPackageName());
		return id == 0 ? new String[0] : mContext.getResources().getStringArray(id);
	}
}
