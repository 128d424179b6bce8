/*
 * Bridges Google Play Games quests to the SocialGamingManager event hooks. Accept, claim and load
 * requests go out through the backend's API client. Their asynchronous results become success or
 * failure events, and each returned quest is first pushed through updateNativeQuest, which sends
 * its data plus a mapped state code, before the matching success event fires. The nested
 * UpdateListener forwards quest-completion notifications to each attached helper. The quests UI
 * path (showQuests, then onQuestsUIClosed) reports the chosen quest or claims its current
 * milestone. Quest and milestone states are folded into the CC_QUEST_STATE_* codes by
 * mapQuestState.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;

/**
 * Keeps no quest data of its own; mBackend supplies the API client, module identifier and request
 * code for every call, so it must be non-null before any method runs.
 */
public class QuestHelper {	
	private SocialGamingBackendGooglePlay mBackend = null;
	private boolean mEnableDebugLogs = false;
	
	/**
	 * Codes sent to native code through fireOnQuestReceived; CLAIMED comes only from a milestone
	 * state in mapQuestState, never from the quest state.
	 */
	private static final int CC_QUEST_STATE_UNKNOWN = 0;
	private static final int CC_QUEST_STATE_UPCOMING = 1;
	private static final int CC_QUEST_STATE_OPEN = 2;
	private static final int CC_QUEST_STATE_ACCEPTED = 3;
	private static final int CC_QUEST_STATE_COMPLETED = 4;
	private static final int CC_QUEST_STATE_CLAIMED = 5;
	private static final int CC_QUEST_STATE_EXPIRED = 6;
	private static final int CC_QUEST_STATE_FAILED = 7;
	
	/**
	 * Receives completion callbacks from Play Games and passes each non-null quest to the attached
	 * helpers in the order they were attached.
	 */
	public static class UpdateListener implements QuestUpdateListener {
		public static boolean isAttached = false;
		
		private ArrayList<QuestHelper> mAttachedListeners = new ArrayList<QuestHelper>();
		private boolean mEnableDebugLogs = false;

		public UpdateListener(boolean enableDebugLogs) {
			super();
			
			this.mEnableDebugLogs = enableDebugLogs;
		}
		
		/**
		 * Ignores null and helpers already in the list, so a helper gets each completion once
		 * however often it is attached; contains compares by identity because QuestHelper does not
		 * override equals.
		 */
		public void attachListener(QuestHelper questHelper) {
			if (mAttachedListeners.contains(questHelper) == false && questHelper != null) {
				mAttachedListeners.add(questHelper);			
			}
		}
		
		public void removeListener(QuestHelper questHelper) {
			// Removing a helper that was never attached leaves the list unchanged.
			mAttachedListeners.remove(questHelper);
		}
		
		public int getListenerCount() {
			return mAttachedListeners.size();
		}
		
		@Override
		public void onQuestCompleted(Quest quest) {
			if (quest != null) {
				if (mEnableDebugLogs == true) {
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(): onQuestCompleted");
					Log.i("SocialGamingBackend-GooglePlay", "    QuestID: " + quest.getQuestId());
					Log.i("SocialGamingBackend-GooglePlay", "    Name: " + quest.getName());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				// Helpers must not be attached or removed from inside this loop, since ArrayList's
				// iterator fails fast on modification.
				for (QuestHelper questHelper : mAttachedListeners) {
					questHelper.onQuestCompleted(quest);
				}				
			}
		}		
	}
	
	public QuestHelper(SocialGamingBackendGooglePlay backend, boolean enableDebugLogs) {
		super();
		
		this.mBackend = backend;
		this.mEnableDebugLogs = enableDebugLogs;
	}

	/**
	 * A null or empty id fails at once through the same event used for a rejected server result,
	 * so callers see a single failure path. On success the quest data reaches native code before
	 * fireOnQuestAccepted, so the receiver already holds the new state.
	 */
	public void acceptQuest(final String questIdentifier) {
		if (questIdentifier == null || questIdentifier.length() == 0) {
			SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
			return;		
		}
		
		PendingResult<Quests.AcceptQuestResult> result = Games.Quests.accept(mBackend.getApiClient(), questIdentifier);		
		result.setResultCallback(new ResultCallback<Quests.AcceptQuestResult>() {
	        public void onResult(Quests.AcceptQuestResult result) {
	        	if (mEnableDebugLogs == true) {
	        		Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestAccepted()");
	        		Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
	        		Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
	        	}
	        	
	        	// Success needs both an OK status and a returned quest; an OK status with no quest
	        	// still reports failure, using the id the caller passed.
	        	int status = result.getStatus().getStatusCode();
	        	Quest quest = result.getQuest();
	        	
	        	if (status == GamesStatusCodes.STATUS_OK && quest != null) {
	        		updateNativeQuest(quest);
	        		
	        		SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
	        	} else {
	        		SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
	        	}
	        }
	    });
	}
	
	/**
	 * Both identifiers must be non-empty. The failure event carries the caller's ids, while the
	 * success event carries only the quest id taken from the result.
	 */
	public void claimQuest(final String questIdentifier, final String milestoneIdentifier) {
		if (questIdentifier == null || questIdentifier.length() == 0 || milestoneIdentifier == null || milestoneIdentifier.length() == 0) {
			SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questIdentifier, milestoneIdentifier);
			return;		
		}
		
		PendingResult<Quests.ClaimMilestoneResult> result = Games.Quests.claim(mBackend.getApiClient(), questIdentifier, milestoneIdentifier);
		result.setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
	        public void onResult(Quests.ClaimMilestoneResult result) {
	        	if (mEnableDebugLogs == true) {
	        		Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestClaimed()");
	        		Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
	        		Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
	        	}
	        	
	        	int status = result.getStatus().getStatusCode();
	        	Quest quest = result.getQuest();
	        	Milestone milestone = result.getMilestone();
	        	
	        	// A missing milestone counts as failure even with an OK status, though only the
	        	// quest is forwarded on success.
	        	if (status == GamesStatusCodes.STATUS_OK && quest != null && milestone != null) {
	        		updateNativeQuest(quest);
	        		
	        		SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), quest.getQuestId());
	        	} else {
	        		SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questIdentifier, milestoneIdentifier);
	        	}
	        }
	    });
	}
	
	/**
	 * Only null opens the list of quests in every state; an empty string still takes the
	 * single-quest branch. The screen's result returns to the activity under the backend's
	 * show-quests request code.
	 */
	public void showQuests(String questIdentifier) {
		Intent questIntent = null;
		
		if (questIdentifier == null) {
			questIntent = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.QUEST_STATE_ALL);
		} else {
			questIntent = Games.Quests.getQuestIntent(mBackend.getApiClient(), questIdentifier);
		}
		
		Activity activity = Application.getInstance();
		activity.startActivityForResult(questIntent, mBackend.getShowQuestsRequestCode());
	}
	
	public void loadQuests() {
		// Loads quests in every state, soonest-ending first; false is the forceReload argument of
		// Quests.load, so cached data may be returned.
		PendingResult<Quests.LoadQuestsResult> result = Games.Quests.load(mBackend.getApiClient(), Quest.QUEST_STATE_ALL, Quests.SORT_ORDER_ENDING_SOON_FIRST, false);
		result.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
	        public void onResult(Quests.LoadQuestsResult result) {
	        	if (mEnableDebugLogs == true) {
	        		Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestsLoaded()");
	        		Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
	        		Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
	        	}
	        	
	        	int status = result.getStatus().getStatusCode();
	        	
	        	if (status == GamesStatusCodes.STATUS_OK) {
	        	    // Quests are sent to native code one at a time, so fireOnQuestsLoaded marks
	        	    // the end of the batch; with zero quests only that event fires.
	        	    QuestBuffer quests = result.getQuests();
	        	    int scoreCount = quests.getCount();
	        	    
	        	    for (int i = 0; i < scoreCount; i++) {
	        	    	Quest quest = quests.get(i);
	        	    	
	        	    	if (mEnableDebugLogs == true) {
	        	    		Log.i("SocialGamingBackend-GooglePlay", "Quest: " + quest.getQuestId());
	        	    		Log.i("SocialGamingBackend-GooglePlay", "    Name: " + quest.getName());
	        	    		Log.i("SocialGamingBackend-GooglePlay", "    Description: " + quest.getDescription());
	        	    		Log.i("SocialGamingBackend-GooglePlay", "    State: " + mapQuestState(quest));	        	    		
	        	    	}
	        	    	
	        	    	updateNativeQuest(quest);
	        	    }
	        	    
	        	    // The buffer is closed here and, unread, on the failure path.
	        	    quests.close();
	        	    
	        	    SocialGamingManager.fireOnQuestsLoaded(mBackend.getModuleIdentifier());
	        	} else {
	        		result.getQuests().close();
	        		SocialGamingManager.fireOnFailedToLoadQuests(mBackend.getModuleIdentifier());
	        	}
	        }
	    });
	}
	
	public void sendQuestEvent(String questEventIdentifier, final int amount) {
		// No result is awaited, so neither success nor failure of the increment is reported;
		// progress reaches the app through completion callbacks or a later load.
		Games.Events.increment(mBackend.getApiClient(), questEventIdentifier, amount);
	}
	
	/**
	 * fireOnSocialGamingUIClosed fires for every result code before any quest handling. On
	 * RESULT_OK the parcelable extra named quest is read. A state equal to CC_QUEST_STATE_ACCEPTED
	 * pushes the quest and reports it accepted, CC_QUEST_STATE_COMPLETED claims its current
	 * milestone, and other states do nothing more.
	 */
	public void onQuestsUIClosed(int status, Intent data) {
		if (mEnableDebugLogs == true) {
    		Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
    		Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + status);
    		Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
    	}
		
		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());
		
		if (status == Activity.RESULT_OK) {
			QuestEntity selectedQuest = data.getExtras().getParcelable("quest");

			if (selectedQuest.getState() == CC_QUEST_STATE_ACCEPTED) {
				updateNativeQuest(selectedQuest);
				
				SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), selectedQuest.getQuestId());
			} else if (selectedQuest.getState() == CC_QUEST_STATE_COMPLETED) {
				claimQuest(selectedQuest.getQuestId(), selectedQuest.getCurrentMilestone().getMilestoneId());
			}
		}
	}
	
	/**
	 * Reached from UpdateListener with a non-null quest; the quest needs a current milestone,
	 * because its id goes into the completion event.
	 */
	public void onQuestCompleted(Quest quest) {
		updateNativeQuest(quest);
		
		SocialGamingManager.fireOnQuestCompleted(mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
	}
	
	/**
	 * Same branching as onQuestsUIClosed, but null is ignored and the quest data is pushed for
	 * every state, not only for accepted ones.
	 */
	public void onQuestSelected(Quest quest) {
		if (quest == null) {
			return;
		}
		
		updateNativeQuest(quest);
		
		if (quest.getState() == CC_QUEST_STATE_ACCEPTED) {			
			SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
		} else if (quest.getState() == CC_QUEST_STATE_COMPLETED) {
			claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
		}
	}
	
	/**
	 * Flattens the quest and its current milestone into one native event. The quest must have a
	 * current milestone, since its progress, target and reward data are read without a null check.
	 */
	private void updateNativeQuest(Quest quest) {
		Milestone currentMilestone = quest.getCurrentMilestone();
		
		SocialGamingManager.fireOnQuestReceived(mBackend.getModuleIdentifier(), 
												quest.getQuestId(), 
												quest.getName(), 
												quest.getDescription(), 
												currentMilestone.getMilestoneId(), 
												currentMilestone.getCurrentProgress(), 
												currentMilestone.getTargetProgress(), 
												quest.getIconImageUrl(), 
												quest.getBannerImageUrl(), 
												quest.getStartTimestamp(), 
												quest.getEndTimestamp(), 
												mapQuestState(quest), 
												currentMilestone.getCompletionRewardData());
	}
	
	/**
	 * Returns UNKNOWN for a null quest or for a quest state outside 1 to 6. Otherwise milestone
	 * state 3 gives COMPLETED and 4 gives CLAIMED, whatever the quest state is. Quest states 1 to
	 * 6 then map to UPCOMING, OPEN, ACCEPTED, COMPLETED, EXPIRED and FAILED. Example: quest state
	 * 5 with milestone state 2 gives CC_QUEST_STATE_EXPIRED, which is 6.
	 */
	public int mapQuestState(Quest quest) {
		int state = CC_QUEST_STATE_UNKNOWN;
		
		if (quest != null) {
			Milestone currentMilestone = quest.getCurrentMilestone();
				
			// A completed or claimed milestone takes precedence over the quest state
			if (currentMilestone != null) {
				switch (currentMilestone.getState()) {
					case 3:
						return CC_QUEST_STATE_COMPLETED;
					
					case 4:
						return CC_QUEST_STATE_CLAIMED;
				}
			}
			
			switch (quest.getState()) {
				case 1:
					state = CC_QUEST_STATE_UPCOMING;
				break;
				
				case 2:
					state = CC_QUEST_STATE_OPEN;
				break;
				
				case 3:
					state = CC_QUEST_STATE_ACCEPTED;
				break;
				
				case 4:
					state = CC_QUEST_STATE_COMPLETED;
				break;
				
				case 5:
					state = CC_QUEST_STATE_EXPIRED;
				break;
				
				case 6:
					state = CC_QUEST_STATE_FAILED;
				break;
			}
		}
		
		return state;
	}
}
