/*
 * Robolectric tests that drive the MoreGames overlay inside a real Application activity. Each test
 * starts from a freshly set-up activity and an init under ID. The @After step closes any open
 * overlay, drains the main looper and disposes the module. Tests seed the cache directory by
 * writing index.html, and sometimes md5, straight to disk, then call displayMoreGames and idle the
 * main looper so the posted work runs before assertions. A close is observed through
 * UnityHost.messages, which should then hold exactly the CLOSED string. The cache updater is
 * exercised against PublisherServer and against an in-process HttpServer that serves a zip and its
 * hash.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;
import com.sun.net.httpserver.HttpServer;

import example.PublisherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

	/**
	 * Module id handed to init, display, close and dispose; it is also embedded in CLOSED, so
	 * changing it changes the expected callback text.
	 */
	private static final String ID = "more";
	/**
	 * The single message the tests expect after every close, and also straight away when display
	 * finds no cached catalog.
	 */
	private static final String CLOSED = "hgutil::MoreGamesManager.fireOnPlayButtonClicked(" + ID + ")";

	private ActivityController<Application> controller;
	private Application app;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so its layout exists before
		// the module is initialised against it.
		controller = Robolectric.buildActivity(Application.class).setup();
		app = controller.get();
		MoreGames.init(ID, "com.hg.android.cocos2dx.hgutil.MoreGames", new HashMap<String, String>());
	}

	@After
	public void dispose() {
		// Close only while an overlay is attached, then idle the looper so the posted removal runs
		// before dispose releases the module.
		if (MoreGames.moreGamesLayout != null)
			MoreGames.close(ID);
		ShadowLooper.idleMainLooper();
		MoreGames.dispose(ID);
	}

	private static void write(File file, String text) throws IOException {
		// The cache directory may not exist yet on a fresh run, so parent folders are created
		// before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Puts an index.html into the cache as the updater would have. */
	private static void cacheIndex() throws IOException {
		write(new File(MoreGames.getMoreGamesCacheDir(), "index.html"), "<html></html>");
	}

	private void display() {
		MoreGames.displayMoreGames(ID);
		// Display is completed by main-thread work, so every caller sees the overlay only after
		// this idle.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void initFollowsTheLifecycleUntilDispose() throws IOException {
		cacheIndex();
		display();
		View other = new View(app);
		other.setFocusableInTouchMode(true);
		app.getLayout().addView(other, 10, 10);
		ShadowLooper.idleMainLooper();
		// The extra view must really take focus, otherwise the later check that resume moves focus
		// back would prove nothing.
		assertTrue(other.requestFocus());
		controller.pause().resume();
		assertTrue("resume gives the play button its focus back", MoreGames.playButton.isFocused());

		// After dispose, pause and resume must leave focus where it is, so the lifecycle hook is
		// expected to stop acting on the play button.
		MoreGames.dispose(ID);
		assertTrue(other.requestFocus());
		controller.pause().resume();
		assertFalse(MoreGames.playButton.isFocused());
	}

	@Test
	public void displayWithoutCacheAnswersAtOnceAndTheUpdaterFetchesTheCatalog() throws Exception {
		PublisherServer.start();
		int views = app.getLayout().getChildCount();
		display();
		// With no cache, display must report CLOSED at once and add no view to the layout.
		assertEquals(List.of(CLOSED), messages());
		assertEquals(views, app.getLayout().getChildCount());
		// the updater thread stores the catalog's hash last
		for (int i = 0; i < 100 && MoreGames.getCachedHash().isEmpty(); i++)
			Thread.sleep(100);
		// An MD5 digest in hex is 32 characters, so this length shows a full hash was stored.
		assertEquals(32, MoreGames.getCachedHash().length());
		assertEquals(new String(Files.readAllBytes(new File("stubs/example/catalog/index.html").toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(new File(MoreGames.getMoreGamesCacheDir(), "index.html").toPath()), StandardCharsets.UTF_8));
		// The second display now finds the downloaded catalog and must attach the overlay to the
		// activity's layout.
		display();
		assertSame(app.getLayout(), MoreGames.moreGamesLayout.getParent());
	}

	@Test
	public void cachedOverlayClosesByPlayButtonBackKeyOrClose() throws IOException {
		cacheIndex();
		RelativeLayout layout = app.getLayout();
		// Pass 0 closes with the play button, pass 1 with a back-key press, pass 2 with close(ID).
		// Every pass must end in the same state.
		for (int way = 0; way < 3; way++) {
			display();
			View overlay = MoreGames.moreGamesLayout;
			WebView web = MoreGames.webView;
			assertSame(layout, overlay.getParent());
			assertSame(overlay, MoreGames.playButton.getParent());
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
			// The base URL is the cache directory with a trailing slash, so relative links in the
			// loaded page resolve inside the cache.
			assertEquals("file://" + MoreGames.getMoreGamesCacheDir() + "/", page.baseUrl);
			assertTrue(page.data.contains("URL=index.html?source=com.hg.spsfootballfree"));
			assertTrue(messages().isEmpty());

			if (way == 0)
				MoreGames.playButton.performClick();
			else if (way == 1) {
				// Both the down and up events are sent, as a real key press would be. The activity
				// must not finish, which shows the overlay took the back key.
				app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				assertFalse("the overlay consumed back", app.isFinishing());
			} else
				MoreGames.close(ID);
			ShadowLooper.idleMainLooper();

			// After each close the overlay is detached, its WebView destroyed, the static layout
			// field cleared, and exactly one CLOSED message recorded.
			assertNull(overlay.getParent());
			assertTrue(shadowOf(web).wasDestroyCalled());
			assertNull(MoreGames.moreGamesLayout);
			assertEquals(List.of(CLOSED), messages());
			// Cleared so the next pass can again assert that messages() starts empty.
			ShadowLog.clear();
		}
	}

	@Test
	public void cachedHashIsTheTrimmedLowercaseMd5OrEmpty() throws IOException {
		// The hash is empty both with no cache and with index.html but no md5 file. The stored "
		// 0A1B2C\n" then reads back trimmed and lowercased as "0a1b2c".
		assertEquals("", MoreGames.getCachedHash());
		cacheIndex();
		assertEquals("no md5 file", "", MoreGames.getCachedHash());
		write(new File(MoreGames.getMoreGamesCacheDir(), "md5"), " 0A1B2C\n");
		assertEquals("0a1b2c", MoreGames.getCachedHash());
	}

	@Test
	public void playButtonKeepsItsPictureAspectAcrossTheScreen() throws IOException {
		cacheIndex();
		display();
		View content = app.findViewById(android.R.id.content);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) MoreGames.playButton.getLayoutParams();
		// Portrait case: the button spans the content width, with height width/4. For example, 480
		// wide gives 120 high.
		assertTrue(content.getWidth() > 0 && content.getWidth() < content.getHeight());
		assertEquals(content.getWidth(), params.width);
		assertEquals(content.getWidth() / 4, params.height);
		MoreGames.close(ID);
		ShadowLooper.idleMainLooper();

		// New qualifiers affect only activities built afterwards, so the overlay is closed first
		// and a fresh landscape activity is built.
		RuntimeEnvironment.setQualifiers("land");
		app = Robolectric.buildActivity(Application.class).setup().get();
		display();
		content = app.findViewById(android.R.id.content);
		params = (RelativeLayout.LayoutParams) MoreGames.playButton.getLayoutParams();
		assertTrue(content.getWidth() > content.getHeight());
		// Landscape case: the button takes the full content height and half that as width,
		// rounded, and is pinned to the right edge. For example, 480 high gives 240 wide.
		assertEquals(content.getHeight(), params.height);
		assertEquals(Math.round(content.getHeight() / 2f), params.width);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}

	@Test
	public void catalogLinksLeaveTheAppAndMarketFallsBackToTheWeb() throws IOException {
		cacheIndex();
		display();
		WebViewClient client = shadowOf(MoreGames.webView).getWebViewClient();
		// A file URL stays in the WebView (false) and starts nothing. An https URL is handed to an
		// outside ACTION_VIEW activity started with FLAG_ACTIVITY_NEW_TASK.
		assertFalse(client.shouldOverrideUrlLoading(MoreGames.webView, "file:///cache/index.html"));
		assertNull(shadowOf(app).getNextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(MoreGames.webView, "https://localhost/game"));
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("https://localhost/game"), link.getData());
		assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// no store app: market links open as http; with no browser either, the link is not handled
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(client.shouldOverrideUrlLoading(MoreGames.webView, "market://details?id=a.b"));
		// Registering a browser only for the http form of the link lets the rewritten market link
		// resolve. The next call is then expected to return true and start it.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://details?id=a.b"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		assertTrue(client.shouldOverrideUrlLoading(MoreGames.webView, "market://details?id=a.b"));
		assertEquals(Uri.parse("http://details?id=a.b"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void cacheUpdaterStoresOnlyAnArchiveThatMatchesItsHash() throws Exception {
		// Request path mapped to response body; a missing path is answered 404 with no body
		// (length -1).
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Port 0 lets the system pick a free port, which is read back when building url.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			exchange.close();
		});
		server.start();
		try {
			// Only the archive URL is given; the test serves the hash at the sibling path
			// /android.md5, where the updater is expected to fetch it.
			String url = "http://localhost:" + server.getAddress().getPort() + "/android.zip";
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The archive holds a top-level file, a file in a subfolder and an entry whose name
			// climbs out of the target folder with "../".
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("index.html"));
				zip.write("<html>games</html>".getBytes(StandardCharsets.UTF_8));
				zip.putNextEntry(new ZipEntry("images/back.gif"));
				zip.write(2);
				zip.putNextEntry(new ZipEntry("../outside.html"));
				zip.write(1);
			}
			files.put("/android.zip", bytes.toByteArray());
			// %032x pads with leading zeros, so the hex digest is always 32 lowercase characters.
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));

			files.put("/android.md5", "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
			new MoreGames.MoreGamesCacheUpdater(url).run();
			assertFalse("an archive that fails its hash is not stored", MoreGames.isCacheAvailable());

			// The correct hash is served uppercase with a trailing newline, and must still be
			// accepted and stored lowercase.
			files.put("/android.md5", (md5.toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
			new MoreGames.MoreGamesCacheUpdater(url).run();
			File dir = MoreGames.getMoreGamesCacheDir();
			assertTrue(MoreGames.isCacheAvailable());
			assertEquals("<html>games</html>", new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8));
			// zip.write(2) writes a single byte, so the extracted file must be exactly one byte
			// long.
			assertEquals("a file in a folder", 1, new File(dir, "images/back.gif").length());
			assertFalse("entries stay inside the cache", new File(dir.getParentFile(), "outside.html").exists());
			assertEquals(md5, MoreGames.getCachedHash());

			// With index.html gone and the served hash equal to the stored one, the updater must
			// skip the download. The cache therefore stays unavailable.
			new File(dir, "index.html").delete();
			new MoreGames.MoreGamesCacheUpdater(url).run();
			assertFalse("an up-to-date hash downloads nothing", MoreGames.isCacheAvailable());
		} finally {
			server.stop(0);
		}
	}
}
