package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the games services' leaderboards (a game's server, not rebuilt). The game's
 * leaderboards are the ids in the string array games_leaderboards; every score submitted to one
 * is kept in memory, and a load ranks each player's best in the time span, highest first.
 */
public class Leaderboards {

	public static class LoadScoresResult extends Result {
		private final LeaderboardScoreBuffer mScores;

		LoadScoresResult(int statusCode, List<LeaderboardScore> scores) {
			super(statusCode);
			mScores = new LeaderboardScoreBuffer(scores);
		}

		public LeaderboardScoreBuffer getScores() {
			return mScores;
		}
	}

	private static final long DAY = 24L * 60 * 60 * 1000;

	private HashMap<String, ArrayList<LeaderboardScore>> mBoards;

	private ArrayList<LeaderboardScore> board(GoogleApiClient client, String leaderboardId) {
		if (mBoards == null) {
			mBoards = new HashMap<String, ArrayList<LeaderboardScore>>();
			for (String id : client.getGameSetup("games_leaderboards"))
				mBoards.put(id, new ArrayList<LeaderboardScore>());
		}
		return client.isConnected() ? mBoards.get(leaderboardId) : null;
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		ArrayList<LeaderboardScore> scores = board(client, leaderboardId);
		if (scores != null)
			scores.add(new LeaderboardScore(Games.Players.getCurrentPlayer(client), score, System.currentTimeMillis()));
	}

	/**
	 * A page of up to maxResults scores around the current player's. The daily and weekly spans
	 * are the last 24 hours and 7 days; the social collection holds only the player (this service
	 * knows no friends).
	 */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(final GoogleApiClient client, final String leaderboardId,
			final int span, final int leaderboardCollection, final int maxResults) {
		return new PendingResult<LoadScoresResult>(() -> {
			ArrayList<LeaderboardScore> scores = board(client, leaderboardId);
			if (scores == null)
				return new LoadScoresResult(GamesStatusCodes.of(client, false), new ArrayList<LeaderboardScore>());
			Player me = Games.Players.getCurrentPlayer(client);
			long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY
					: span == LeaderboardVariant.TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY : 0;
			HashMap<String, LeaderboardScore> best = new HashMap<String, LeaderboardScore>();
			for (LeaderboardScore score : scores) {
				String holder = score.getScoreHolder().getPlayerId();
				LeaderboardScore kept = best.get(holder);
				if (score.mTimestamp >= since && (kept == null || score.getRawScore() > kept.getRawScore())
						&& (leaderboardCollection == LeaderboardVariant.COLLECTION_PUBLIC || holder.equals(me.getPlayerId())))
					best.put(holder, score);
			}
			ArrayList<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>(best.values());
			ranked.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
			int at = ranked.indexOf(best.get(me.getPlayerId()));
			int from = Math.max(0, Math.min(at - maxResults / 2, ranked.size() - maxResults));
			return new LoadScoresResult(GamesStatusCodes.STATUS_OK,
					new ArrayList<LeaderboardScore>(ranked.subList(from, Math.min(ranked.size(), from + maxResults))));
		});
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", leaderboardId);
	}
}
