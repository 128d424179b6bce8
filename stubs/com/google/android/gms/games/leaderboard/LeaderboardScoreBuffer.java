package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for the games services' leaderboard score buffer (a game's server, not rebuilt). */
public class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {
	LeaderboardScoreBuffer(List<LeaderboardScore> items) {
		super(items);
	}
}
