/*
 * Runs the library's static entry points under Robolectric in the order a Unity game would call
 * them. It launches the Application activity first, then goes through dialogs, analytics, banner
 * ads, more games, interstitials, offer walls, billing and social gaming, each in its own method.
 * Every call and its result is printed, and the Unity messages that arrive are printed after it.
 * The printed counter is shared state: it marks how far the UnityPlayer log has been printed, so
 * each print-out shows only messages sent since the previous one. Work that finishes on background
 * threads is waited for by polling, each wait with a time limit.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.hg.android.cocos2dx.Application;
import com.sponsorpay.publisher.mbe.SPOfferActivity;
import com.supersonicads.sdk.SSAScreenActivity;
import com.unity3d.player.UnityPlayer;

import example.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): does the Unity game's part under Robolectric. It launches the activity,
 * calls the library's statics as the game's scripts would, and prints what comes back, each
 * UnitySendMessage included. It sits in the library's package, as Unity reaches package-private
 * managers through JNI. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/**
	 * Index of the first UnityPlayer log entry not yet printed. It only grows, and it assumes the
	 * log list only grows too; printMessages advances it, while awaitMessage only reads it.
	 */
	private int printed = 0;

	/** Runs what the main thread has queued, then prints the messages that reached Unity since the last call. */
	private void printMessages() {
		// Idling first runs the tasks the last calls posted to the main thread, so their messages
		// are in the log before it is read.
		ShadowLooper.idleMainLooper();
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG);
		// The loop advances the field itself, so the next call starts after the last entry printed
		// here.
		for (; printed < items.size(); printed++)
			System.out.println("  Unity <- " + items.get(printed).msg);
	}

	/** Runs the main thread until a message that is not printed yet reaches Unity, at most for the given time; true if one did. */
	private boolean awaitMessage(long millis) {
		// Each turn runs queued main-thread tasks, which is where results from background threads
		// are posted. The loop stops as soon as the log holds more entries than were printed, or
		// when the deadline passes.
		for (long end = System.currentTimeMillis() + millis; ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).size() == printed && System.currentTimeMillis() < end;)
			ShadowLooper.idleMainLooper();
		// The count is checked again because the loop may end on time alone. printed is not
		// advanced, so a following printMessages still prints the message.
		return ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).size() > printed;
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void start() throws IOException {
		// The host's part: the maker's servers, at their placeholder hosts, are the stand-in on this machine.
		PublisherServer.start();
		// setup runs create, start and resume, which makes Application.getInstance() usable for
		// every section below.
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
		// Prints whatever the calls above sent to Unity before the sections start.
		printMessages();
		// The sections run in sequence on one activity and one log, so each one's print-out begins
		// where the previous one stopped.
		dialogs();
		analytics();
		bannerAds();
		moreGames();
		interstitials();
		offerWall();
		billing();
		socialGaming();
	}

	/** The rate-me dialog, answered by the user's click on its rate button. */
	private void dialogs() {
		DialogManager.configure("DialogManager", "OnDialogButtonPressed");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("rateme.title", "Enjoying the game?");
		settings.put("rateme.message", "Please rate it.");
		settings.put("rateme.rate.button", "Rate now");
		settings.put("rateme.later.button", "Later");
		print("DialogManager.init(\"rateme\", \"...DialogBackendRateme\", " + settings + ")",
				DialogManager.init("rateme", "com.hg.android.cocos2dx.hgutil.DialogBackendRateme", settings));
		// The request is posted to the main thread, so the looper must run before a dialog exists.
		DialogManager.requestDialog(0, "rateme");
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		print("DialogManager.requestDialog(0, \"rateme\")", "showing=" + dialog.isShowing() + " title="
				+ shadowOf(dialog).getTitle() + " buttons=[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ ", " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		print("user clicks", "Rate now");
		// The click on the positive button is what reports the choice; printMessages then shows
		// the callback it sent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		printMessages();
		// Answering "Rate now" started an activity, and its action and data show where it leads.
		Intent intent = shadowOf(Application.getInstance()).getNextStartedActivity();
		print("started activity", intent.getAction() + " " + intent.getData());
	}

	/** Inits the Google analytics backend, sends one event and prints the hit that its tracker was sent. */
	private void analytics() {
		AnalyticsManager.configure("Analytics");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("google.application.identifier", "UA-TEST-1");
		print("AnalyticsManager.init(\"ga\", \"...AnalyticsBackendGoogle\", {google.application.identifier=UA-TEST-1})",
				AnalyticsManager.init("ga", "com.hg.android.cocos2dx.hgutil.AnalyticsBackendGoogle", settings));
		System.out.println("AnalyticsManager.logEventWithParametersAndValue(\"ga\", \"match\", \"goal\", \"penalty\", 1)");
		AnalyticsManager.logEventWithParametersAndValue("ga", "match", "goal", "penalty", 1);
		printMessages();
		// These are all hits the tracker logged under its tag since the run began, not only the
		// one from this event.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleAnalytics.LOG_TAG))
			System.out.println("  hit: " + item.msg);
		AnalyticsManager.dispose("ga");
	}

	private void bannerAds() {
		AdManager.configure("AdManager", "onAdReceived", "onAdFailed", "onPresentAd", "onAdDismissed",
				"onLeaveApplication", "onRemoveAdButtonPressed");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("admob.banner.id", "example-banner-unit");
		settings.put("admob.anchor", "bottom|center");
		settings.put("admob.border.enabled", "true");
		settings.put("admob.border.size", "10");
		print("AdManager.init(\"banner\", AdBackendAdMob, " + settings + ")",
				AdManager.init("banner", "com.hg.android.cocos2dx.hgutil.AdBackendAdMob", settings));
		ViewGroup layout = Application.getInstance().getLayout();
		// The layout's last child is read as the banner's border, which relies on init having
		// added it last.
		ViewGroup border = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
		print("AdManager.getAdWidth(\"banner\")", AdManager.getAdWidth("banner"));
		print("AdManager.getAdHeight(\"banner\")", AdManager.getAdHeight("banner"));
		AdManager.requestAd("banner");
		// The banner is shown right after requestAd, with no looper run needed for the view state.
		print("AdManager.requestAd(\"banner\"): banner shown", border.isShown());
		printMessages();
		AdManager.setAdVisibility("banner", false);
		print("AdManager.setAdVisibility(\"banner\", false): banner shown", border.isShown());
		AdManager.setAdVisibility("banner", true);
		print("AdManager.setAdVisibility(\"banner\", true): banner shown", border.isShown());
		printMessages();
		// The border's first child is the remove-ad button; performClick returns true when a click
		// listener ran.
		print("the user clicks the remove-ad button", border.getChildAt(0).performClick());
		printMessages();
		AdManager.startRemoveAdButtonAnimation("banner");
		AdManager.stopRemoveAdButtonAnimation("banner", true);
		// The looper runs before the button is read, so anything the stop call posted has taken
		// effect.
		ShadowLooper.idleMainLooper();
		print("AdManager.start/stopRemoveAdButtonAnimation(\"banner\", true): button clickable",
				border.getChildAt(0).isClickable());
		AdManager.dispose("banner");
		// dispose may post its view changes, so the looper runs before the border's parent is
		// checked.
		ShadowLooper.idleMainLooper();
		print("AdManager.dispose(\"banner\"): border still in the layout", border.getParent() != null);
		printMessages();
	}

	/** More games: without a cached catalog the call answers at once and the updater fetches it; then the overlay opens until closed. */
	private void moreGames() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put(MoreGames.BACKEND_KEY_PLATFORM, "android");
		print("MoreGames.init(\"more\", ...)", MoreGames.init("more", "com.hg.android.cocos2dx.hgutil.MoreGames", settings));
		// The hash is quoted so that an empty value still shows in the output.
		print("MoreGames.getCachedHash()", "\"" + MoreGames.getCachedHash() + "\"");
		MoreGames.displayMoreGames("more");
		System.out.println("MoreGames.displayMoreGames(\"more\") without a cached catalog");
		printMessages();
		// the updater fetches the catalog in the background; it writes the hash last
		for (long end = System.currentTimeMillis() + 10000; MoreGames.getCachedHash().isEmpty() && System.currentTimeMillis() < end;)
			sleep();
		// The wait above sleeps in 20 ms steps rather than idling the looper, because the updater
		// runs on its own thread. After 10 s without a hash it gives up, and this print can still
		// show an empty value.
		print("MoreGames.getCachedHash() once the updater is done", "\"" + MoreGames.getCachedHash() + "\"");
		RelativeLayout layout = Application.getInstance().getLayout();
		MoreGames.displayMoreGames("more");
		printMessages();
		// The child count before and after each step shows whether the overlay's views were added
		// or removed.
		print("MoreGames.displayMoreGames(\"more\"): views in the layout", layout.getChildCount());
		ImageButton play = layout.findViewById(R.id.playButton);
		print("  play button", play.getLayoutParams().width + "x" + play.getLayoutParams().height);
		System.out.println("  (the user taps the play button)");
		// Tapping play stands for the user; the counts printed after it and after close show what
		// each step left in the layout.
		play.performClick();
		printMessages();
		print("  views in the layout", layout.getChildCount());
		MoreGames.displayMoreGames("more");
		printMessages();
		print("MoreGames.displayMoreGames(\"more\"): views in the layout", layout.getChildCount());
		MoreGames.close("more");
		System.out.println("MoreGames.close(\"more\")");
		printMessages();
		print("  views in the layout", layout.getChildCount());
		MoreGames.dispose("more");
	}

	/** Opens a SponsorPay and a SuperSonic offer wall; the user completes each wall's offer and closes the wall. */
	private void offerWall() {
		VirtualCurrencyManager.configure("VirtualCurrency", "OnCurrencyUpdate", "OnOfferwallClosed");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("sponsorpay.application.identifier", "12345");
		settings.put("sponsorpay.security.token", "token");
		settings.put("sponsorpay.currency.name", "coins");
		print("VirtualCurrencyManager.init(\"offers\", \"...VirtualCurrencyBackendSponsorpay\", " + settings + ")",
				VirtualCurrencyManager.init("offers", "com.hg.android.cocos2dx.hgutil.VirtualCurrencyBackendSponsorpay", settings));
		VirtualCurrencyManager.requestOffers("offers");
		printMessages();
		// The SponsorPay wall is started for a result, so the request is read with its request
		// code.
		ShadowActivity.IntentForResult wallIntent = shadowOf(Application.getInstance()).getNextStartedActivityForResult();
		print("the offer wall opened", wallIntent.intent.getComponent().getClassName());
		SPOfferActivity wall = Robolectric.buildActivity(SPOfferActivity.class, wallIntent.intent).setup().get();
		System.out.println("(the user completes the wall's offer, which closes the wall)");
		// The wall's button1 completes the offer and finishes the wall with a result code and
		// intent.
		wall.findViewById(android.R.id.button1).performClick();
		// Android would hand the wall's result back to the starter; here it is passed by hand.
		// Without it the game activity never learns that the wall closed.
		shadowOf(Application.getInstance()).receiveResult(wallIntent.intent, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
		printMessages();
		// Advancing the looper's clock by one second runs tasks posted with a delay, whose
		// messages the next print shows.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		printMessages();
		VirtualCurrencyManager.dispose("offers");

		// SuperSonic credits the maker's reward server, which the library asks for the coins (check.php) and claims them (claim.php).
		PublisherServer.addApplication("supersonic-key", "football");
		settings = new HashMap<String, String>();
		settings.put("supersonic.application.identifier", "supersonic-key");
		settings.put("supersonic.application.name", "football");
		print("VirtualCurrencyManager.init(\"supersonic\", \"...VirtualCurrencyBackendSupersonic\", " + settings + ")",
				VirtualCurrencyManager.init("supersonic", "com.hg.android.cocos2dx.hgutil.VirtualCurrencyBackendSupersonic", settings));
		VirtualCurrencyManager.requestOffers("supersonic");
		printMessages();
		// The SuperSonic screen is started without a result, so nothing is handed back; its own
		// button reports the close.
		Intent screen = shadowOf(Application.getInstance()).getNextStartedActivity();
		print("the offer wall opened", screen.getComponent().getClassName());
		System.out.println("(the user completes the wall's offer, which closes the wall)");
		Robolectric.buildActivity(SSAScreenActivity.class, screen).setup().get().findViewById(android.R.id.button1).performClick();
		printMessages();
		// Two rounds: the first check can find and claim the coins, and the second then finds none
		// left to claim.
		for (int update = 0; update < 2; update++) {
			System.out.println("VirtualCurrencyManager.requestCurrencyUpdate(\"supersonic\")");
			VirtualCurrencyManager.requestCurrencyUpdate("supersonic");
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// the check and the claim run on a background thread
			if (!awaitMessage(2000))
				System.out.println("  (no message: no coins that are not claimed yet)");
			printMessages();
		}
		VirtualCurrencyManager.dispose("supersonic");
	}

	/**
	 * Pauses 20 ms between polls. An interrupt becomes a RuntimeException, as the polling loop
	 * declares no checked exceptions.
	 */
	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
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
		// Printed after the request's messages, so it shows readiness once the answer has arrived.
		print("InterstitialManager.isInterstitialReady(\"admob\")", InterstitialManager.isInterstitialReady("admob"));
		InterstitialManager.showInterstitial("admob");
		printMessages();
		System.out.println("(the user closes the ad)");
		// The interstitial shows as the latest dialog here; dismissing it stands for the user
		// closing the ad.
		ShadowDialog.getLatestDialog().dismiss();
		printMessages();
		InterstitialManager.dispose("admob");
	}

	/** In-app billing against the stand-in stores, which take no payment. */
	private void billing() {
		// The host's part: the device's stores. The Play store's side is registered for the bind intent.
		InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
		// 990000 is the price in millionths of a unit, 0.99, matching the displayed "0,99 €".
		store.addProduct("gems", "Gems", "0,99 €", 990000, "EUR");
		// Robolectric answers bindService only for an intent equal to this one, so action and
		// package must match what the Google Play backend binds with.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
		// The Amazon side gets the same "gems" product, priced in dollars.
		PurchasingService.addProduct(new Product("gems", "Gems", "$0.99"));

		BillingManager.configure("BillingManager", "onPurchaseSucceeded", "onPurchaseFailed", "onPurchaseRestored",
				"onInAppPurchaseSupported", "onReceivedItemInformationFinished", "onReceivedItemInformation");
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("billingmanager.consumable.item.0", "gems");
		settings.put("billingmanager.managed.item.0", "noads");
		// Both backends get the same settings and the same sequence of calls; the backend class
		// name is built from the id.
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
			// Only Google Play opens a buy page, so for Amazon buy stays null and the block below
			// is skipped.
			for (long end = System.currentTimeMillis() + 5000; id.equals("GooglePlay") && buy == null && System.currentTimeMillis() < end;)
				buy = shadowOf(Application.getInstance()).getLastIntentSenderRequest();
			printMessages();
			if (buy != null) {
				// The user's part: the buy page opens, and its result goes back to the game's activity.
				buy.send();
				Activity page = Robolectric.buildActivity(InAppBillingService.BuyActivity.class,
						shadowOf(Application.getInstance()).getNextStartedActivity()).setup().get();
				print("  store's buy page result code (0 = RESULT_CANCELED)", shadowOf(page).getResultCode());
				// The page's result goes to the game activity under the request's own code, as
				// Android would deliver it.
				Application.getInstance().onActivityResult(buy.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
				printMessages();
			}
			// The backend answers in order: the supported answer after it shows that the restore is done.
			System.out.println("BillingManager.requestRestorePurchases(\"" + id + "\"), then requestInAppPurchaseSupported");
			BillingManager.requestRestorePurchases(id);
			BillingManager.requestInAppPurchaseSupported(id);
			// Waits up to 5 s for the first answer; printMessages then prints every answer that
			// has arrived by then.
			awaitMessage(5000);
			printMessages();
			BillingManager.dispose(id);
		}
		// Counts the store connections left bound after both backends were disposed.
		print("store connections still bound after BillingManager.dispose", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	/** Social gaming answers through the game's receiver, which prints each message: its id, the callback's name and the arguments. */
	private void socialGaming() {
		// This receiver prints each answer itself, so social gaming answers do not pass through
		// the UnityPlayer log.
		SocialGamingManager.configure("SocialGaming", new INativeMessageReceiver() {
			public void onNativeMessageReceived(int id, String module, Object arguments, Object data) {
				Object name;
				try {
					// CallbackMethods is private: its names are read for the print-out only.
					name = Class.forName(SocialGamingManager.class.getName() + "$CallbackMethods").getEnumConstants()[id];
				} catch (ClassNotFoundException e) {
					// AssertionError marks the case where the nested enum does not exist.
					throw new AssertionError(e);
				}
				// Only a marker is printed for data, and nothing when data is null.
				System.out.println("  SocialGaming <- " + id + " " + name + " " + module + " " + arguments + (data == null ? "" : " + data"));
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
		// Messages sent while disposing are printed last.
		SocialGamingManager.dispose("gp");
		printMessages();
	}
}
