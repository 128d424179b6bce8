package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.android.vending.billing.InAppBillingService;
import com.hg.android.cocos2dx.hgutil.BillingManager;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;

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
		billing();
	}

	/** In-app billing against the stand-in stores, which take no payment. */
	private void billing() {
		// The host's part: the device's stores. The Play store's side is registered for the bind intent.
		InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
		store.addProduct("gems", "Gems", "0,99 €", 990000, "EUR");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
		PurchasingService.addProduct(new Product("gems", "Gems", "$0.99"));

		BillingManager.configure("BillingManager", "onPurchaseSucceeded", "onPurchaseFailed", "onPurchaseRestored",
				"onInAppPurchaseSupported", "onReceivedItemInformationFinished", "onReceivedItemInformation");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("billingmanager.consumable.item.0", "gems");
		settings.put("billingmanager.managed.item.0", "noads");
		for (String id : new String[] { "GooglePlay", "Amazon" }) {
			String backend = "com.hg.android.cocos2dx.hgutil.BillingBackend" + id;
			print("BillingManager.init(\"" + id + "\", \"" + backend + "\", " + settings + ")", BillingManager.init(id, backend, settings));
			printMessages();
			System.out.println("BillingManager.requestInAppPurchaseSupported, requestItemInformation, requestPurchase(\"" + id + "\", \"gems\")");
			BillingManager.requestInAppPurchaseSupported(id);
			BillingManager.requestItemInformation(id);
			BillingManager.requestPurchase(id, "gems");
			// Google Play answers on its worker thread and opens the store's buy page.
			ShadowActivity.IntentSenderRequest buy = null;
			for (long end = System.currentTimeMillis() + 5000; id.equals("GooglePlay") && buy == null && System.currentTimeMillis() < end;)
				buy = shadowOf(Application.getInstance()).getLastIntentSenderRequest();
			printMessages();
			if (buy != null) {
				// The user's part: the buy page opens, and its result goes back to the game's activity.
				buy.send();
				Activity page = Robolectric.buildActivity(InAppBillingService.BuyActivity.class,
						shadowOf(Application.getInstance()).getNextStartedActivity()).setup().get();
				print("  store's buy page result code (0 = RESULT_CANCELED)", shadowOf(page).getResultCode());
				Application.getInstance().onActivityResult(buy.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
				printMessages();
			}
			// The backend answers in order: the supported answer after it shows that the restore is done.
			System.out.println("BillingManager.requestRestorePurchases(\"" + id + "\"), then requestInAppPurchaseSupported");
			BillingManager.requestRestorePurchases(id);
			BillingManager.requestInAppPurchaseSupported(id);
			for (long end = System.currentTimeMillis() + 5000; ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).size() == printed && System.currentTimeMillis() < end;)
				ShadowLooper.idleMainLooper();
			printMessages();
			BillingManager.dispose(id);
		}
		print("store connections still bound after BillingManager.dispose", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
