/*
 * Robolectric tests that drive SocialGamingManager with the BACKEND class inside an Application
 * activity and check the callbacks it sends back. Every callback reaches one shared Receiver. It
 * turns each callback id into the name of a CallbackMethods constant and records it with its first
 * argument, so assertions compare plain strings such as "LOGIN [id]". Work the manager posts to
 * the main thread appears only after take() idles the looper, so tests call operations, then
 * take() the batch. Games screens are answered through Robolectric's started-for-result intents.
 * @After disposes both module ids the tests use, whichever was initialised.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialGamingManagerTest {

	/**
	 * Backend class name that init loads for a module.
	 */
	static final String BACKEND = "com.hg.android.cocos2dx.hgutil.SocialGamingBackendGooglePlay";

	/** Keeps each message as "NAME [arguments]" (the callback's name without its prefix), and its data. */
	static class Receiver implements INativeMessageReceiver {
		final List<String> messages = new ArrayList<String>();
		final List<byte[]> data = new ArrayList<byte[]>();
		/**
		 * Index of the first message take() has not yet returned; launch resets it together with
		 * the lists.
		 */
		int taken;

		public void onNativeMessageReceived(int id, String name, Object arg1, Object arg2) {
			try {
				// The enum is nested and reached by reflection, with the callback id used as its
				// ordinal. substring(17) drops a fixed 17-character prefix from the constant name.
				Object[] names = Class.forName(SocialGamingManager.class.getName() + "$CallbackMethods").getEnumConstants();
				messages.add(names[id].toString().substring(17) + " " + arg1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Only the first byte array is kept, and null is stored too, so data stays
			// index-aligned with messages.
			data.add(arg2 == null ? null : ((List<byte[]>) arg2).get(0));
		}

		/** Runs the queued main-thread work and returns the messages that came since the last call. */
		List<String> take() {
			ShadowLooper.idleMainLooper();
			// Copied so messages arriving later do not change the returned batch.
			List<String> next = new ArrayList<String>(messages.subList(taken, messages.size()));
			taken = messages.size();
			return next;
		}
	}

	/** configure registers only the first receiver that it is given: all tests share this one. */
	static final Receiver receiver = new Receiver();

	private Application app;
	private String player;

	@Before
	public void launch() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		// Calls after the first do not register again, so the shared receiver's recorded state is
		// cleared by hand.
		SocialGamingManager.configure("SocialGaming", receiver);
		receiver.messages.clear();
		receiver.data.clear();
		receiver.taken = 0;
	}

	@After
	public void dispose() {
		SocialGamingManager.dispose("gp");
		SocialGamingManager.dispose("other");
		ShadowLooper.idleMainLooper();
	}

	private void init(String id) {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("googleplay.map.achievement.first_goal", "achievement_first_goal");
		// a key may carry other text before the prefix
		settings.put("gp.googleplay.map.achievement.ten_goals", "achievement_ten_goals");
		settings.put("gp.googleplay.map.leaderboard.highscore", "leaderboard_highscore");
		// The settings map short names such as first_goal to backend ids; init must accept them
		// and return true.
		assertTrue(SocialGamingManager.init(id, BACKEND, settings));
	}

	private void signIn() {
		init("gp");
		login();
	}

	private void login() {
		SocialGamingManager.login("gp");
		List<String> messages = receiver.take();
		// "LOGIN [" is 7 characters, so substring(7, length-1) yields the bare player id. For
		// example, "LOGIN [p1]" gives "p1".
		player = messages.get(1).substring(7, messages.get(1).length() - 1);
		assertEquals(List.of("CREATE_PLAYER [" + player + ", robolectric, ]", "LOGIN [" + player + "]"), messages);
	}

	/** Answers the games screen that was opened last; returns it. */
	private Intent answer(int resultCode, Intent data) {
		// Takes the newest screen started for a result and feeds it the given result, as if the
		// user closed it.
		Intent screen = shadowOf(app).getNextStartedActivityForResult().intent;
		shadowOf(app).receiveResult(screen, resultCode, data);
		return screen;
	}

	@Test
	public void loginCreatesThePlayerAndLogsInAndLogoutLogsOut() {
		signIn();
		SocialGamingManager.logout("gp");
		assertEquals(List.of("LOGOUT null"), receiver.take());
	}

	@Test
	public void signInFailsWhenTheManifestRequestsNoGamesClient() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("com.google.android.gms.games.APP_ID");
		init("gp");
		SocialGamingManager.login("gp");
		assertEquals(List.of("LOGIN_FAILED null"), receiver.take());
	}

	@Test
	public void achievementsAreSubmittedUnderTheirMappedIdsAndReadBack() {
		init("gp");
		// Before login an unlock fails at once; after login the same call succeeds.
		SocialGamingManager.unlockAchievement("gp", "first_goal", true);
		assertEquals(List.of("FAILED_TO_SUBMIT_ACHIEVEMENT [first_goal]"), receiver.take());
		login();
		SocialGamingManager.unlockAchievement("gp", "first_goal", true);
		SocialGamingManager.setAchievementProgress("gp", "ten_goals", 4, 10, true);
		SocialGamingManager.requestAchievements("gp");
		// Progress 4 of 10 only reports a submit. The received list gives first_goal fields 1, 1
		// and ten_goals fields 4, 0.
		assertEquals(List.of("ACHIEVEMENT_SUBMITTED [first_goal]", "ACHIEVEMENT_UNLOCKED [first_goal]",
				"ACHIEVEMENT_SUBMITTED [ten_goals]", "ACHIEVEMENTS_RECEIVED [first_goal, 1, 1, ten_goals, 4, 0]"), receiver.take());

		SocialGamingManager.showAchievements("gp");
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", answer(Activity.RESULT_CANCELED, null).getAction());
		assertEquals(List.of("SOCIAL_GAMING_UI_CLOSED null"), receiver.take());
	}

	@Test
	public void scoresAreSubmittedAndReadBack() {
		init("gp");
		SocialGamingManager.sendScore("gp", "highscore", 900);
		assertEquals(List.of("FAILED_TO_SUBMIT_SCORE [highscore, 900]"), receiver.take());
		login();
		SocialGamingManager.sendScore("gp", "highscore", 1200);
		// A lower score still reports as submitted, but reading back shows only the best, 1200.
		SocialGamingManager.sendScore("gp", "highscore", 700);
		SocialGamingManager.requestScores("gp", "highscore", 0, 4, true);
		// A name with no mapping fails with FAILED_TO_RECEIVE_SCORES rather than opening anything.
		SocialGamingManager.requestScores("gp", "unknown", 0, 4, true);
		assertEquals(List.of("SCORE_SUBMITTED [highscore, 1200]", "SCORE_SUBMITTED [highscore, 700]",
				"CREATE_PLAYER [" + player + ", robolectric, ]", "SCORES_RECEIVED [highscore, " + player + ", 1200]",
				"FAILED_TO_RECEIVE_SCORES [unknown]"), receiver.take());

		SocialGamingManager.showLeaderboard("gp", "highscore", 0, 4);
		// A mapped name passes its backend id as the "leaderboard" extra; an empty name opens the
		// SHOW_LEADERBOARDS screen.
		assertEquals("leaderboard_highscore", answer(Activity.RESULT_CANCELED, null).getStringExtra("leaderboard"));
		SocialGamingManager.showLeaderboard("gp", "", 0, 4);
		// the player signs out on the screen
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", answer(GameHelper.RESULT_RECONNECT_REQUIRED, null).getAction());
		assertEquals(List.of("SOCIAL_GAMING_UI_CLOSED null", "SOCIAL_GAMING_UI_CLOSED null", "LOGOUT null"), receiver.take());
	}

	@Test
	public void requestsAreSentReceivedAcceptedAndDismissed() {
		signIn();
		SocialGamingManager.sendRequest("gp", 1, new byte[] { 1, 2 }, null, "A ball for you");
		List<String> messages = receiver.take();
		// "CREATE_NATIVE_REQUEST [" is 23 characters, so the request id runs from there to the
		// first comma.
		String request = messages.get(2).substring(23, messages.get(2).indexOf(','));
		// The request goes to the signed-in player, so a player is created for sender and
		// recipient, and the request is received at once.
		assertEquals(List.of("CREATE_PLAYER [" + player + ", robolectric, ]", "CREATE_PLAYER [" + player + ", robolectric, ]",
				"CREATE_NATIVE_REQUEST [" + request + ", " + player + ", " + player + ", 1, 0]", "REQUEST_RECEIVED [" + request + "]"), messages);
		// RESULT_OK on the send screen gives UI_CLOSED followed by REQUEST_SENT.
		assertEquals("com.google.android.gms.games.SEND_REQUEST", answer(Activity.RESULT_OK, null).getAction());
		assertEquals(List.of("SOCIAL_GAMING_UI_CLOSED null", "REQUEST_SENT null"), receiver.take());

		SocialGamingManager.getRequests("gp", true);
		messages = receiver.take();
		// indexOf finds the first CREATE_NATIVE_REQUEST for this id, from sending, and its payload
		// must be the bytes sent.
		int created = receiver.messages.indexOf("CREATE_NATIVE_REQUEST [" + request + ", " + player + ", " + player + ", 1, 0]");
		assertArrayEquals(new byte[] { 1, 2 }, receiver.data.get(created));
		assertTrue(messages.get(messages.size() - 1).startsWith("RECEIVED_REQUESTS [") && messages.get(messages.size() - 1).contains(request));

		// the player picks the request in the inbox
		SocialGamingManager.showRequests("gp");
		Intent inbox = shadowOf(app).getNextStartedActivityForResult().intent;
		assertTrue(List.of(inbox.getStringArrayExtra("requests")).contains(request));
		// The returned "requests" extra carries the picked ids. The last message reports them as
		// REQUESTS_SELECTED with a leading 0.
		shadowOf(app).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra("requests", new String[] { request }));
		messages = receiver.take();
		assertEquals(List.of("SOCIAL_GAMING_UI_CLOSED null", "REQUESTS_SELECTED [0, " + request + "]"),
				List.of(messages.get(0), messages.get(messages.size() - 1)));

		SocialGamingManager.acceptRequest("gp", request);
		SocialGamingManager.dismissRequest("gp", request);
		SocialGamingManager.acceptRequest("gp", " ");
		// The expected order differs from the call order: the blank id's failure comes first.
		// Dismissing a request that was already accepted fails.
		assertEquals(List.of("FAILED_TO_ACCEPT_REQUEST [ ]", "REQUEST_ACCEPTED [" + request + "]",
				"FAILED_TO_DISMISS_REQUEST [" + request + "]"), receiver.take());
	}

	@Test
	public void sendingFailsWhenCancelledOrTooLarge() {
		signIn();
		// A 2048-byte payload is refused with code 0 before any screen opens; cancelling the
		// screen later fails with code 1.
		SocialGamingManager.sendRequest("gp", 2, new byte[2048], null, "Too large");
		assertEquals(List.of("FAILED_TO_SEND_REQUEST [0]"), receiver.take());
		SocialGamingManager.sendRequest("gp", 2, null, null, "Send me a ball");
		// Discards the messages from opening the send screen so only its outcome is checked.
		receiver.take();
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(List.of("SOCIAL_GAMING_UI_CLOSED null", "FAILED_TO_SEND_REQUEST [1]"), receiver.take());
	}

	@Test
	public void questsAreLoadedAcceptedCompletedByEventsAndClaimed() {
		signIn();
		SocialGamingManager.loadQuests("gp");
		List<String> messages = receiver.take();
		assertEquals(2, messages.size());
		// The two fields matched by \d+ vary between runs, so they are matched by pattern instead
		// of exact value.
		assertTrue(messages.get(0), messages.get(0).matches("QUEST_RECEIVED \\[quest_hat_trick, Hat-trick, Score 3 goals., quest_hat_trick.1, 0, 3, null, null, \\d+, \\d+, 2\\]"));
		assertEquals("QUESTS_LOADED null", messages.get(1));

		SocialGamingManager.claimQuest("gp", "quest_hat_trick", "quest_hat_trick.1");
		SocialGamingManager.acceptQuest("gp", "quest_hat_trick");
		SocialGamingManager.acceptQuest("gp", "quest_hat_trick");
		SocialGamingManager.sendQuestEvent("gp", "event_goal", 2);
		SocialGamingManager.sendQuestEvent("gp", "event_goal", 2);
		messages = receiver.take();
		// Six messages in all. The early claim fails. The first accept gives an update ending in 3
		// and QUEST_ACCEPTED, and the second accept fails. The events give an update at 3 of 3
		// ending in 4, then QUEST_COMPLETED.
		assertEquals("FAILED_TO_CLAIM_QUEST [quest_hat_trick, quest_hat_trick.1]", messages.get(0));
		assertTrue(messages.get(1).endsWith(", 3]"));
		assertEquals("QUEST_ACCEPTED [quest_hat_trick]", messages.get(2));
		assertEquals("FAILED_TO_ACCEPT_QUEST [quest_hat_trick]", messages.get(3));
		assertTrue(messages.get(4).contains("quest_hat_trick.1, 3, 3,") && messages.get(4).endsWith(", 4]"));
		assertEquals("QUEST_COMPLETED [quest_hat_trick, quest_hat_trick.1]", messages.get(5));
		assertEquals(6, messages.size());

		SocialGamingManager.claimQuest("gp", "quest_hat_trick", "quest_hat_trick.1");
		messages = receiver.take();
		// Claiming after completion gives an update ending in 5 and then QUEST_CLAIMED.
		assertTrue(messages.get(0).endsWith(", 5]"));
		assertEquals("QUEST_CLAIMED [quest_hat_trick]", messages.get(1));

		SocialGamingManager.showQuests("gp", "quest_hat_trick");
		Intent screen = shadowOf(app).getNextStartedActivityForResult().intent;
		// Returns the quest parcelable the screen was opened with, as a user picking it would.
		shadowOf(app).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("quest", (android.os.Parcelable) screen.getParcelableExtra("quest")));
		assertEquals("SOCIAL_GAMING_UI_CLOSED null", receiver.take().get(0));
	}

	@Test
	public void loadsAnsweredAfterSignOutFail() {
		signIn();
		SocialGamingManager.getRequests("gp", true);
		SocialGamingManager.loadQuests("gp");
		SocialGamingManager.requestScores("gp", "highscore", 1, 0, false);
		SocialGamingManager.setAchievementProgress("gp", "ten_goals", 4, 10, true);
		SocialGamingManager.requestAchievements("gp");
		SocialGamingManager.acceptRequest("gp", "r1");
		SocialGamingManager.dismissRequest("gp", "r1");
		SocialGamingManager.logout("gp");
		// Every operation queued before logout runs only after it, so each reports its failure in
		// call order, and LOGOUT comes last.
		assertEquals(List.of("FAILED_TO_RECEIVE_REQUESTS null", "FAILED_TO_LOAD_QUESTS null", "FAILED_TO_RECEIVE_SCORES [highscore]",
				"FAILED_TO_SUBMIT_ACHIEVEMENT [ten_goals]", "FAILED_TO_RECEIVE_ACHIEVEMENTS null", "FAILED_TO_ACCEPT_REQUEST [r1]",
				"FAILED_TO_DISMISS_REQUEST [r1]", "LOGOUT null"), receiver.take());
	}

	@Test
	public void requestImageSendsTheImageOrNoneWhenItCannotBeLoaded() throws Exception {
		init("gp");
		// A real 4x4 PNG is written so one load succeeds, while the ".missing" path cannot be
		// loaded.
		File png = File.createTempFile("avatar", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SocialGamingManager.requestImage("gp", "avatar", 0, png.toURI().toString());
		SocialGamingManager.requestImage("gp", "banner", 2, new File(png.getPath() + ".missing").toURI().toString());
		List<String> messages = new ArrayList<String>();
		// Images load off the main thread, so this polls up to 500 times every 10 ms, about five
		// seconds, for both answers.
		for (int i = 0; i < 500 && messages.size() < 2; i++) {
			Thread.sleep(10);
			messages.addAll(receiver.take());
		}
		// Both loads report IMAGE_LOADED: the readable file carries data, the missing one carries
		// null.
		assertNotNull(receiver.data.get(receiver.messages.indexOf("IMAGE_LOADED [avatar, 0]")));
		assertNull(receiver.data.get(receiver.messages.indexOf("IMAGE_LOADED [banner, 2]")));
		png.delete();
	}

	@Test
	public void disposeDetachesTheModuleAndTheLastOneStopsTheHelper() {
		init("other");
		init("gp");
		SocialGamingManager.login("gp");
		// With two modules attached, one login yields four messages.
		assertEquals(4, receiver.take().size());
		SocialGamingManager.dispose("gp");
		SocialGamingManager.login("gp");
		// A disposed id no longer reacts. The shared wrapper instance stays while "other" is
		// attached, and is cleared once the last module is disposed.
		assertEquals(List.of(), receiver.take());
		assertNotNull(GooglePlayServicesWrapper.instance);
		SocialGamingManager.logout("other");
		assertEquals(List.of("LOGOUT null"), receiver.take());
		SocialGamingManager.dispose("other");
		receiver.take();
		assertNull(GooglePlayServicesWrapper.instance);
	}
}
