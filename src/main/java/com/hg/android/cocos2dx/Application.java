/*
 * Unity player activity that keeps the app fullscreen and hosts a top-anchored RelativeLayout for
 * native plugin views. It passes each lifecycle step and activity result to PluginRegistry after
 * the base class call, and offers the back key to PluginRegistry before the base class. onCreate
 * stores the running instance in a static field that the static helpers read, so those helpers
 * need onCreate to have run first.
 */
package com.hg.android.cocos2dx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.hgutil.PluginRegistry;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class Application extends UnityPlayerActivity {

	/**
	 * Assigned only in onCreate and never cleared, so it is null only before the first onCreate.
	 */
	private static Application instance;
	private RelativeLayout layout;

	/**
	 * Pixels per dp, 1.0 until onCreate reads the display metrics; for example, 3.0 means 48 dp is
	 * 144 px.
	 */
	private float screenDensity = 1.0f;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenDensity = dm.density;

		// The hardware volume keys then change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// prepare the layout the plugins can use for native ui
		layout = new RelativeLayout(this);
		// Full width, content height, pinned to the top; addContentView places it over the Unity
		// view, so plugin views draw above the game.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP;
		layout.setVisibility(View.VISIBLE);
		layout.bringToFront();
		addContentView(layout, layoutParams);

		hideSystemUI();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView()
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// When the fullscreen flag is cleared, for example after the bars
							// reappear, the hidden state is applied again.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								hideSystemUI();
							}
						}
					});
		}

		PluginRegistry.onCreate();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus can bring the bars back, so they are hidden again.
		if (hasFocus) {
			hideSystemUI();
		}
	}

	@SuppressLint("NewApi")
	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (this.getActionBar() != null) {
				this.getActionBar().hide();
			}
		}
		// Below API 19 only the action bar is hidden, and below API 11 nothing is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// immersive sticky fullscreen
			this.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public RelativeLayout getLayout() {
		return layout;
	}

	public static Application getInstance() {
		return instance;
	}

	public static Activity getActivity() {
		return instance;
	}

	@Override
	protected void onStart() {
		super.onStart();

		PluginRegistry.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		PluginRegistry.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		PluginRegistry.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		PluginRegistry.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		PluginRegistry.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PluginRegistry.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// PluginRegistry gets the back key first; if it returns true, the key is consumed and the
		// activity never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PluginRegistry.onBackClicked()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}

	public float getScreenDensity() {
		return screenDensity;
	}

	public static String getVersion() {
		// Returned as is when the package lookup throws NameNotFoundException.
		String version = "1.0.0";
		try {
			Activity act = Application.getInstance();
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return version;
	}

	public static String getLanguage() {
		Locale defaultLocale = Locale.getDefault();
		String language = defaultLocale.getLanguage();
		// Java Locale keeps the old codes in, ji and iw, so they are mapped to id, yi and he; an
		// Indonesian locale gives id_ID instead of in_ID.
		if ("in".equals(language)) {
			// replace the deprecated language code
			language = "id";
		} else if ("ji".equals(language)) {
			language = "yi"; // yiddish
		} else if ("iw".equals(language)) {
			language = "he"; // hebrew
		}

		// With no country the result ends in an underscore, such as en_.
		return language + "_" + defaultLocale.getCountry();
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean hasVibration() {
		// Below API 11 no check is made, so a vibrator is assumed present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Application a = Application.getInstance();
			Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
			return v.hasVibrator();
		}
		return true;
	}
}
