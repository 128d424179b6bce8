/*
 * Drives DialogManager with the DialogBackendRateme and DialogBackendInfoDialog backends. Each
 * test opens a dialog through requestDialog, presses its buttons, and checks both the button index
 * reported to Unity as "Dialogs.OnButton(id#index)" and any activity that was started. After each
 * request the main looper is idled, and the newest dialog is then read from ShadowDialog. After
 * each test every registered backend is disposed and the static backends map is cleared.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.UnityHost.settings;
import static com.hg.android.cocos2dx.hgutil.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

	private static final String RATEME = "com.hg.android.cocos2dx.hgutil.DialogBackendRateme";
	private static final String INFO = "com.hg.android.cocos2dx.hgutil.DialogBackendInfoDialog";

	private Application app;

	@Before
	public void launch() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		DialogManager.configure("Dialogs", "OnButton");
	}

	@After
	public void disposeAll() {
		// backends is static and outlives the activity, so it is emptied here as well as disposed.
		for (String id : DialogManager.backends.keySet())
			DialogManager.dispose(id);
		DialogManager.backends.clear();
	}

	private static AlertDialog request(String id) {
		// Keeping the previous latest dialog makes the helper fail when nothing new is shown,
		// instead of returning an old dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		DialogManager.requestDialog(0, id);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != before && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void ratemeRateOpensTheMarketPageAndLaterOrCancelAnswerOne() {
		assertTrue(DialogManager.init("rate", RATEME, settings("rateme.title", "Like it?", "rateme.message", "Rate us",
				"rateme.rate.button", "Rate", "rateme.later.button", "Later")));
		AlertDialog dialog = request("rate");
		assertEquals("Rate", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Like it?", shadowOf(dialog).getTitle().toString());
		assertEquals("Rate us", shadowOf(dialog).getMessage().toString());
		// Rate reports index 0 and opens the market details page for the app.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.hg.spsfootballfree"), intent.getData());

		// Later and cancel both report 1 and start no activity.
		click(request("rate"), DialogInterface.BUTTON_NEGATIVE);
		request("rate").cancel();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(List.of("Dialogs.OnButton(rate#0)", "Dialogs.OnButton(rate#1)", "Dialogs.OnButton(rate#1)"), messages());

		// no store app on the device: the press is still reported, and nothing opens
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Here startActivity finds no activity, yet the press still arrives as the fourth message.
		click(request("rate"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Dialogs.OnButton(rate#0)", messages().get(3));
	}

	@Test
	public void infoDialogBackAndCancelAnswerOneAndPolicyOpensTheUrl() {
		assertTrue(DialogManager.init("info", INFO, settings("info.title", "About", "info.message", "Text",
				"info.back.button", "Back", "info.policy.button", "Policy", "info.policy.url", "http://localhost/policy")));
		AlertDialog dialog = request("info");
		assertEquals("Back", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Policy", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// In the info dialog the positive Back button reports 1, the reverse of rateme, where
		// positive reports 0. Cancel also reports 1, and neither opens anything.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		request("info").cancel();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Policy is the negative button; it reports 0 and opens the configured URL.
		click(request("info"), DialogInterface.BUTTON_NEGATIVE);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/policy"), intent.getData());
		assertEquals(List.of("Dialogs.OnButton(info#1)", "Dialogs.OnButton(info#1)", "Dialogs.OnButton(info#0)"), messages());

		// no browser on the device: the press is still reported, and nothing opens
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(request("info"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Dialogs.OnButton(info#0)", messages().get(3));
	}

	@Test
	public void unknownIdDoesNothingAndANonBackendClassFailsInit() {
		Dialog before = ShadowDialog.getLatestDialog();
		DialogManager.requestDialog(0, "never");
		ShadowLooper.idleMainLooper();
		assertSame(before, ShadowDialog.getLatestDialog());
		// Classes that are not backends, and a class that cannot be found, make init return false
		// and leave no entry under the id.
		assertFalse(DialogManager.init("bad", "java.lang.String", settings()));
		assertFalse(DialogManager.init("bad", "java.lang.Integer", settings()));
		assertFalse(DialogManager.init("bad", "com.example.Missing", settings()));
		assertFalse(DialogManager.backends.containsKey("bad"));
		assertTrue(messages().isEmpty());
	}

	@Test
	public void policyInWebViewAndSettingsFromAGameThreadReachTheDialog() throws Exception {
		// init and requestDialog run on a thread other than the main one. After join, idling the
		// main looper lets the dialog appear. rateme.url replaces the market link.
		Thread game = new Thread(new Runnable() {
			public void run() {
				DialogManager.init("info", INFO, settings("info.back.button", "Close", "info.policy.button", "Policy",
						"info.policy.url", "http://localhost/policy", "info.use.webview", "true"));
				DialogManager.init("rate", RATEME, settings("rateme.rate.button", "Go", "rateme.url", "http://localhost/rate"));
				DialogManager.requestDialog(0, "rate");
			}
		});
		game.start();
		game.join();
		ShadowLooper.idleMainLooper();
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Go", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("http://localhost/rate"), shadowOf(app).getNextStartedActivity().getData());

		// With info.use.webview, Policy starts no activity. It shows a second dialog instead,
		// titled with the policy button text, whose WebView loads the URL; its negative button
		// carries the back button text.
		click(request("info"), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog web = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(web.isShowing());
		assertEquals("Policy", shadowOf(web).getTitle().toString());
		assertEquals("Close", web.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("http://localhost/policy", shadowOf((WebView) shadowOf(web).getView()).getLastLoadedUrl());
		assertEquals(List.of("Dialogs.OnButton(rate#0)", "Dialogs.OnButton(info#0)"), messages());
	}
}
