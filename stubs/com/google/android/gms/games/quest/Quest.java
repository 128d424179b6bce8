package com.google.android.gms.games.quest;

/**
 * Stand-in for a quest of the games services (a game's server, not rebuilt). States: 1 upcoming,
 * 2 open, 3 accepted, 4 completed, 5 expired, 6 failed.
 */
public interface Quest {
	public static final int[] QUEST_STATE_ALL = { 1, 2, 3, 4, 5, 6 };

	public String getQuestId();

	public String getName();

	public String getDescription();

	public Milestone getCurrentMilestone();

	/** This service keeps no quest images: null. */
	public String getIconImageUrl();

	public String getBannerImageUrl();

	public long getStartTimestamp();

	public long getEndTimestamp();

	public int getState();
}
