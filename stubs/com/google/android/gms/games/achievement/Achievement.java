package com.google.android.gms.games.achievement;

/**
 * Stand-in for an achievement of the games services (a game's server, not rebuilt). One with more
 * than one step is incremental; it is unlocked once its steps reach the total.
 */
public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mAchievementId;
	private final String mName;
	private final int mTotalSteps;
	private int mCurrentSteps;

	Achievement(String achievementId, String name, int totalSteps) {
		mAchievementId = achievementId;
		mName = name;
		mTotalSteps = totalSteps;
	}

	/** Steps only grow, up to the total. */
	void setSteps(int steps) {
		mCurrentSteps = Math.max(mCurrentSteps, Math.min(steps, mTotalSteps));
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mTotalSteps > 1 ? TYPE_INCREMENTAL : TYPE_STANDARD;
	}

	public int getState() {
		return mCurrentSteps >= mTotalSteps ? STATE_UNLOCKED : STATE_REVEALED;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}

	public int getTotalSteps() {
		return mTotalSteps;
	}
}
