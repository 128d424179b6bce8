/*
 * Drives VirtualCurrencyManager with two backends given by class name, inside an Application
 * activity, and checks what reaches Unity through a UnityHost.Reader. A test initializes module
 * "m", opens the offer wall with requestOffers, plays the wall's activity to a completed or
 * abandoned offer, hands its result back to the game's activity and then polls for currency.
 * Delayed work runs only when the test advances the main looper, so the order of requests, looper
 * idles and reads decides what each read sees. configure in launch fixes the Unity object and
 * method names in every message, and dispose after each test ends the module.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.UnityHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VirtualCurrencyManagerTest {

	/**
	 * init takes the backend as a class name; a name that matches no backend makes init return
	 * false, as the last test checks.
	 */
	private static final String SPONSORPAY = "com.hg.android.cocos2dx.hgutil.VirtualCurrencyBackendSponsorpay";
	private static final String SUPERSONIC = "com.hg.android.cocos2dx.hgutil.VirtualCurrencyBackendSupersonic";

	private ActivityController<Application> controller;
	private Application app;
	/**
	 * JUnit makes a new test instance per test method, so this Reader starts counting from zero in
	 * each test.
	 */
	private final UnityHost.Reader unity = new UnityHost.Reader();

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(Application.class).setup();
		app = controller.get();
		// The arguments give the Unity object and method names, so messages read "Coins.closed(m)"
		// and "Coins.currency(m#30)", the module followed by "#" and the amount.
		VirtualCurrencyManager.configure("Coins", "currency", "closed");
	}

	@After
	public void disposeModule() {
		// Ends module "m" so its polling cannot outlive the test; idling runs any work that
		// dispose queued.
		VirtualCurrencyManager.dispose("m");
		ShadowLooper.idleMainLooper();
	}

	/**
	 * settings pairs alternate keys and values into a map: here the app id, token and currency
	 * name.
	 */
	private static final HashMap<String, String> SPONSORPAY_SETTINGS = settings("sponsorpay.application.identifier", "app",
			"sponsorpay.security.token", "token", "sponsorpay.currency.name", "gems");

	/** Opens the offer wall that the backend started; the user completes its offer or not. */
	private SPOfferActivity openWall(ShadowActivity.IntentForResult started, boolean complete) {
		// The wall is built from the very intent the backend started, so it sees the backend's
		// extras; button1 completes the offer and back abandons it.
		SPOfferActivity wall = Robolectric.buildActivity(SPOfferActivity.class, started.intent).setup().get();
		if (complete)
			wall.findViewById(android.R.id.button1).performClick();
		else
			wall.onBackPressed();
		return wall;
	}

	private void handBack(ShadowActivity.IntentForResult started, Activity wall) {
		// Feeds the wall's result code and intent to the game activity as the result of the intent
		// it started.
		shadowOf(app).receiveResult(started.intent, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
	}

	@Test
	public void sponsorpayOfferWallClosesAndReportsTheCoinsEarned() {
		VirtualCurrencyManager.init("m", SPONSORPAY, SPONSORPAY_SETTINGS);
		VirtualCurrencyManager.requestOffers("m");
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		handBack(started, openWall(started, true));
		// The closed message comes at once with the result, but the coins only after a second of
		// looper time, so the currency check runs delayed.
		assertEquals(List.of("Coins.closed(m)"), unity.next());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("Coins.currency(m#30)"), unity.next());

		VirtualCurrencyManager.requestOffers("m");
		started = shadowOf(app).getNextStartedActivityForResult();
		handBack(started, openWall(started, false));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// An abandoned offer still gives the closed message, and the second of looper time brings
		// no currency message.
		assertEquals("nothing earned: no currency message", List.of("Coins.closed(m)"), unity.next());
	}

	@Test
	public void superSonicCoinsReachTheGameThroughTheCheckAndClaim() throws Exception {
		PublisherServer.start();
		PublisherServer.addApplication("key", "game");
		// Runs AsyncTask work inline on the calling thread, so each server request finishes within
		// the call that made it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		VirtualCurrencyManager.init("m", SUPERSONIC, settings("supersonic.application.identifier", "key", "supersonic.application.name", "game"));
		VirtualCurrencyManager.requestOffers("m");
		SSAScreenActivity wall = Robolectric.buildActivity(SSAScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		wall.findViewById(android.R.id.button1).performClick();
		assertEquals(List.of("Coins.closed(m)"), unity.next());
		// Pausing and resuming the game activity must not report the wall's close a second time.
		controller.pause().resume();
		assertEquals("the wall closed once", List.of(), unity.next());

		VirtualCurrencyManager.requestCurrencyUpdate("m");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The update reports the 40 coins earned on the wall once the delayed check has run.
		assertEquals(List.of("Coins.currency(m#40)"), unity.next());
		// claimed: the next check answers no coins, which reach the game as nothing
		VirtualCurrencyManager.requestCurrencyUpdate("m");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of(), unity.next());
		// An empty log under the SupersonicSDK tag is what this test takes as no failed request.
		assertEquals("no failed request", List.of(), ShadowLog.getLogsForTag("SupersonicSDK"));
	}

	@Test
	public void requestCurrencyUpdateAsksTheServerUntilDisposed() {
		VirtualCurrencyManager.init("m", SPONSORPAY, SPONSORPAY_SETTINGS);
		VirtualCurrencyManager.requestOffers("m");
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// The offer is completed, but its result is held back until after dispose.
		SPOfferActivity wall = openWall(started, true);

		VirtualCurrencyManager.requestCurrencyUpdate("m");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("Coins.currency(m#30)"), unity.next());
		VirtualCurrencyManager.requestCurrencyUpdate("m");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The second poll delivers nothing, since the 30 coins already reached the game.
		assertEquals(List.of(), unity.next());

		VirtualCurrencyManager.dispose("m");
		ShadowLooper.idleMainLooper();
		// The result reaches the game activity only after the module is gone.
		handBack(started, wall);
		// 300 seconds of looper time gives any delayed poll or retry the chance to run.
		ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
		assertEquals("the disposed module hears no result", List.of(), unity.next());
		VirtualCurrencyManager.requestCurrencyUpdate("m");
		VirtualCurrencyManager.requestOffers("m");
		assertEquals("the disposed module is gone", List.of(), unity.next());
		// requestOffers on a disposed module starts no wall.
		assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void aServerErrorAnsweredAfterDisposeEndsThePolling() {
		VirtualCurrencyManager.init("m", SPONSORPAY, SPONSORPAY_SETTINGS);
		// Runs the work init queued while the network is still there.
		ShadowLooper.idleMainLooper();
		// With no active network, the server request ends in an error.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		VirtualCurrencyManager.requestCurrencyUpdate("m");
		// the poll asks the server, whose error comes after the module is disposed
		shadowOf(Looper.getMainLooper()).runOneTask();
		VirtualCurrencyManager.dispose("m");
		ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
		// Even after 300 seconds nothing reaches Unity: no error and no later poll.
		assertEquals(List.of(), unity.next());
	}

	@Test
	public void withoutValidSettingsTheOfferWallClosesAtOnce() {
		// An unknown class with empty settings is refused.
		assertFalse(VirtualCurrencyManager.init("x", "no.such.Backend", settings()));
		// Missing the security token does not make init fail; the fault shows later, when
		// requestOffers closes at once.
		assertTrue(VirtualCurrencyManager.init("m", SPONSORPAY, settings("sponsorpay.application.identifier", "app")));
		VirtualCurrencyManager.requestOffers("m");
		assertEquals(List.of("Coins.closed(m)"), unity.next());
		// Initializing "m" again with a supersonic backend missing its application name.
		VirtualCurrencyManager.init("m", SUPERSONIC, settings("supersonic.application.identifier", "key"));
		VirtualCurrencyManager.requestOffers("m");
		assertEquals(List.of("Coins.closed(m)"), unity.next());
		// Neither backend started an activity, so both walls closed without opening.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
