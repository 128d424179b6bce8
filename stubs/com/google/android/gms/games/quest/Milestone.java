package com.google.android.gms.games.quest;

/**
 * Stand-in for a quest milestone of the games services (a game's server, not rebuilt): a count of
 * one event. States: 2 not completed, 3 completed and not claimed, 4 claimed.
 */
public class Milestone {

	final String mMilestoneId;
	final String mEventId;
	final long mTargetProgress;
	long mCurrentProgress;
	int mState = 2;

	Milestone(String milestoneId, String eventId, long targetProgress) {
		mMilestoneId = milestoneId;
		mEventId = eventId;
		mTargetProgress = targetProgress;
	}

	public String getMilestoneId() {
		return mMilestoneId;
	}

	public long getCurrentProgress() {
		return mCurrentProgress;
	}

	public long getTargetProgress() {
		return mTargetProgress;
	}

	/** This service gives no reward data. */
	public byte[] getCompletionRewardData() {
		return null;
	}

	public int getState() {
		return mState;
	}
}
