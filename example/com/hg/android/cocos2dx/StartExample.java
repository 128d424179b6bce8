package com.hg.android.cocos2dx;

import com.hg.android.cocos2dx.hgutil.InterstitialManager;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.sponsorpay.publisher.mbe.SPOfferActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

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
	public void start() throws Exception {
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
		offerWall();
	}

	/**
	 * Opens a SponsorPay offer wall; the user completes its offer, which closes the wall. The class
	 * VirtualCurrencyManager is package-private: the game reaches it by name, as JNI does.
	 */
	private void offerWall() throws Exception {
		Map<String, Method> vcm = new HashMap<String, Method>();
		for (Method m : Class.forName("com.hg.android.cocos2dx.hgutil.VirtualCurrencyManager").getDeclaredMethods()) {
			m.setAccessible(true);
			vcm.put(m.getName(), m);
		}
		vcm.get("configure").invoke(null, "VirtualCurrency", "OnCurrencyUpdate", "OnOfferwallClosed");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("sponsorpay.application.identifier", "12345");
		settings.put("sponsorpay.security.token", "token");
		settings.put("sponsorpay.currency.name", "coins");
		print("VirtualCurrencyManager.init(\"offers\", \"...VirtualCurrencyBackendSponsorpay\", " + settings + ")",
				vcm.get("init").invoke(null, "offers", "com.hg.android.cocos2dx.hgutil.VirtualCurrencyBackendSponsorpay", settings));
		vcm.get("requestOffers").invoke(null, "offers");
		printMessages();
		ShadowActivity.IntentForResult wallIntent = shadowOf(Application.getInstance()).getNextStartedActivityForResult();
		print("the offer wall opened", wallIntent.intent.getComponent().getClassName());
		SPOfferActivity wall = Robolectric.buildActivity(SPOfferActivity.class, wallIntent.intent).setup().get();
		System.out.println("(the user completes the wall's offer, which closes the wall)");
		wall.findViewById(android.R.id.button1).performClick();
		shadowOf(Application.getInstance()).receiveResult(wallIntent.intent, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
		printMessages();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		printMessages();
		vcm.get("dispose").invoke(null, "offers");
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
