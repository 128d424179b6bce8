package com.google.android.gms.games.quest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;

/**
 * Stand-in for the games services' quests (a game's server, not rebuilt). The game's quests are
 * the items "id|event id|count|name|description" of the string array games_quests: each opens for
 * a week from the first use and has one milestone, reached when the event has been counted that
 * many times after the player accepted it. State is kept in memory.
 */
public class Quests {
	public static final int SORT_ORDER_ENDING_SOON_FIRST = 1;

	public static class AcceptQuestResult extends Result {
		private final Quest mQuest;

		AcceptQuestResult(int statusCode, Quest quest) {
			super(statusCode);
			mQuest = quest;
		}

		public Quest getQuest() {
			return mQuest;
		}
	}

	public static class ClaimMilestoneResult extends AcceptQuestResult {
		ClaimMilestoneResult(int statusCode, Quest quest) {
			super(statusCode, quest);
		}

		public Milestone getMilestone() {
			return getQuest() == null ? null : getQuest().getCurrentMilestone();
		}
	}

	public static class LoadQuestsResult extends Result {
		private final QuestBuffer mQuests;

		LoadQuestsResult(int statusCode, ArrayList<QuestEntity> quests) {
			super(statusCode);
			mQuests = new QuestBuffer(new ArrayList<Quest>(quests));
		}

		public QuestBuffer getQuests() {
			return mQuests;
		}
	}

	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	private ArrayList<QuestEntity> mQuests;
	private QuestUpdateListener mListener;

	/** The game's quests, read on first use. */
	private ArrayList<QuestEntity> all(GoogleApiClient client) {
		if (mQuests == null) {
			mQuests = new ArrayList<QuestEntity>();
			long now = System.currentTimeMillis();
			for (String item : client.getGameSetup("games_quests")) {
				String[] f = item.split("\\|");
				mQuests.add(new QuestEntity(f[0], f[3], f[4], new Milestone(f[0] + ".1", f[1], Long.parseLong(f[2])), now, now + WEEK));
			}
		}
		return mQuests;
	}

	/** Copies of the quests in the given states; none while signed out. */
	private ArrayList<QuestEntity> quests(GoogleApiClient client, int[] states) {
		ArrayList<QuestEntity> found = new ArrayList<QuestEntity>();
		for (QuestEntity quest : all(client))
			for (int state : states)
				if (client.isConnected() && quest.mState == state)
					found.add(quest.snapshot());
		return found;
	}

	private QuestEntity find(GoogleApiClient client, String questId) {
		for (QuestEntity quest : all(client))
			if (client.isConnected() && quest.mQuestId.equals(questId))
				return quest;
		return null;
	}

	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
		mListener = listener;
	}

	public void unregisterQuestUpdateListener(GoogleApiClient client) {
		mListener = null;
	}

	/** An open quest becomes accepted. */
	public PendingResult<AcceptQuestResult> accept(GoogleApiClient client, String questId) {
		QuestEntity quest = find(client, questId);
		boolean done = quest != null && quest.mState == 2;
		if (done)
			quest.mState = 3;
		final AcceptQuestResult result = new AcceptQuestResult(GamesStatusCodes.of(client, done), done ? quest.snapshot() : null);
		return new PendingResult<AcceptQuestResult>(() -> result);
	}

	/** A completed milestone becomes claimed. */
	public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
		QuestEntity quest = find(client, questId);
		boolean done = quest != null && quest.mMilestone.mMilestoneId.equals(milestoneId) && quest.mMilestone.mState == 3;
		if (done)
			quest.mMilestone.mState = 4;
		final ClaimMilestoneResult result = new ClaimMilestoneResult(GamesStatusCodes.of(client, done), done ? quest.snapshot() : null);
		return new PendingResult<ClaimMilestoneResult>(() -> result);
	}

	/** The quest screen: the quests in the given states under the extra "quests". */
	public Intent getQuestsIntent(GoogleApiClient client, int[] states) {
		return new Intent("com.google.android.gms.games.SHOW_QUESTS").putParcelableArrayListExtra("quests", quests(client, states));
	}

	/** The screen of one quest, under the extra "quest" (none when unknown). */
	public Intent getQuestIntent(GoogleApiClient client, String questId) {
		QuestEntity quest = find(client, questId);
		return new Intent("com.google.android.gms.games.SHOW_QUEST").putExtra("quest", quest == null ? null : quest.snapshot());
	}

	public PendingResult<LoadQuestsResult> load(final GoogleApiClient client, final int[] states, final int sortOrder, boolean forceReload) {
		return new PendingResult<LoadQuestsResult>(() -> {
			ArrayList<QuestEntity> found = quests(client, states);
			if (sortOrder == SORT_ORDER_ENDING_SOON_FIRST)
				found.sort((a, b) -> Long.compare(a.getEndTimestamp(), b.getEndTimestamp()));
			return new LoadQuestsResult(GamesStatusCodes.of(client, true), found);
		});
	}

	/** Counts an event towards the accepted quests; one whose milestone is reached is completed. */
	public void countEvent(GoogleApiClient client, String eventId, int amount) {
		for (QuestEntity quest : all(client)) {
			Milestone milestone = quest.mMilestone;
			if (quest.mState == 3 && milestone.mEventId.equals(eventId)) {
				milestone.mCurrentProgress = Math.min(milestone.mTargetProgress, milestone.mCurrentProgress + amount);
				if (milestone.mCurrentProgress == milestone.mTargetProgress) {
					milestone.mState = 3;
					quest.mState = 4;
					final QuestEntity completed = quest.snapshot();
					new Handler(Looper.getMainLooper()).post(() -> {
						if (mListener != null)
							mListener.onQuestCompleted(completed);
					});
				}
			}
		}
	}
}
