package com.hg.android.cocos2dx.hgutil;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The game's side that the tests share: settings as the game passes them, and what reached Unity. */
final class UnityHost {

	static HashMap<String, String> settings(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** Runs the queued main-thread work, then gives every message that reached Unity, as "object.method(message)". */
	static List<String> messages() {
		ShadowLooper.idleMainLooper();
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
			out.add(item.msg);
		return out;
	}

	/** Gives, on each call, the messages that reached Unity since its last call. */
	static final class Reader {
		private int read;

		List<String> next() {
			List<String> all = messages();
			List<String> result = all.subList(read, all.size());
			read = all.size();
			return result;
		}
	}
}
