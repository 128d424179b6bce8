package com.google.android.gms.games.leaderboard;

/** Stand-in for the games services' leaderboard collections and time spans (a game's server, not rebuilt). */
public final class LeaderboardVariant {
	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;
}
