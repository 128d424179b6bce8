package com.hg.android.cocos2dx;

import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.hgutil.MoreGames;
import com.hg.android.cocos2dx.hgutil.R;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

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
		moreGames();
	}

	/** More games: without a cached catalog the call answers at once; with one the overlay opens until closed. */
	private void moreGames() {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put(MoreGames.BACKEND_KEY_PLATFORM, "android");
		print("MoreGames.init(\"more\", ...)", MoreGames.init("more", "com.hg.android.cocos2dx.hgutil.MoreGames", settings));
		print("MoreGames.getCachedHash()", "\"" + MoreGames.getCachedHash() + "\"");
		MoreGames.displayMoreGames("more");
		System.out.println("MoreGames.displayMoreGames(\"more\") without a cached catalog");
		printMessages();
		// the catalog server is not reachable here: put a catalog into the cache as its updater would
		File cache = new File(Application.getInstance().getCacheDir(), MoreGames.CACHE_SUBDIR);
		cache.mkdirs();
		try {
			Files.write(new File(cache, "index.html").toPath(), "<html>games</html>".getBytes());
			Files.write(new File(cache, "md5").toPath(), "0123456789ABCDEF0123456789ABCDEF\n".getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		print("MoreGames.getCachedHash()", "\"" + MoreGames.getCachedHash() + "\"");
		RelativeLayout layout = Application.getInstance().getLayout();
		MoreGames.displayMoreGames("more");
		printMessages();
		print("MoreGames.displayMoreGames(\"more\"): views in the layout", layout.getChildCount());
		ImageButton play = (ImageButton) layout.findViewById(R.id.playButton);
		print("  play button", play.getLayoutParams().width + "x" + play.getLayoutParams().height);
		System.out.println("  (the user taps the play button)");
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
}
