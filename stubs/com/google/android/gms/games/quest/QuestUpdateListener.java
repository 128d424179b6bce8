package com.google.android.gms.games.quest;

/** Stand-in for the games services' quest listener (a game's server, not rebuilt). */
public interface QuestUpdateListener {
	public void onQuestCompleted(Quest quest);
}
