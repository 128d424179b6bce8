package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the games services' achievements (a game's server, not rebuilt). The game's
 * achievements are the items "id|total steps|name" of the string array games_achievements;
 * progress is kept in memory. Calls on a client that is not connected change nothing.
 */
public class Achievements {

	public static class LoadAchievementsResult extends Result {
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(int statusCode, List<Achievement> achievements) {
			super(statusCode);
			mAchievements = new AchievementBuffer(achievements);
		}

		public AchievementBuffer getAchievements() {
			return mAchievements;
		}
	}

	private ArrayList<Achievement> mAchievements;

	/** The game's achievements, read on first use. */
	private ArrayList<Achievement> all(GoogleApiClient client) {
		if (mAchievements == null) {
			mAchievements = new ArrayList<Achievement>();
			for (String item : client.getGameSetup("games_achievements")) {
				String[] f = item.split("\\|");
				mAchievements.add(new Achievement(f[0], f[2], Integer.parseInt(f[1])));
			}
		}
		return mAchievements;
	}

	/** The achievement of that id; none while signed out. */
	private Achievement find(GoogleApiClient client, String achievementId) {
		for (Achievement achievement : all(client))
			if (client.isConnected() && achievement.getAchievementId().equals(achievementId))
				return achievement;
		return null;
	}

	public void unlock(GoogleApiClient client, String achievementId) {
		Achievement achievement = find(client, achievementId);
		if (achievement != null)
			achievement.setSteps(achievement.getTotalSteps());
	}

	public void setSteps(GoogleApiClient client, String achievementId, int steps) {
		Achievement achievement = find(client, achievementId);
		if (achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL)
			achievement.setSteps(steps);
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	/** Every achievement of the game, with its progress; none while signed out. */
	public PendingResult<LoadAchievementsResult> load(final GoogleApiClient client, boolean forceReload) {
		return new PendingResult<LoadAchievementsResult>(() -> new LoadAchievementsResult(GamesStatusCodes.of(client, true),
				new ArrayList<Achievement>(client.isConnected() ? all(client) : new ArrayList<Achievement>())));
	}
}
