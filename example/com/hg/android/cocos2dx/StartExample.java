package com.hg.android.cocos2dx;

import com.hg.android.cocos2dx.hgutil.INativeMessageReceiver;
import com.hg.android.cocos2dx.hgutil.SocialGamingManager;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;

/**
 * The start (README): does the Unity game's part under Robolectric. It launches the activity,
 * calls the library's statics as the game's scripts would, and prints what comes back, each
 * UnitySendMessage included. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private int printed = 0;

	/** Runs what the main thread has queued, then prints the messages that reached Unity since the last call. */
	private void printMessages() {
		ShadowLooper.idleMainLooper();
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
		for (; printed < items.size(); printed++)
			System.out.println("  Unity <- " + items.get(printed).msg);
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void start() {
		Robolectric.buildActivity(Application.class).setup();
		print("Application.getVersion()", Application.getVersion());
		print("Application.getLanguage()", Application.getLanguage());
		print("Application.getOSVersion()", Application.getOSVersion());
		print("Application.hasVibration()", Application.hasVibration());
		print("Application.getInstance().getScreenDensity()", Application.getInstance().getScreenDensity());
		print("Utility.getUuid()", Utility.getUuid());
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("count", "3");
		print("Utility.getIntegerProperty(\"count\", {count=3}, 0)", Utility.getIntegerProperty("count", settings, 0));
		print("Utility.getThreadInfo()", Utility.getThreadInfo());
		printMessages();
		socialGaming();
	}

	/** Social gaming answers through the game's receiver, which prints each message: its id, the callback's name and the arguments. */
	private void socialGaming() {
		SocialGamingManager.configure("SocialGaming", new INativeMessageReceiver() {
			public void onNativeMessageReceived(int id, String module, Object arguments, Object data) {
				try {
					Object name = Class.forName(SocialGamingManager.class.getName() + "$CallbackMethods").getEnumConstants()[id];
					System.out.println("  SocialGaming <- " + id + " " + name + " " + module + " " + arguments + (data == null ? "" : " + data"));
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		});
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("googleplay.map.leaderboard.highscore", "leaderboard_highscore");
		print("SocialGamingManager.init(\"gp\", \"...SocialGamingBackendGooglePlay\", {googleplay.map.leaderboard.highscore=leaderboard_highscore})",
				SocialGamingManager.init("gp", "com.hg.android.cocos2dx.hgutil.SocialGamingBackendGooglePlay", settings));
		System.out.println("SocialGamingManager.login(\"gp\")");
		SocialGamingManager.login("gp");
		printMessages();
		System.out.println("SocialGamingManager.sendScore(\"gp\", \"highscore\", 1200)");
		SocialGamingManager.sendScore("gp", "highscore", 1200);
		printMessages();
		System.out.println("SocialGamingManager.requestScores(\"gp\", \"highscore\", 0, 4, true)");
		SocialGamingManager.requestScores("gp", "highscore", 0, 4, true);
		printMessages();
		SocialGamingManager.dispose("gp");
		printMessages();
	}
}
