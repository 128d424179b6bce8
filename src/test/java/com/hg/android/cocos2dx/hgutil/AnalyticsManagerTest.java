/*
 * Checks AnalyticsManager with the AnalyticsBackendGoogle backend by reading back the hits logged
 * at INFO level under GoogleAnalytics' log tag, in the order they were sent. Each test launches an
 * Application, initialises module "ga" with tracker "UA-1" and disposes it afterwards. Calls for
 * an id that was never initialised, or that was already disposed, are expected to add no hit. Each
 * hit is logged as one line with its keys in alphabetical order, so the assertions compare whole
 * lines.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

	private static final String GOOGLE = "com.hg.android.cocos2dx.hgutil.AnalyticsBackendGoogle";

	@Before
	public void launch() {
		// The activity is set up but not kept, because the tests only use AnalyticsManager's
		// static methods.
		Robolectric.buildActivity(Application.class).setup();
	}

	@After
	public void dispose() {
		// This also runs when a test has already disposed "ga" itself, so a second dispose must be
		// harmless.
		AnalyticsManager.dispose("ga");
	}

	private static void init() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("google.application.identifier", "UA-1");
		assertTrue(AnalyticsManager.init("ga", GOOGLE, settings));
	}

	/** The hits that the stand-in tracker was sent, in order. */
	private static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		// Only INFO entries count as hits; other levels under the same tag are skipped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleAnalytics.LOG_TAG))
			if (item.type == android.util.Log.INFO)
				hits.add(item.msg);
		return hits;
	}

	@Test
	public void initCreatesATrackerForTheIdentifierAndDisposeDropsIt() {
		init();
		// The event logged after dispose is missing from the result. The one-argument form fills
		// both category and action with the name.
		AnalyticsManager.logEvent("ga", "start");
		AnalyticsManager.dispose("ga");
		AnalyticsManager.logEvent("ga", "again");
		assertEquals(List.of("{action=start, category=start, tracker=UA-1, type=event}"), hits());
	}

	@Test
	public void eachLogEventFormSendsOneEventHit() {
		init();
		AnalyticsManager.logEvent("ga", "a");
		AnalyticsManager.logEventWithValue("ga", "b", 5);
		AnalyticsManager.logEventWithParameters("ga", "c", "d", "e");
		AnalyticsManager.logEventWithParametersAndValue("ga", "f", "g", "h", 7);
		// logEventWithParameters("c", "d", "e") maps to category c, action d and label e. The
		// forms ending in a number add it as value.
		assertEquals(List.of("{action=a, category=a, tracker=UA-1, type=event}",
				"{action=b, category=b, tracker=UA-1, type=event, value=5}",
				"{action=d, category=c, label=e, tracker=UA-1, type=event}",
				"{action=g, category=f, label=h, tracker=UA-1, type=event, value=7}"), hits());
	}

	@Test
	public void endTimedEventSendsOneTimingHitWithTheElapsedTimeAndNothingForAnEventNotStarted() throws Exception {
		init();
		AnalyticsManager.logTimedEvent("ga", "load");
		AnalyticsManager.logTimedEventWithParameters("ga", "level", "play", "one");
		// The 300 ms sleep makes both timings at least 300, and each must also stay below 60000.
		// Each value is then replaced with "ms" so that the list comparison ignores the exact
		// time. The second end for "level" and the end for "never" add nothing.
		Thread.sleep(300);
		AnalyticsManager.endTimedEvent("ga", "level");
		AnalyticsManager.endTimedEvent("ga", "level");
		AnalyticsManager.endTimedEvent("ga", "load");
		AnalyticsManager.endTimedEvent("ga", "never");
		List<String> hits = new ArrayList<String>();
		for (String hit : hits()) {
			Matcher m = Pattern.compile("value=(\\d+)").matcher(hit);
			assertTrue(m.find() && Long.parseLong(m.group(1)) >= 300 && Long.parseLong(m.group(1)) < 60000);
			hits.add(m.replaceFirst("value=ms"));
		}
		// Hits come in the order the events were ended, so "level" comes before "load". The plain
		// form uses the name as both category and variable.
		assertEquals(List.of("{category=level, label=one, tracker=UA-1, type=timing, value=ms, variable=play}",
				"{category=load, tracker=UA-1, type=timing, value=ms, variable=load}"), hits);
	}

	@Test
	public void enterViewSendsAnAppViewHitWithTheScreenNameForThatHitOnly() {
		init();
		// The screen name appears only on the appview hit; the event hit that follows has no
		// screen key.
		AnalyticsManager.enterView("ga", "menu");
		AnalyticsManager.logEvent("ga", "x");
		assertEquals(List.of("{screen=menu, tracker=UA-1, type=appview}",
				"{action=x, category=x, tracker=UA-1, type=event}"), hits());
	}

	@Test
	public void trackEcommercEventSendsATransactionAndAnItemHit() {
		init();
		// Revenue is price times quantity: 1.5 * 3 = 4.5. Shipping and tax go out as 0.0.
		AnalyticsManager.trackEcommercEvent("ga", "order1", "store", 1.5, "sku1", "Coins", "EUR", 3);
		assertEquals(List.of("{affiliation=store, currency=EUR, revenue=4.5, shipping=0.0, tax=0.0, tracker=UA-1, transaction=order1, type=transaction}",
				"{currency=EUR, name=Coins, price=1.5, quantity=3, sku=sku1, tracker=UA-1, transaction=order1, type=item}"), hits());
	}

	@Test
	public void initWithoutApplicationIdentifierThrows() {
		// The exception message must name the missing key.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> AnalyticsManager.init("ga", GOOGLE, new HashMap<String, String>()));
		assertTrue(e.getMessage().contains("google.application.identifier"));
	}

	@Test
	public void unknownBackendClassOrIdentifierSendsNothing() {
		// A class that cannot be found and a class that is not a backend both make init return
		// false. Even with "ga" initialised, calls on "other" add no hit.
		assertFalse(AnalyticsManager.init("other", "com.example.Missing", new HashMap<String, String>()));
		assertFalse(AnalyticsManager.init("other", "java.lang.Object", new HashMap<String, String>()));
		init();
		AnalyticsManager.logEvent("other", "a");
		AnalyticsManager.enterView("other", "b");
		AnalyticsManager.dispose("other");
		assertEquals(List.of(), hits());
	}
}
