/*
 * Resolves logical leaderboard ids to Play Games leaderboard ids and submits, loads and shows
 * scores through them. The constructor builds the id mapping once from backendData, and every
 * public method resolves ids through getMappedLeaderboardId, which falls back to the id it was
 * given. requestScores loads up to 25 player-centred scores asynchronously, and the inner listener
 * converts them, fires a create-player event for each kept entry and reports scores or failure
 * under the logical id, not the mapped one.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.SocialGamingScore.Context;
import com.hg.android.cocos2dx.hgutil.SocialGamingScore.Timescope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ScoreHelper {
	
	private boolean mEnableDebugLogs = false;
	/**
	 * Logical id to Play Games leaderboard id; filled only in the constructor and read only
	 * through getMappedLeaderboardId.
	 */
	private HashMap<String, String> leaderboardMappings = new HashMap<String, String>();
	
	private SocialGamingBackendGooglePlay mBackend;
	
	public ScoreHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendData, boolean debugLogs) {
		mBackend = backend;
		mEnableDebugLogs = debugLogs;
		
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): " + "Leaderboard Mappings:");
		}
		Set<String> keys = backendData.keySet();
		for (String key : keys) {
			// The prefix may appear anywhere in the key; the logical id is whatever follows its
			// first occurrence, so a key of the form <text><prefix>highscore maps logical id
			// highscore. Entries for which Utility.getStringProperty returns null are skipped.
			if(key.contains(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_LEADERBOARD)) {
				int prefixLen = SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_LEADERBOARD.length();
				int prefixIdx = key.indexOf(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_LEADERBOARD);
				String value = Utility.getStringProperty(key, backendData, null);
				if(value != null) {
					String logicalKey = key.substring(prefixIdx + prefixLen);
					leaderboardMappings.put(logicalKey, value);
					if(mEnableDebugLogs) {
						Log.i("SocialGamingBackend-GooglePlay", "    " + logicalKey + " -> " + value);
					}
				}
			}
		}
	}

	/**
	 * The submitted event fires right after submitScore is called, without waiting for any
	 * outcome, and carries the logical id and the raw score.
	 */
	public void sendScore(String logicalLeaderboardId, long score) {
		String leaderboardId = getMappedLeaderboardId(logicalLeaderboardId);
		Games.Leaderboards.submitScore(mBackend.getApiClient(), leaderboardId, score);
		SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), logicalLeaderboardId, score);
	}

	public void requestScores(String logicalLeaderboardId,
			Context leaderboardContext,
			Timescope leaderboardTimeScope,
			boolean includePlayerInList) {
		String leaderboardId = getMappedLeaderboardId(logicalLeaderboardId);
		
		int leaderboardCollection;
		// Friends and UserOnly both load the social collection; Global and any other context load
		// the public one.
		switch (leaderboardContext) {
		case Friends:
		case UserOnly:
			leaderboardCollection = LeaderboardVariant.COLLECTION_SOCIAL;
			break;
		case Global:
		default:
			leaderboardCollection = LeaderboardVariant.COLLECTION_PUBLIC;
			break;
		}
		
		int leaderboardTimespan;
		// Day and Week pick the daily and weekly spans; any other scope loads all-time scores.
		switch (leaderboardTimeScope) {
		case Day:
			leaderboardTimespan = LeaderboardVariant.TIME_SPAN_DAILY;
			break;
		case Week: {
			leaderboardTimespan = LeaderboardVariant.TIME_SPAN_WEEKLY;
			break;
		}
		default: {
			leaderboardTimespan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
			break;
		}
		}
		// The current player's id and name are captured now, so the listener can spot the player's
		// entry and build a zero-score entry if it is absent.
		Player player = Games.Players.getCurrentPlayer(mBackend.getApiClient());
		PendingResult<LoadScoresResult> res = Games.Leaderboards.loadPlayerCenteredScores(mBackend.getApiClient(),
				leaderboardId,
				leaderboardTimespan,
				leaderboardCollection,
				25);
		res.setResultCallback(new OnScoreboardLoadedListener(mBackend.getModuleIdentifier(), logicalLeaderboardId, player.getPlayerId(), player.getDisplayName(), includePlayerInList));
	}

	/**
	 * Context and timescope are not used; a null or empty id opens the list of all leaderboards,
	 * any other id opens that single mapped leaderboard under a request code taken from
	 * GooglePlayServicesWrapper.
	 */
	public void showLeaderboard(String leaderboardId,
			Context leaderboardContext,
			Timescope leaderboardTimeScope) {
		Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mBackend.getApiClient());
		int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		if(leaderboardId == null || "".equals(leaderboardId)) {
			intent= Games.Leaderboards.getAllLeaderboardsIntent(mBackend.getApiClient());
		} else {
			String mappedId = getMappedLeaderboardId(leaderboardId);
			intent = Games.Leaderboards.getLeaderboardIntent(mBackend.getApiClient(), mappedId);
		}
		Application.getInstance().startActivityForResult(intent, requestCode);
	}
	
	/**
	 * An unmapped id is returned unchanged, so "x" with no mapping resolves to "x".
	 */
	private String getMappedLeaderboardId(String logicalLeaderboardId) {
		String leaderboardId = leaderboardMappings.get(logicalLeaderboardId);
		if(leaderboardId == null) {
			leaderboardId = logicalLeaderboardId;
		}
		return leaderboardId;
	}
	
	/**
	 * Holds the request's own parameters, so several loads in flight each report under their own
	 * leaderboard id and player flag.
	 */
	private class OnScoreboardLoadedListener implements ResultCallback<LoadScoresResult> {
		
		private boolean includePlayer;
		private String leaderboardIdentifier;
		private String moduleIdentifier;
		private String playerIdentifier;
		private String playerName;
		
		public OnScoreboardLoadedListener(String moduleIdentifier, String leaderboardId, String playerId, String playerName, boolean includePlayer) {
			this.moduleIdentifier = moduleIdentifier;
			this.playerIdentifier = playerId;
			this.playerName = playerName;
			this.leaderboardIdentifier = leaderboardId;
			this.includePlayer = includePlayer;
		}

		@Override
		public void onResult(LoadScoresResult result) {
			if(mEnableDebugLogs) {
				Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onScoresLoaded()");
				Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
				Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}
			int status = result.getStatus().getStatusCode();
			LeaderboardScoreBuffer buffer = result.getScores();
			// On OK, each entry is kept unless it is the player's and includePlayer is false; with
			// includePlayer true and no player entry, the player is appended last with score 0.
			// Example: loaded A, me, B with includePlayer false gives A, B; loaded A, B with
			// includePlayer true gives A, B, me(0).
			if (status == GamesStatusCodes.STATUS_OK) {
				boolean playerFound = false;
				int scoreCount = buffer.getCount();
				ArrayList<SocialGamingScore> playerScores = new ArrayList<SocialGamingScore>(scoreCount);
				for (int i = 0; i < scoreCount; i++) {
					LeaderboardScore score = buffer.get(i);
					boolean scoreHolderIsPlayer = playerIdentifier.equals(score.getScoreHolder().getPlayerId());
					if(includePlayer || !scoreHolderIsPlayer) {
						if(scoreHolderIsPlayer) {
							playerFound = true;
						}
						Uri imageUri = score.getScoreHolderIconImageUri();
						// A holder without an icon is reported with an empty URL rather than null.
						String imageUrl = "";
						if (imageUri != null) {
							imageUrl = imageUri.toString();
						}
						SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, 
								score.getScoreHolder().getPlayerId(), 
								score.getScoreHolder().getDisplayName(),
								imageUrl);
						SocialGamingScore playerScore = new SocialGamingScore(score.getScoreHolder().getPlayerId(), score.getScoreHolder().getDisplayName(), score.getRawScore());
						playerScores.add(playerScore);
					}
				}
				if(!playerFound && includePlayer) {
					//add the player in case he's not in the scores
					SocialGamingScore playerScore = new SocialGamingScore(playerIdentifier, playerName, 0L);
					playerScores.add(playerScore);
				}
				// Closed after every score has been copied into SocialGamingScore objects and
				// before the event fires.
				buffer.close();
				SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), leaderboardIdentifier, playerScores);
			} else {
				// The failed event fires before the buffer is closed, and the close is guarded
				// because a failed load may carry no buffer.
				SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), leaderboardIdentifier);
				if (buffer != null) {
					buffer.close();
				}
			}
		}
	}
}
