/*
 * Checks Utility's static helpers against an Application activity that Robolectric builds before
 * each test: property readers with fallbacks, the stored install id, the rate and share intents,
 * the web view dialog and main-thread detection. No test passes an activity to Utility, yet the
 * intents it starts appear on the launched activity's shadow, so launch must run first. Each test
 * reads the effects from Robolectric's shadows: the queue of started intents, the latest dialog,
 * the main looper and the shared preferences.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private Application app;

	@Before
	public void launch() {
		// setup() drives the activity through create, start and resume; keeping it lets tests read
		// its started intents and preferences.
		app = Robolectric.buildActivity(Application.class).setup().get();
	}

	@Test
	public void propertyReadersFallBackOnMissingOrUnparsableValues() {
		// A HashMap accepts null values, so "nullValue" is present but null, unlike "missing",
		// which is absent.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("int", "12");
		data.put("badInt", "12.5");
		data.put("float", "1.5");
		data.put("badFloat", "abc");
		data.put("yes", "TRUE");
		data.put("other", "yes");
		data.put("nullValue", null);

		// A key mapped to null gives the fallback, just as an absent key does.
		assertEquals("fallback", Utility.getStringProperty("nullValue", data, "fallback"));
		assertEquals("12", Utility.getStringProperty("int", data, "fallback"));
		assertEquals(12, Utility.getIntegerProperty("int", data, 7));
		// "12.5" is not an integer, so the fallback 7 comes back, not a truncated 12.
		assertEquals(7, Utility.getIntegerProperty("badInt", data, 7));
		assertEquals(7, Utility.getIntegerProperty("missing", data, 7));
		assertEquals(1.5f, Utility.getFloatProperty("float", data, 2f), 0f);
		assertEquals(2f, Utility.getFloatProperty("badFloat", data, 2f), 0f);
		// "TRUE" counts as true, so case does not matter.
		assertTrue(Utility.getBooleanProperty("yes", data, false));
		// "yes" reads as false even with a fallback of true: only a missing key gives the
		// fallback, as the next line checks.
		assertFalse(Utility.getBooleanProperty("other", data, true));
		assertTrue(Utility.getBooleanProperty("missing", data, true));
	}

	@Test
	public void uuidIsStableWithinOneInstallation() {
		String id = Utility.getUuid();
		// 36 is the length of a UUID in its usual text form, 32 hex digits plus four hyphens.
		assertEquals(36, id.length());
		assertEquals(id, Utility.getUuid());
		// The id sits under "UniqueIdent" in the "options" preferences, which is why a second call
		// returns the same value.
		assertEquals(id, app.getSharedPreferences("options", Application.MODE_PRIVATE).getString("UniqueIdent", null));
	}

	@Test
	public void openRateMeStartsTheMarketPageOfThePackage() {
		Utility.openRateMe();
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// only newer ones.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.hg.spsfootballfree"), intent.getData());
		// no store app on the device: nothing opens, and the game goes on
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checking on, Robolectric's startActivity throws ActivityNotFoundException for an
		// intent nothing resolves; the test passes only if this call absorbs it.
		Utility.openRateMe();
	}

	@Test
	public void openWebViewForUrlShowsADialogWithAWebViewAndACloseButton() {
		Utility.openWebViewForUrl("Title", "http://localhost/page", "Close");
		// Runs the main-thread work the call queued, so the dialog is built and showing before
		// getLatestDialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's own view is the WebView, and its shadow records the loaded URL without
		// fetching anything.
		WebView web = (WebView) shadowOf(dialog).getView();
		assertEquals("http://localhost/page", shadowOf(web).getLastLoadedUrl());
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal that the click queued run before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void shareOpensAChooserForTextOrImageAndNothingWithoutContent() {
		Utility.share(null, null, null);
		// With no subject, text or image, no activity starts at all, so the queue gives null.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		Utility.share("Subject", "Body", null);
		// The started intent is a chooser; the actual send intent travels inside it under
		// EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

		Utility.share(null, null, "/sdcard/shot.png");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void threadInfoTellsTheMainThreadFromOthers() throws Exception {
		// Robolectric runs the test body on its main thread, which therefore reports as "UI
		// Thread".
		assertTrue(Utility.isRunningOnMainThread());
		assertEquals("UI Thread", Utility.getThreadInfo());
		// The worker stores its results in an array for the test thread to assert, since an
		// assertion failing on the worker would not fail the test.
		final String[] seen = new String[2];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				seen[0] = String.valueOf(Utility.isRunningOnMainThread());
				seen[1] = Utility.getThreadInfo();
			}
		}, "worker");
		worker.start();
		// join waits for the worker to end and makes its writes to seen visible here.
		worker.join();
		assertEquals("false", seen[0]);
		// Off the main thread the info is the thread's name, a slash and its id, e.g. "worker/"
		// then worker.getId().
		assertEquals("worker/" + worker.getId(), seen[1]);
	}
}
