package com.hg.android.cocos2dx;

import com.hg.android.cocos2dx.hgutil.InterstitialManager;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
		interstitials();
	}

	/** Requests an AdMob interstitial, shows it and closes its screen as the user would. */
	private void interstitials() {
		InterstitialManager.configure("Interstitials", "OnReceived", "OnRewardedReceived", "OnRewardedFinished", "OnFailed",
				"OnPresent", "OnDismissed", "OnLeaveApplication");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("admob.application.identifier", "ca-app-pub-0000000000000000/0000000000");
		print("InterstitialManager.init(\"admob\", \"...InterstitialBackendAdmob\", " + settings + ")",
				InterstitialManager.init("admob", "com.hg.android.cocos2dx.hgutil.InterstitialBackendAdmob", settings));
		InterstitialManager.requestInterstitial("admob");
		printMessages();
		print("InterstitialManager.isInterstitialReady(\"admob\")", InterstitialManager.isInterstitialReady("admob"));
		InterstitialManager.showInterstitial("admob");
		printMessages();
		System.out.println("(the user closes the ad)");
		ShadowDialog.getLatestDialog().dismiss();
		printMessages();
		InterstitialManager.dispose("admob");
	}
}
