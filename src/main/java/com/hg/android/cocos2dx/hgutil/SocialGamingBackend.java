/*
 * Declares the operations a social gaming backend offers: setup with a module id and string
 * settings, disposal, login and logout, scores and leaderboards, achievements, player images, game
 * requests and quests.
 */
package com.hg.android.cocos2dx.hgutil;

import com.hg.android.cocos2dx.hgutil.SocialGamingManager.ImageRequestType;
import com.hg.android.cocos2dx.hgutil.SocialGamingRequest.RequestType;
import com.hg.android.cocos2dx.hgutil.SocialGamingScore.Context;
import com.hg.android.cocos2dx.hgutil.SocialGamingScore.Timescope;

import java.util.HashMap;

public interface SocialGamingBackend {

	/**
	 * backendData carries string settings; the Google Play score helper reads its leaderboard id
	 * mapping from keys containing a fixed prefix.
	 */
	public void init(String moduleIdentfier, HashMap<String, String> backendData);
	
	public void dispose();
	
	public void login();
	
	public void logout();
	
	public void sendScore(String leaderboardId, long score);
	
	/**
	 * In the Google Play score helper the boolean in this position decides whether the current
	 * player stays in the returned list.
	 */
	public void requestScores(String leaderboardId, Context leaderboardContext, Timescope leaderboardTimeScope, boolean getPlayerCentered);
	
	public void unlockAchievement(String achievementId, boolean silent);
	
	public void showAchievements();
	
	public void requestAchievements();
	
	public void requestImage(String playerId, ImageRequestType requestType, String nativeCallbackId);
	
	public void showLeaderboard(String leaderboardId, Context leaderboardContext, Timescope leaderboardTimeScope);

	public void showRequests();

	/**
	 * In the Google Play request helper only GIFT is sent as a gift; every other type is sent as a
	 * wish.
	 */
	public void sendRequest(RequestType code, byte[] requestData, byte[] iconData, String description);

	public void getRequests(boolean inbox);

	public void acceptRequest(String requestId);

	public void dismissRequest(String requestId);

	public void loadQuests();

	public void showQuests(String questId);

	public void claimQuest(String questId, String milestoneId);

	public void acceptQuest(String questId);

	public void sendQuestEvent(String eventId, int count);
	
	public void setAchievementProgress(String achievementId, int progress, int max, boolean reveal);
}
