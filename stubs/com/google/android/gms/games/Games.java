package com.google.android.gms.games;

import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.Requests;

import java.util.UUID;

/**
 * Stand-in for the games services (a game's server, not rebuilt): plain and in memory, one
 * service per process. What is submitted, unlocked or set is what later loads return; results
 * and listeners are answered on the main thread. The game's achievements, leaderboards and quests
 * are read from the app's string arrays games_achievements, games_leaderboards and games_quests.
 */
public final class Games {

	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Requests Requests = new Requests();
	public static final Quests Quests = new Quests();

	/** This service shows no popups, so where they would appear changes nothing. */
	public static void setGravityForPopups(GoogleApiClient client, int gravity) {
	}

	public static final class Players {
		/** The device's player, made once per process and named after the device. */
		private static final Player sDevicePlayer = new Player("g" + UUID.randomUUID().toString().substring(0, 8), Build.MODEL);

		/** Null while the client is not connected. */
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.isConnected() ? sDevicePlayer : null;
		}

		public static String getCurrentPlayerId(GoogleApiClient client) {
			return client.isConnected() ? sDevicePlayer.getPlayerId() : null;
		}
	}

	public static final class Events {
		/** Counts the event towards the quests that the player accepted. */
		public static void increment(GoogleApiClient client, String eventId, int amount) {
			if (client.isConnected())
				Quests.countEvent(client, eventId, amount);
		}
	}
}
