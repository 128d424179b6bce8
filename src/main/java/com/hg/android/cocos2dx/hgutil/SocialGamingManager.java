/*
 * Routes calls from native game code to pluggable social gaming backends, and routes the backends'
 * results back to native code. configure runs first and registers one receiver name. init then
 * builds a backend by reflection from a class name and stores it under a module identifier. Each
 * later forwarding call looks that identifier up, turns int ordinals into Java enums, and
 * delegates; an unknown identifier does nothing. Backends report back through the fireOn* methods,
 * which flatten their results into string arrays and send them with sManagerName and a
 * CallbackMethods ordinal. All state is static and shared by every caller.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingManager
{
	/**
	 * Maps module identifier to live backend; init fills it and dispose removes entries. A second
	 * init with the same identifier replaces the earlier backend without calling its dispose.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends = new HashMap<String, SocialGamingBackend>();
	/**
	 * Set once by configure and passed as the first argument of every native callback; it stays
	 * null until configure runs.
	 */
	private static String sManagerName = null;

	// *********************************************************************************************
	// 	Backend calls
	// *********************************************************************************************

	// Init and dispose
	//--------------------------------------------------------------------------------------------

	static public void configure(String nativeManager, INativeMessageReceiver handler)
	{
		// Only the first configure call takes effect; later calls, even with a different name or
		// handler, are ignored, so the receiver cannot be re-registered here.
		if (sManagerName == null)
		{
			sManagerName = nativeManager;
			NativeMessageHandler.registerReceiver(sManagerName, handler);
		}
	}

	/**
	 * Returns false only when createBackend yields null. The backend is put into the map before
	 * its init runs, so lookups by this identifier during backend.init already find it; an
	 * exception thrown by backend.init propagates and leaves the backend stored.
	 */
	static public boolean init(String identifier, String backendName, HashMap<String, String> backendParameters)
	{
		// backendName must be a fully qualified class name loadable by Class.forName.
		SocialGamingBackend backend = createBackend(backendName);
		if (backend != null)
		{
			sBackends.put(identifier, backend);
			backend.init(identifier, backendParameters);
			return true;
		}
		return false;
	}

	/**
	 * The entry is removed before dispose runs, so lookups during dispose no longer find this
	 * backend; an unknown name is a no-op.
	 */
	static public void dispose(String moduleName)
	{
		SocialGamingBackend backend = sBackends.remove(moduleName);
		if (backend != null)
		{
			backend.dispose();
		}
	}

	// Login / logout
	//--------------------------------------------------------------------------------------------

	static public void login(String moduleName)
	{
		// Every forwarding method follows this pattern: a module that was never initialised, or
		// was already disposed, is skipped silently and no failure callback is sent.
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.login();
		}
	}

	static public void logout(String moduleName)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.logout();
		}
	}
	
	// Utility
	//--------------------------------------------------------------------------------------------

	static public void requestImage(String moduleName, String imageName, int requestType, String urlString)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			// The int is an ordinal into ImageRequestType, so 1 becomes QUEST_ICON; a value
			// outside 0..2 throws ArrayIndexOutOfBoundsException before the backend is reached.
			backend.requestImage(imageName, ImageRequestType.values()[requestType], urlString);
		}
	}

	// Leaderboards
	//--------------------------------------------------------------------------------------------

	static public void sendScore(String moduleName, String leaderboardIdentifier, long scoreValue)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			// The long score is passed on unchanged; no range check is made here.
			backend.sendScore(leaderboardIdentifier, scoreValue);
		}
	}

	static public void requestScores(String moduleName, String leaderboardIdentifier, int context, int timescope, boolean aroundPlayer)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			// Both ints index enums declared in SocialGamingScore, so their numbering must match
			// the caller's; an out-of-range value throws ArrayIndexOutOfBoundsException.
			backend.requestScores(leaderboardIdentifier, SocialGamingScore.Context.values()[context], SocialGamingScore.Timescope.values()[timescope], aroundPlayer);
		}
	}
	
	static public void showLeaderboard(String moduleName, String leaderboardIdentifier, int context, int timescope)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			// Uses the same ordinal conversion as requestScores, with the same out-of-range
			// behaviour.
			backend.showLeaderboard(leaderboardIdentifier, SocialGamingScore.Context.values()[context], SocialGamingScore.Timescope.values()[timescope]);
		}
	}
	
	// Achievements
	//--------------------------------------------------------------------------------------------

	static public void requestAchievements(String moduleName)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.requestAchievements();
		}
	}

	static public void unlockAchievement(String moduleName, String achievementIdentifier, boolean showUserNotification)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.unlockAchievement(achievementIdentifier, showUserNotification);
		}
	}

	static public void setAchievementProgress(String moduleName, String achievementIdentifier, int completedSteps, int totalSteps, boolean showUserNotification)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			// Step counts are forwarded as given; this method does not check that completedSteps
			// lies within totalSteps.
			backend.setAchievementProgress(achievementIdentifier, completedSteps, totalSteps, showUserNotification);
		}
	}

	static public void showAchievements(String moduleName)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.showAchievements();
		}
	}

	// Requests
	//--------------------------------------------------------------------------------------------

	static public void showRequests(String moduleIdentifier)
	{
		// The parameter has a different name, but it is the same map key as moduleName elsewhere.
		SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.showRequests();
		}
	}

	static public void sendRequest(String moduleName, int requestType, byte[] data, byte[] bitmapData, String message)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			// requestType indexes SocialGamingRequest.RequestType; the two byte arrays are passed
			// by reference, and null arrays are not checked here.
			backend.sendRequest(SocialGamingRequest.RequestType.values()[requestType], data, bitmapData, message);
		}
	}

	static public void getRequests(String moduleName, boolean displayAlertIfNoRequestsPresent)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.getRequests(displayAlertIfNoRequestsPresent);
		}
	}

	static public void acceptRequest(String moduleName, String requestIdentifier)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.acceptRequest(requestIdentifier);
		}
	}

	static public void dismissRequest(String moduleName, String requestIdentifier)
	{
		SocialGamingBackend backend = sBackends.get(moduleName);
		if (backend != null)
		{
			backend.dismissRequest(requestIdentifier);
		}
	}
	
	// Quests
	//--------------------------------------------------------------------------------------------
	
	static public void showQuests(String moduleIdentifier, String questIdentifier)
	{
		SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.showQuests(questIdentifier);
		}
	}

	static public void loadQuests(String moduleIdentifier)
	{
		SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.loadQuests();
		}
	}
	
	static public void acceptQuest(String moduleIdentifier, String questIdentifier)
	{
		SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.acceptQuest(questIdentifier);
		}
	}
	
	/**
	 * Both identifiers go to the backend together; fireOnFailedToClaimQuest later echoes the same
	 * pair.
	 */
	static public void claimQuest(String moduleIdentifier, String questIdentifier, String milestoneIdentifier)
	{
		SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.claimQuest(questIdentifier, milestoneIdentifier);
		}
	}
	
	static public void sendQuestEvent(String moduleIdentifier, String eventIdentifier, int increment)
	{
		SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			// increment is forwarded unchanged; zero and negative values are not filtered.
			backend.sendQuestEvent(eventIdentifier, increment);
		}
	}
	
	// *********************************************************************************************
	// 	helpers
	// *********************************************************************************************

	@SuppressWarnings("unchecked")
	static private SocialGamingBackend createBackend(String className)
	{
		// Returns null when any of the four caught exceptions occurs, after printing its stack
		// trace. Other throwables, such as errors from class initialisation or any exception
		// thrown by the constructor through newInstance, are not caught and reach the caller of
		// init.
		SocialGamingBackend result = null;

		try
		{
			// The Class cast is unchecked and cannot fail here; a named class that is not a
			// SocialGamingBackend is caught only on the next line, as ClassCastException.
			Class<? extends SocialGamingBackend> backendClass = (Class<? extends SocialGamingBackend>) Class.forName(className);
			// newInstance needs an accessible no-argument constructor; without one it throws
			// InstantiationException or IllegalAccessException.
			result = backendClass.newInstance();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}

		// A null here makes init return false and leaves the map untouched.
		return result;
	}

	// *********************************************************************************************
	// 	Callbacks to native code
	// *********************************************************************************************

	/* The ordinals of these entries are passed to native code,
	 * so their order must match the native callback definitions.
	 */
	private enum CallbackMethods
	{
		// Generic
		//----------------------------------------------------------------------------------------
		CALLBACK_FIRE_ON_LOGIN,
		CALLBACK_FIRE_ON_LOGIN_FAILED,
		CALLBACK_FIRE_ON_LOGOUT,
		CALLBACK_FIRE_ON_CREATE_PLAYER,
		CALLBACK_FIRE_ON_IMAGE_LOADED,
		CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED,

		// Leaderboards
		//----------------------------------------------------------------------------------------
		CALLBACK_FIRE_ON_SCORE_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE,
		CALLBACK_FIRE_ON_SCORES_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES,

		// Achievements
		//----------------------------------------------------------------------------------------
		CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
		CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED,
		CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,

		// Requests
		//----------------------------------------------------------------------------------------
		CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_SENT,
		CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_DISMISSED,
		CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST,
		CALLBACK_FIRE_ON_RECEIVED_REQUESTS,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS,
		CALLBACK_FIRE_ON_REQUEST_RECEIVED,
		CALLBACK_FIRE_ON_REQUEST_REMOVED,
		CALLBACK_FIRE_ON_REQUESTS_SELECTED,

		// Quests
		//----------------------------------------------------------------------------------------
		
		CALLBACK_FIRE_ON_QUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST,
		CALLBACK_FIRE_ON_QUEST_CLAIMED,
		CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST,
		CALLBACK_FIRE_ON_QUEST_RECEIVED,
		CALLBACK_FIRE_ON_QUESTS_LOADED,
		CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS,
		/**
		 * Inserting an entry anywhere but after this last one shifts the ordinal of every later
		 * entry, which changes what each fire method sends.
		 */
		CALLBACK_FIRE_ON_QUEST_COMPLETED
	}
	
	/**
	 * Ordinals cross the native boundary in both directions: requestImage decodes an int through
	 * values() and fireOnImageLoaded encodes with ordinal(). The order gives PLAYER_AVATAR 0,
	 * QUEST_ICON 1 and QUEST_BANNER 2.
	 */
	public enum ImageRequestType
	{
		PLAYER_AVATAR,
		QUEST_ICON,
		QUEST_BANNER
	}

	/**
	 * Every fire method sends sManagerName, its CallbackMethods ordinal (0 for login), the module
	 * identifier and a payload array; native code tells the events apart only by that ordinal.
	 */
	static public void fireOnLogin(String moduleIdentifier, String playerIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_LOGIN.ordinal(),
			moduleIdentifier, new String[] { playerIdentifier });
	}

	/**
	 * Uses the overload without a payload argument, while fireOnSocialGamingUIClosed and similar
	 * methods pass null explicitly.
	 */
	static public void fireOnLoginFailed(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_LOGIN_FAILED.ordinal(),
			moduleIdentifier);
	}

	static public void fireOnLogout(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_LOGOUT.ordinal(),
			moduleIdentifier);
	}

	static public void fireOnCreatePlayer(String moduleIdentifier, String identifier, String displayName, String avatarName)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_CREATE_PLAYER.ordinal(),
			moduleIdentifier, new String[] { identifier, displayName, avatarName });
	}

	static public void fireOnImageLoaded(String moduleIdentifier, String imageName, ImageRequestType type, byte[] data)
	{
		// The type travels as a decimal ordinal string, so QUEST_BANNER becomes "2", and the image
		// bytes go as a separate binary argument.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_IMAGE_LOADED.ordinal(),
			moduleIdentifier, new String[] {imageName,String.valueOf(type.ordinal()) }, data);
	}

	static public void fireOnSocialGamingUIClosed(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(),
			moduleIdentifier, null);
	}

	static public void fireOnScoreSubmitted(String moduleIdentifier, String leaderboardIdentifier, long scoreValue)
	{
		// The long score is converted to a decimal string, so 1500 is sent as "1500".
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_SCORE_SUBMITTED.ordinal(),
			moduleIdentifier, new String[] { leaderboardIdentifier, String.valueOf(scoreValue) });
	}

	static public void fireOnFailedToSubmitScore(String moduleIdentifier, String leaderboardIdentifier, long scoreValue)
	{
		// Same payload layout as the success callback; only the ordinal tells the two apart.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE.ordinal(),
			moduleIdentifier, new String[] { leaderboardIdentifier, String.valueOf(scoreValue) });
	}

	/**
	 * Payload is the leaderboard identifier followed by player-and-score pairs, length 2n+1. Two
	 * scores give five entries: [board, p0, s0, p1, s1]. An empty list sends just [board], and a
	 * null list throws NullPointerException.
	 */
	static public void fireOnScoresReceived(String moduleIdentifier, String leaderboardIdentifier, ArrayList<SocialGamingScore> scoreList)
	{
		int dataCountPerEntry = 2;
		String[] data = new String[scoreList.size() * dataCountPerEntry + 1];

		data[0] = leaderboardIdentifier;

		for (int i = 0, n = scoreList.size(); i < n; ++i)
		{
			SocialGamingScore score = scoreList.get(i);

			// The +1 skips the leaderboard slot, so entry i=1 fills indices 3 and 4.
			int offset = i * dataCountPerEntry + 1;
			data[offset + 0] = score.playerIdentifier;
			data[offset + 1] = String.valueOf(score.score);
		}

		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_SCORES_RECEIVED.ordinal(),
			moduleIdentifier, data);
	}

	static public void fireOnFailedToReceiveScores(String moduleIdentifier, String leaderboardIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES.ordinal(),
			moduleIdentifier, new String[] { leaderboardIdentifier });
	}

	/**
	 * Payload is flat triples of identifier, progress and unlocked flag with no header, length 3n,
	 * so the second achievement fills indices 3 to 5. An empty list sends a zero-length array, not
	 * null.
	 */
	static public void fireOnAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievementList)
	{
		int dataCountPerEntry = 3;
		String[] data = new String[achievementList.size() * dataCountPerEntry];

		for (int i = 0, n = achievementList.size(); i < n; ++i)
		{
			SocialGamingAchievement achievement = achievementList.get(i);

			int offset = i * dataCountPerEntry;
			data[offset + 0] = achievement.achievementIdentifier;
			data[offset + 1] = String.valueOf(achievement.currentProgress);
			// The boolean is encoded as "1" or "0", the convention used by every flag in these
			// callbacks.
			data[offset + 2] = String.valueOf(achievement.isUnlocked ? 1 : 0);
		}

		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED.ordinal(),
			moduleIdentifier, data);
	}

	static public void fireOnFailedToReceiveAchievements(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS.ordinal(),
			moduleIdentifier, null);
	}
	
	static public void fireOnAchievementUnlocked(String moduleIdentifier, String achievementIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED.ordinal(),
			moduleIdentifier, new String[] { achievementIdentifier });
	}
	
	static public void fireOnAchievementSubmitted(String moduleIdentifier, String achievementIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED.ordinal(),
			moduleIdentifier, new String[] { achievementIdentifier });
	}

	static public void fireOnFailedToSubmitAchievement(String moduleIdentifier, String achievementIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT.ordinal(),
			moduleIdentifier, new String[] { achievementIdentifier });
	}

	static public void fireOnCreateNativeRequest(String moduleIdentifier, String identifier, String senderIdentifier, String receiverIdentifier, SocialGamingRequest.RequestType requestType, byte[] data, boolean isConsumed)
	{
		// Sends five strings, with the request type as its ordinal and the consumed flag as "1" or
		// "0"; the request payload bytes go separately.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST.ordinal(),
			moduleIdentifier, new String[] { identifier, senderIdentifier, receiverIdentifier, String.valueOf(requestType.ordinal()), String.valueOf(isConsumed ? 1 : 0) }, data);
	}

	static public void fireOnRequestSent(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_REQUEST_SENT.ordinal(),
			moduleIdentifier, null);
	}

	static public void fireOnFailedToSendRequest(String moduleIdentifier, boolean userCancelled)
	{
		// A cancel by the user and other failures share this callback and differ only in the "1"
		// or "0" flag.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST.ordinal(),
			moduleIdentifier, new String[] { String.valueOf(userCancelled ? 1 : 0) });
	}

	static public void fireOnRequestAccepted(String moduleIdentifier, String requestIdentifier)
	{
		// This and the next three request callbacks each send only the request identifier and
		// differ only in ordinal.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_REQUEST_ACCEPTED.ordinal(),
			moduleIdentifier, new String[] { requestIdentifier });
	}

	static public void fireOnFailedToAcceptRequest(String moduleIdentifier, String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST.ordinal(),
			moduleIdentifier, new String[] { requestIdentifier });
	}

	static public void fireOnRequestDismissed(String moduleIdentifier, String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_REQUEST_DISMISSED.ordinal(),
			moduleIdentifier, new String[] { requestIdentifier });
	}

	static public void fireOnFailedToDismissRequest(String moduleIdentifier, String requestIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST.ordinal(),
			moduleIdentifier, new String[] { requestIdentifier });
	}

	static public void fireOnReceivedRequests(String moduleIdentifier, ArrayList<SocialGamingRequest> requests)
	{
		// Array length equals the list size, so an empty list sends an empty array.
		String[] data = new String[requests.size()];

		for (int i = 0, n = requests.size(); i < n; ++i)
		{
			SocialGamingRequest request = requests.get(i);
			// createNativeRequest runs for each request before its identifier is read, so all
			// those calls finish before this callback is fired.
			request.createNativeRequest();
			data[i] = request.getRequestIdentifier();
		}

		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_RECEIVED_REQUESTS.ordinal(),
			moduleIdentifier, data);
	}

	static public void fireOnFailedToReceiveRequests(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS.ordinal(),
			moduleIdentifier, null);
	}
	
	static public void fireOnRequestReceived(String moduleIdentifier, SocialGamingRequest request)
	{
		// As with the list variant, createNativeRequest runs before the identifier is sent.
		request.createNativeRequest();
		
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_REQUEST_RECEIVED.ordinal(),
				moduleIdentifier, new String[]{request.getRequestIdentifier()});
	}

	static public void fireOnRequestRemoved(String moduleIdentifier, String requestIdentifier)
	{
		// Sends only the identifier; createNativeRequest is not called on this path.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_REQUEST_REMOVED.ordinal(),
			moduleIdentifier, new String[] { requestIdentifier });
	}

	static public void fireOnRequestsSelected(String moduleIdentifier, ArrayList<SocialGamingRequest> requests, boolean immediate)
	{
		// Slot 0 holds the immediate flag and identifiers start at index 1, so two requests with
		// immediate true give ["1", id0, id1].
		String[] data = new String[requests.size() + 1];
		data[0] = String.valueOf(immediate ? 1 : 0);

		for (int i = 0, n = requests.size(); i < n; ++i)
		{
			SocialGamingRequest request = requests.get(i);
			request.createNativeRequest();
			data[i + 1] = request.getRequestIdentifier();
		}

		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_REQUESTS_SELECTED.ordinal(),
			moduleIdentifier, data);
	}
	
	static public void fireOnQuestAccepted(String moduleIdentifier, String questIdentifier)
	{
		// Quest acceptance, its failure and claims send the quest identifier as the first entry.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_QUEST_ACCEPTED.ordinal(),
			moduleIdentifier, new String[] { questIdentifier });
	}

	static public void fireOnFailedToAcceptQuest(String moduleIdentifier, String questIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST.ordinal(),
			moduleIdentifier, new String[] { questIdentifier });
	}
	
	static public void fireOnQuestClaimed(String moduleIdentifier, String questIdentifier)
	{
		// Success sends only the quest identifier, while the failure callback below also sends the
		// milestone.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_QUEST_CLAIMED.ordinal(),
			moduleIdentifier, new String[] { questIdentifier });
	}
	
	static public void fireOnFailedToClaimQuest(String moduleIdentifier, String questIdentifier, String milestoneIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST.ordinal(),
			moduleIdentifier, new String[] { questIdentifier, milestoneIdentifier });
	}
	
	static public void fireOnQuestReceived(String moduleIdentifier, String questIdentifier, String questTitle, String questDescription,
			String milestoneIdentifier, long currentProgress, long totalProgress, String iconImageUrl, String bannerImageUrl, long startTimestamp,
			long endTimestamp, int questState, byte[] rewardData)
	{
		// Sends eleven strings in fixed order: quest id, title, description, milestone, current
		// and total progress, icon and banner URLs, start and end timestamps, and state. Numbers
		// travel as decimal strings, and the reward bytes go separately.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_QUEST_RECEIVED.ordinal(),
			moduleIdentifier, new String[] { questIdentifier, questTitle, questDescription, milestoneIdentifier, String.valueOf(currentProgress),
					String.valueOf(totalProgress), iconImageUrl, bannerImageUrl, String.valueOf(startTimestamp), String.valueOf(endTimestamp),
					String.valueOf(questState) }, rewardData);		
	}
	
	static public void fireOnQuestsLoaded(String moduleIdentifier)
	{
		// Signals only completion; the quests themselves arrive through earlier
		// fireOnQuestReceived calls, if the backend sends any.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_QUESTS_LOADED.ordinal(),
			moduleIdentifier, null);
	}
	
	static public void fireOnFailedToLoadQuests(String moduleIdentifier)
	{
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS.ordinal(),
			moduleIdentifier, null);
	}
	
	static public void fireOnQuestCompleted(String moduleIdentifier, String questIdentifier, String milestoneIdentifier)
	{
		// Payload is the quest and milestone identifier pair, in the same order as
		// fireOnFailedToClaimQuest.
		NativeMessageHandler.fireNativeCallback(sManagerName,
			CallbackMethods.CALLBACK_FIRE_ON_QUEST_COMPLETED.ordinal(),
			moduleIdentifier, new String[] { questIdentifier, milestoneIdentifier });
	}
}
