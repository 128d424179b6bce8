package com.google.android.gms.games;

import android.net.Uri;

/** Stand-in for a player of the games services (a game's server, not rebuilt). */
public class Player {

	private final String mPlayerId;
	private final String mDisplayName;

	Player(String playerId, String displayName) {
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/** This service keeps no profile pictures: a player has no icon. */
	public Uri getIconImageUri() {
		return null;
	}
}
