/*
 * Maps game-side achievement ids to Play Games ids, keeps a local copy of each achievement's
 * progress and unlock state, and turns progress calls into Play Games unlock or setSteps calls
 * plus SocialGamingManager events. A call made before the copy exists starts one asynchronous
 * load, and generateAchievementCache puts an empty list in place while it runs so later calls only
 * queue. The load callback fills the list and replays queued calls and a pending request; on
 * failure it reports each one as failed and drops the list so the next call loads again.
 * clearAchievementCache resets everything and makes a load in flight discard its result.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Play Games achievement access with a local cache. Progress calls and requests made before the
 * cache loads are queued and replayed once it loads, or fail when the load fails.
 */
public class AchievementHelper {
	boolean mEnableDebugLogs = false;
	/**
	 * True only after a successful load; it decides whether calls act now or wait.
	 */
	boolean mAchievementCacheLoaded = false;
	/**
	 * Null means not loaded and no load running; a list with mAchievementCacheLoaded false means a
	 * load is running; a list with it true means ready.
	 */
	ArrayList<SocialGamingAchievement> mAchievementCache = null;
	ArrayList<CachedAchievmentCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievmentCall>();
	boolean mHasPendingRequestAchievementCall = false;
	/**
	 * Game-side id to Play Games id; values are never null because only non-null properties are
	 * put.
	 */
	HashMap<String, String> mAchievementMappings = new HashMap<String, String>();
	SocialGamingBackendGooglePlay mBackend;

	public AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendData, boolean enableLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableLogs;

		if (mEnableDebugLogs)
			Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier()
					+ "): Achievement Mappings:");

		Set<String> backendKeys = backendData.keySet();
		for (String key : backendKeys) {
			// Keys contain "googleplay.map.achievement.<gameId>". The property is read under the
			// whole key, and the text after the prefix is the game-side id. Example:
			// "googleplay.map.achievement.first_win" maps first_win to its value.
			if (key.contains(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_ACHIEVEMENT)) {
				int keyLen = SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_ACHIEVEMENT.length();
				// contains and indexOf find the prefix anywhere in the key, and everything after
				// its first occurrence becomes the game-side id.
				int index = key.indexOf(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_ACHIEVEMENT);
				String mappedAchievement = Utility.getStringProperty(key, backendData, null);
				// When the lookup yields null, no mapping is added, and getMappedAchievmentId
				// later passes that id through unchanged.
				if (mappedAchievement != null) {
					String originalAchievement = key.substring(index + keyLen);
					mAchievementMappings.put(originalAchievement, mappedAchievement);
					if (enableLogs)
						Log.i("SocialGamingBackend-GooglePlay", "    " + originalAchievement + " -> " + mappedAchievement);
				}
			}
		}
	}

	/**
	 * Setting the list to null also tells a load in flight to discard its result, since its
	 * callback checks for null first.
	 */
	public void clearAchievementCache() {
		mBackend.assertUIThread();

		mAchievementCache = null;
		mAchievementCacheLoaded = false;
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}

	public void unlockAchievement(String achievementId) {
		setAchievementProgress(achievementId, 1, 1);
	}

	public void setAchievementProgress(final String achievementId, int steps, int totalSteps) {
		// Only this path talks to Play Games; an id that matches no cached entry leaves the loop
		// with no event at all.
		if (mAchievementCacheLoaded) {
			String mappedAchievement = getMappedAchievmentId(achievementId);

			int n = mAchievementCache.size();
			for (int i = 0; i < n; i++) {
				GooglePlayAchievement achievementPlusSteps = (GooglePlayAchievement) mAchievementCache.get(i);
				// Cached entries hold game-side ids, converted back in the GooglePlayAchievement
				// constructor, so the unmapped id is compared here.
				if (achievementId.equals(achievementPlusSteps.getAchievementId())) {
					// Already unlocked: the submission is reported, but nothing is sent to Play
					// Games again.
					if (achievementPlusSteps.isUnlocked) {
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
						return;
					}

					switch (achievementPlusSteps.getAchievementType()) {
					case Achievement.TYPE_STANDARD:
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

						// Standard achievements ignore partial progress: 0 of 1 only fires the
						// submitted event, while 1 of 1 unlocks. The cached entry is marked
						// unlocked, so a repeat call takes the already-unlocked branch.
						if (steps >= totalSteps) {
							if (mEnableDebugLogs) {
								Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier()
										+ "): Games.Achievements.unlock()");
								Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
								Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + mappedAchievement);
								Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/"
										+ Thread.currentThread().getId());
							}

							achievementPlusSteps.isUnlocked = true;
							achievementPlusSteps.currentProgress = achievementPlusSteps.totalProgress;
							Games.Achievements.unlock(mBackend.getApiClient(), mappedAchievement);

							SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
						}
						return;
					case Achievement.TYPE_INCREMENTAL:
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

						// steps is an absolute total, not a delta, and is sent only when it
						// exceeds the cached value: with 3 cached, a call with 2 only reports
						// submission, while a call with 5 calls setSteps with 5.
						if (steps > achievementPlusSteps.currentProgress) {
							if (mEnableDebugLogs) {
								Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier()
										+ "): Games.Achievements.increment()");
								Log.i("SocialGamingBackend-GooglePlay", "    AchievementID: " + achievementId);
								Log.i("SocialGamingBackend-GooglePlay", "    Google AchievementID: " + mappedAchievement);
								Log.i("SocialGamingBackend-GooglePlay", "    NumSteps: " + steps);
								Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/"
										+ Thread.currentThread().getId());
							}

							Games.Achievements.setSteps(mBackend.getApiClient(), mappedAchievement, steps);
							achievementPlusSteps.currentProgress = steps;

							// Unlock is judged against the caller's totalSteps, not the cached
							// total.
							if (steps >= totalSteps) {
								achievementPlusSteps.isUnlocked = true;
								SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
							}
						}
						return;
					}
					// Any other type is reported as submitted without a Play Games call.
					SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
					return;
				}
			}
		} else {
			// achievement cache not loaded, we have to wait
			mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, steps, totalSteps));

			// A non-null list means a load is already running, so only the first waiting call
			// starts one.
			if (mAchievementCache == null) {
				generateAchievementCache();
			}
		}
	}

	public void showAchievements() {
		Intent intent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());

		// The request code comes from GooglePlayServicesWrapper; the result returns through
		// Application.onActivityResult.
		int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		Application.getInstance().startActivityForResult(intent, requestCode);
	}

	public void requestAchievements() {
		// Until the load completes only a flag is kept, so several requests collapse into one
		// received event.
		if (!mAchievementCacheLoaded) {
			mHasPendingRequestAchievementCall = true;
			if (mAchievementCache == null) {
				generateAchievementCache();
			}
		} else {
			SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
		}
	}

	private void generateAchievementCache() {
		// The empty list is put in place before the load starts, so calls made while it runs see a
		// load in progress.
		mAchievementCache = new ArrayList<SocialGamingAchievement>();
		// true asks Play Games to reload from the server rather than return locally held data.
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(mBackend.getApiClient(), true);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
			@Override
			public void onResult(Achievements.LoadAchievementsResult result) {
				if (mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier()
							+ "): onAchievementsLoaded()");
					Log.i("SocialGamingBackend-GooglePlay", "    StatusCode: " + result.getStatus().getStatusCode());
					Log.i("SocialGamingBackend-GooglePlay", "    Thread: " + Thread.currentThread().getName() + "/"
							+ Thread.currentThread().getId());
				}

				int statusCode = result.getStatus().getStatusCode();
				AchievementBuffer buffer = result.getAchievements();
				// The cache was cleared while loading, so this result is dropped.
				if (mAchievementCache == null) {
					buffer.close();
					return;
				}
				if (statusCode == GamesStatusCodes.STATUS_OK) {
					GooglePlayAchievement gameAchievement;
					int num_achievements = buffer.getCount();

					if (mEnableDebugLogs)
						Log.i("SocialGamingBackend-GooglePlay", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier()
								+ "): AchievementCount: " + num_achievements);

					for (int i = 0; i < num_achievements; i++) {
						Achievement achievement = buffer.get(i);
						// Incremental entries take the server's steps; the others become 1 of 1 if
						// unlocked and 0 of 1 if not.
						if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
							gameAchievement = new GooglePlayAchievement(achievement, achievement.getCurrentSteps(), achievement
									.getTotalSteps());
							if (mEnableDebugLogs) {
								Log.i("SocialGamingBackend-GooglePlay", "    Incremental Achievement: " + achievement.getName() + " ("
										+ achievement.getAchievementId() + ") Progress: " + achievement.getCurrentSteps() + "/"
										+ achievement.getTotalSteps() + " State: " + achievement.getState());
							}
						} else {
							gameAchievement = new GooglePlayAchievement(achievement,
									achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0, 1);
							Log.i("SocialGamingBackend-GooglePlay", "    Standard Achievement: " + achievement.getName() + " ("
									+ achievement.getAchievementId() + ") State: " + achievement.getState());
						}
						gameAchievement.isUnlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
						mAchievementCache.add(gameAchievement);
					}
					// Set before the replay so each queued call takes the loaded path and does not
					// queue itself again.
					mAchievementCacheLoaded = true;

					for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); i++) {
						mPendingSetAchievementProgressCalls.get(i).execute();
					}
					mPendingSetAchievementProgressCalls.clear();

					if (mHasPendingRequestAchievementCall) {
						requestAchievements();
					}
					mHasPendingRequestAchievementCall = false;
				} else {
					// The load failed: queued calls and a pending request fail, and the next call
					// loads again.
					for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); i++) {
						SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(),
								mPendingSetAchievementProgressCalls.get(i).mAchievementId);
					}
					mPendingSetAchievementProgressCalls.clear();
					if (mHasPendingRequestAchievementCall) {
						SocialGamingManager.fireOnFailedToReceiveAchievements(mBackend.getModuleIdentifier());
					}
					mHasPendingRequestAchievementCall = false;
					// Dropping the list lets the next progress call or request start a fresh load.
					mAchievementCache = null;
				}

				// Entries are copied out of the buffer above, so it can be closed on both paths.
				buffer.close();
			}
		});
	}

	private String getMappedAchievmentId(String originalAchievementId) {
		String mappedAchievement = mAchievementMappings.get(originalAchievementId);
		return mappedAchievement != null ? mappedAchievement : originalAchievementId;
	}

	/**
	 * Linear reverse search; if two game-side ids map to one Play Games id, the first key in
	 * HashMap order wins, and an unmapped id comes back unchanged.
	 */
	private String getOriginalAchievementId(String mappedAchievementId) {
		Set<String> keySet = mAchievementMappings.keySet();
		Iterator<String> iterator = keySet.iterator();
		String key;

		while (iterator.hasNext()) {
			key = iterator.next();
			if (mAchievementMappings.get(key).equals(mappedAchievementId)) {
				return key;
			}
		}

		return mappedAchievementId;
	}

	/**
	 * Holds one deferred setAchievementProgress call; execute must run only after
	 * mAchievementCacheLoaded is set, or the call queues again.
	 */
	class CachedAchievmentCall {
		private final String mAchievementId;
		private final int mSteps;
		private final int mTotalSteps;

		public CachedAchievmentCall(String originalAchievementId, int steps, int totalSteps) {
			mAchievementId = originalAchievementId;
			mSteps = steps;
			mTotalSteps = totalSteps;
		}

		public void execute() {
			setAchievementProgress(mAchievementId, mSteps, mTotalSteps);
		}
	}

	class GooglePlayAchievement extends SocialGamingAchievement {
		private int mAchievementType;

		public GooglePlayAchievement(Achievement achievement, int currentProgress, int totalProgress) {
			// Stores the game-side id so cached entries compare directly against ids passed to
			// setAchievementProgress.
			super(getOriginalAchievementId(achievement.getAchievementId()), currentProgress, totalProgress,
					achievement.getState() == Achievement.STATE_UNLOCKED);
			mAchievementType = achievement.getType();
		}

		public String getAchievementId() {
			return achievementIdentifier;
		}

		public int getAchievementType() {
			return mAchievementType;
		}
	}
}
