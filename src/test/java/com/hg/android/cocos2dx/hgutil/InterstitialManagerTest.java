/*
 * Tests InterstitialManager for module "m" across the AdMob, Chartboost, SponsorPay and SuperSonic
 * backends. Each backend goes through request, readiness, show and dismissal, and the tests check
 * the messages Unity receives. UnityHost.Reader.next returns what arrived since its previous call,
 * so each assertion sees only what the steps just before it sent. Backends that open screens of
 * their own are driven by building those activities with Robolectric and handing their results
 * back. The module is disposed after each test.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.UnityHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.publisher.mbe.SPOfferActivity;
import com.supersonicads.sdk.SSAScreenActivity;

import example.PublisherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

	/**
	 * Prefix joined to a backend's simple class name.
	 */
	private static final String PKG = "com.hg.android.cocos2dx.hgutil.";

	private Application app;
	private final UnityHost.Reader unity = new UnityHost.Reader();

	@Before
	public void launch() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		// The callback names come in this order: received, rewardReceived, rewardFinished, failed,
		// present, dismissed, left.
		InterstitialManager.configure("Ads", "received", "rewardReceived", "rewardFinished", "failed", "present", "dismissed", "left");
	}

	@After
	public void disposeModule() {
		InterstitialManager.dispose("m");
		ShadowLooper.idleMainLooper();
	}

	private void networkOff() {
		// A null active network means no network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void admobReceivesShowsAndDismisses() {
		assertTrue(InterstitialManager.init("m", PKG + "InterstitialBackendAdmob", settings("admob.application.identifier", "ca-app-pub-1/2")));
		// Showing before any request only reports dismissed, never present.
		InterstitialManager.showInterstitial("m");
		assertEquals(List.of("Ads.dismissed(m)"), unity.next());

		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.received(m)"), unity.next());
		// Ready after received, and not ready once shown, so a loaded ad is used only once.
		assertTrue(InterstitialManager.isInterstitialReady("m"));

		InterstitialManager.showInterstitial("m");
		assertEquals(List.of("Ads.present(m)"), unity.next());
		assertFalse(InterstitialManager.isInterstitialReady("m"));
		// The ad appears as a dialog, and dismissing that dialog sends dismissed.
		Dialog screen = ShadowDialog.getLatestDialog();
		assertTrue(screen.isShowing());
		screen.dismiss();
		assertEquals(List.of("Ads.dismissed(m)"), unity.next());
	}

	@Test
	public void admobFailuresAreReportedAsUnknownAndDfpLoadsToo() {
		// Without an application identifier the request fails with code 5.
		InterstitialManager.init("m", PKG + "InterstitialBackendAdmob", settings());
		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.failed(m#5)"), unity.next());
		assertFalse(InterstitialManager.isInterstitialReady("m"));

		// Initialising "m" again replaces the module with these settings. Test devices are given
		// as one string, "a;b".
		InterstitialManager.init("m", PKG + "InterstitialBackendAdmob",
				settings("admob.application.identifier", "/1/dfp", "admob.use.dfp", "true", "admob.test.devices", "a;b"));
		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.received(m)"), unity.next());

		// Without a network the request fails with code 5 as well.
		networkOff();
		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.failed(m#5)"), unity.next());
	}

	@Test
	public void chartboostCachesShowsAndTheBackKeyClosesIt() {
		InterstitialManager.init("m", PKG + "InterstitialBackendChartboost",
				settings("chartboost.application.identifier", "app", "chartboost.application.signature", "sig"));
		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.received(m)"), unity.next());
		InterstitialManager.requestInterstitial("m");
		assertEquals("already cached: at once", List.of("Ads.received(m)"), unity.next());
		assertTrue(InterstitialManager.isInterstitialReady("m"));

		InterstitialManager.showInterstitial("m");
		assertEquals(List.of("Ads.present(m)"), unity.next());
		assertFalse(InterstitialManager.isInterstitialReady("m"));
		// onKeyDown returns true: while the ad is shown, the back key is consumed and closes it.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(List.of("Ads.dismissed(m)"), unity.next());

		// onBackkeyPressed closes a shown ad too, so present and dismissed arrive together.
		InterstitialManager.requestInterstitial("m");
		unity.next();
		InterstitialManager.showInterstitial("m");
		InterstitialManager.onBackkeyPressed("m");
		assertEquals(List.of("Ads.present(m)", "Ads.dismissed(m)"), unity.next());
	}

	@Test
	public void chartboostWithoutSignatureFailsAndShowsNothing() {
		// Without a signature, show reports dismissed first, and the failure with code 3 follows
		// it.
		InterstitialManager.init("m", PKG + "InterstitialBackendChartboost", settings("chartboost.application.identifier", "app"));
		InterstitialManager.requestInterstitial("m");
		InterstitialManager.showInterstitial("m");
		assertEquals(List.of("Ads.dismissed(m)", "Ads.failed(m#3)"), unity.next());
	}

	/** Opens the engagement screen that the backend started, lets the user watch it or not, and hands its result back. */
	private void answerEngagement(boolean watch) {
		// The backend started the screen for a result, and that result goes back through
		// receiveResult with the same intent.
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		SPOfferActivity screen = Robolectric.buildActivity(SPOfferActivity.class, started.intent).setup().get();
		// button1 stands for watching; the back key aborts.
		if (watch)
			screen.findViewById(android.R.id.button1).performClick();
		else
			screen.onBackPressed();
		assertTrue(screen.isFinishing());
		shadowOf(app).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void sponsorpayEngagementFinishedWithCoinsIsRewarded() {
		InterstitialManager.init("m", PKG + "InterstitialBackendSponsorpay",
				settings("sponsorpay.application.identifier", "app1", "sponsorpay.security.token", "token"));
		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.received(m)"), unity.next());
		assertTrue(InterstitialManager.isInterstitialReady("m"));

		InterstitialManager.showInterstitial("m");
		unity.next();
		// dismissed comes at once, but the reward of 10 arrives only after the looper is idled for
		// 1 second.
		answerEngagement(true);
		assertFalse(InterstitialManager.isInterstitialReady("m"));
		assertEquals(List.of("Ads.dismissed(m)"), unity.next());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("Ads.rewardFinished(m#10)"), unity.next());
	}

	@Test
	public void sponsorpayAbortedOrUnavailableGivesNoReward() {
		// A missing security token makes init throw. The AssertionError is reached only if init
		// returns normally.
		try {
			InterstitialManager.init("m", PKG + "InterstitialBackendSponsorpay", settings("sponsorpay.application.identifier", "app2"));
			throw new AssertionError("init without a security token must throw");
		} catch (IllegalArgumentException expected) {
		}
		InterstitialManager.init("m", PKG + "InterstitialBackendSponsorpay",
				settings("sponsorpay.application.identifier", "app2", "sponsorpay.security.token", "token"));
		InterstitialManager.requestInterstitial("m");
		assertEquals(List.of("Ads.received(m)"), unity.next());
		InterstitialManager.showInterstitial("m");
		answerEngagement(false);
		// Idling a full minute gives any delayed reward time to arrive, yet only dismissed does.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(List.of("Ads.dismissed(m)"), unity.next());

		// With no network the order matches Chartboost's: dismissed, then failed with code 3.
		networkOff();
		InterstitialManager.requestInterstitial("m");
		InterstitialManager.showInterstitial("m");
		assertEquals(List.of("Ads.dismissed(m)", "Ads.failed(m#3)"), unity.next());
	}

	@Test
	public void superSonicRewardedVideoIsReceivedShownAndRewardedFromTheCheck() throws Exception {
		// The reward server is started and knows key "key" with name "game". Running AsyncTasks
		// inline makes the backend's network tasks finish within each call.
		PublisherServer.start();
		PublisherServer.addApplication("key", "game");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		InterstitialManager.init("m", PKG + "InterstitialBackendSuperSonic",
				settings("supersonic.application.identifier", "key", "supersonic.application.name", "game"));
		// Discards whatever init sent.
		unity.next();
		InterstitialManager.requestInterstitial("m");
		// The reward of 25 is already announced when the video is received.
		assertEquals(List.of("Ads.rewardReceived(m#25)"), unity.next());
		assertTrue(InterstitialManager.isInterstitialReady("m"));

		InterstitialManager.showInterstitial("m");
		ShadowLooper.idleMainLooper();
		// button1 closes the video screen, which sends dismissed.
		SSAScreenActivity screen = Robolectric.buildActivity(SSAScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		screen.findViewById(android.R.id.button1).performClick();
		assertEquals(List.of("Ads.dismissed(m)"), unity.next());

		// The coins that the network credited reach the game through the reward server's check and claim.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("Ads.rewardFinished(m#25)"), unity.next());
	}

	@Test
	public void superSonicWithoutAnApplicationNameFailsAndDismissesAtOnce() {
		// Without an application name the request fails with code 5 at once, before show reports
		// dismissed, which is the reverse of the Chartboost order.
		InterstitialManager.init("m", PKG + "InterstitialBackendSuperSonic", settings("supersonic.application.identifier", "key"));
		InterstitialManager.requestInterstitial("m");
		InterstitialManager.showInterstitial("m");
		assertEquals(List.of("Ads.failed(m#5)", "Ads.dismissed(m)"), unity.next());
		assertFalse(InterstitialManager.isInterstitialReady("m"));
	}

	@Test
	public void disposedOrUnknownModulesDoNothing() {
		// An unknown class makes init return false. After dispose, every call on "m" or "x" sends
		// nothing and reports not ready.
		assertFalse(InterstitialManager.init("x", PKG + "NoSuchBackend", settings()));
		assertTrue(InterstitialManager.init("m", PKG + "InterstitialBackendAdmob", settings("admob.application.identifier", "id")));
		InterstitialManager.dispose("m");
		InterstitialManager.requestInterstitial("m");
		InterstitialManager.showInterstitial("m");
		InterstitialManager.onBackkeyPressed("m");
		InterstitialManager.requestInterstitial("x");
		assertFalse(InterstitialManager.isInterstitialReady("m"));
		assertFalse(InterstitialManager.isInterstitialReady("x"));
		assertEquals(List.of(), unity.next());
	}
}
