package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

/** Stand-in for a leaderboard score of the games services (a game's server, not rebuilt). */
public class LeaderboardScore {

	private final Player mScoreHolder;
	private final long mRawScore;
	final long mTimestamp;

	LeaderboardScore(Player scoreHolder, long rawScore, long timestamp) {
		mScoreHolder = scoreHolder;
		mRawScore = rawScore;
		mTimestamp = timestamp;
	}

	public Player getScoreHolder() {
		return mScoreHolder;
	}

	public Uri getScoreHolderIconImageUri() {
		return mScoreHolder.getIconImageUri();
	}

	public long getRawScore() {
		return mRawScore;
	}
}
