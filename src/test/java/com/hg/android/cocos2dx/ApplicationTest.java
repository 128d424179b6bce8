/*
 * Robolectric tests of the Application activity and how it works with the static PluginRegistry.
 * They cover the layout and hidden system bars at launch, the order in which lifecycle calls reach
 * listeners, how the back key is passed to listeners and to the activity, how activity results are
 * routed by request code, and the device facts the activity reports. Listeners are unregistered in
 * finally blocks, because the registry is static and would otherwise keep them for later tests in
 * the same process.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener;
import com.hg.android.cocos2dx.hgutil.IActivityResultListener;
import com.hg.android.cocos2dx.hgutil.IBackkeyListener;
import com.hg.android.cocos2dx.hgutil.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	/** Records each lifecycle call as "name:event". */
	static class Recorder implements IActivityLifecycleListener {
		final String name;
		final List<String> calls;

		Recorder(String name, List<String> calls) {
			this.name = name;
			this.calls = calls;
		}

		public void onCreate() { calls.add(name + ":create"); }
		public void onStart() { calls.add(name + ":start"); }
		public void onRestart() { calls.add(name + ":restart"); }
		public void onResume() { calls.add(name + ":resume"); }
		public void onPause() { calls.add(name + ":pause"); }
		public void onStop() { calls.add(name + ":stop"); }
		public void onDestroy() { calls.add(name + ":destroy"); }
	}

	@Test
	public void launchAddsLayoutHidesBarsAndForwardsLifecycleInOrder() {
		List<String> calls = new ArrayList<String>();
		Recorder first = new Recorder("a", calls);
		Recorder second = new Recorder("b", calls);
		PluginRegistry.registerActivityLifecycleListener(first);
		PluginRegistry.registerActivityLifecycleListener(second);
		// Registering first again must not add a second entry: the expected list has each event
		// once per listener, in the order a, b of first registration.
		PluginRegistry.registerActivityLifecycleListener(first);
		try {
			ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
			Application app = controller.get();
			assertSame(app, Application.getInstance());
			ViewGroup content = app.findViewById(android.R.id.content);
			// The layout's parent is the activity's content view, so getLayout() is the view set
			// as its content.
			assertSame(content, app.getLayout().getParent());
			int flags = app.getWindow().getDecorView().getSystemUiVisibility();
			// Only the two flags are masked, so any other visibility bits do not affect the check.
			assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
					flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
			assertFalse(app.getActionBar().isShowing());

			// After setup's create, start and resume, this chain adds pause, stop, restart, start,
			// resume, pause, stop and destroy, giving 11 events per listener and 22 entries.
			controller.pause().stop().restart().resume().pause().stop().destroy();
			assertEquals(List.of("a:create", "b:create", "a:start", "b:start", "a:resume", "b:resume",
					"a:pause", "b:pause", "a:stop", "b:stop", "a:restart", "b:restart", "a:start", "b:start",
					"a:resume", "b:resume", "a:pause", "b:pause", "a:stop", "b:stop", "a:destroy", "b:destroy"),
					calls);
		} finally {
			PluginRegistry.unregisterActivityLifecycleListener(first);
			PluginRegistry.unregisterActivityLifecycleListener(second);
		}
	}

	@Test
	public void backKeyAsksEveryListenerAndIsConsumedWhenOneHandledIt() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		final List<String> asked = new ArrayList<String>();
		IBackkeyListener handles = new IBackkeyListener() {
			public boolean onBackPressed() { asked.add("handles"); return true; }
		};
		IBackkeyListener ignores = new IBackkeyListener() {
			public boolean onBackPressed() { asked.add("ignores"); return false; }
		};
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		PluginRegistry.registerBackkeyListener(handles);
		PluginRegistry.registerBackkeyListener(ignores);
		try {
			// Both listeners are asked even though the first one already returned true; one true
			// answer makes onKeyDown return true.
			assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals(List.of("handles", "ignores"), asked);
			// A consumed back key leaves the activity running.
			assertFalse(app.isFinishing());
		} finally {
			PluginRegistry.unregisterBackkeyListener(handles);
		}
		try {
			// Only the ignoring listener is left, so the down and up events reach the activity's
			// own back handling.
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue("the activity's own back handling finishes it", app.isFinishing());
		} finally {
			PluginRegistry.unregisterBackkeyListener(ignores);
		}
	}

	@Test
	public void activityResultReachesTheListenerOfItsRequestCodeUntilUnregistered() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		final List<String> results = new ArrayList<String>();
		IActivityResultListener listener = new IActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				results.add(requestCode + "/" + resultCode);
			}
		};
		// A null listener gets 0, a code that no listener holds.
		assertEquals(0, PluginRegistry.registerActivityResultListener(null));
		int code = PluginRegistry.registerActivityResultListener(listener);
		int other = PluginRegistry.registerActivityResultListener(listener);
		assertTrue(code >= 1000);
		// Codes count up from at least 1000, one per registration: for example 1000 and then 1001.
		assertEquals(code + 1, other);

		app.onActivityResult(code, Activity.RESULT_OK, null);
		// No listener holds 999, so this result is not recorded.
		app.onActivityResult(999, Activity.RESULT_OK, null);
		PluginRegistry.unregisterActivityResultListener(code);
		// After code is unregistered its result is dropped, while other still reaches the same
		// listener.
		app.onActivityResult(code, Activity.RESULT_CANCELED, null);
		app.onActivityResult(other, Activity.RESULT_CANCELED, null);
		PluginRegistry.unregisterActivityResultListener(other);

		assertEquals(List.of(code + "/" + Activity.RESULT_OK, other + "/" + Activity.RESULT_CANCELED), results);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void deviceFacts() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		assertEquals("1.2.0", Application.getVersion());
		assertEquals(Build.VERSION.SDK_INT, Application.getOSVersion());
		assertEquals(1.5f, app.getScreenDensity(), 0.001f);
		assertTrue(Application.hasVibration());

		Locale saved = Locale.getDefault();
		try {
			// Each pair asserts the language as language, underscore, country: iw reads as he, in
			// as id, ji as yi, and a locale without a country leaves the part after the underscore
			// empty.
			Locale.setDefault(new Locale("iw", "IL"));
			assertEquals("he_IL", Application.getLanguage());
			Locale.setDefault(new Locale("in", "ID"));
			assertEquals("id_ID", Application.getLanguage());
			Locale.setDefault(new Locale("ji"));
			assertEquals("yi_", Application.getLanguage());
			Locale.setDefault(Locale.GERMANY);
			assertEquals("de_DE", Application.getLanguage());
		} finally {
			// The default locale is JVM-wide, so it is restored for the tests that follow.
			Locale.setDefault(saved);
		}
	}
}
