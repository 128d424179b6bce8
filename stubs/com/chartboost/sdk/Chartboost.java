package com.chartboost.sdk;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Chartboost's SDK (an ad service, not rebuilt). Interstitials are cached per location
 * and answered on the main thread: without an app id and signature the cache fails as an invalid
 * app, without a connected network as internet unavailable. A shown interstitial is a full-screen
 * view over the activity's content; its button or the back key (onBackPressed) closes it.
 */
public class Chartboost {

	private static Activity activity;
	private static String appId;
	private static String appSignature;
	private static ChartboostDelegate delegate = new ChartboostDelegate();
	private static final Set<String> cached = new HashSet<String>();
	private static Button shown;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Chartboost.activity = activity;
		Chartboost.appId = appId;
		Chartboost.appSignature = appSignature;
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		Chartboost.delegate = delegate;
	}

	public static void onCreate(Activity activity) {
		Chartboost.activity = activity;
	}

	// The stand-in runs nothing in the background that starting, resuming, pausing or stopping
	// would touch.
	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	/** Drops the cache and the delegate: nothing more is answered for this activity. */
	public static void onDestroy(Activity activity) {
		cached.clear();
		shown = null;
		delegate = new ChartboostDelegate();
	}

	/** Closes a shown interstitial; true if there was one. */
	public static boolean onBackPressed() {
		if (shown == null) return false;
		close();
		return true;
	}

	public static boolean hasInterstitial(String location) {
		return cached.contains(location);
	}

	public static void cacheInterstitial(final String location) {
		new Handler(Looper.getMainLooper()).post(() -> {
			NetworkInfo network = activity == null ? null
					: ((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (appId == null || appId.isEmpty() || appSignature == null || appSignature.isEmpty()) {
				delegate.didFailToLoadInterstitial(location, CBImpressionError.INVALID_APP);
			} else if (network == null || !network.isConnected()) {
				delegate.didFailToLoadInterstitial(location, CBImpressionError.INTERNET_UNAVAILABLE);
			} else {
				cached.add(location);
				delegate.didCacheInterstitial(location);
			}
		});
	}

	public static void showInterstitial(final String location) {
		if (shown != null || !cached.remove(location)) return;
		shown = new Button(activity);
		shown.setText("Close ad");
		shown.setTag(location);
		shown.setOnClickListener(v -> close());
		activity.addContentView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		new Handler(Looper.getMainLooper()).post(() -> delegate.didDisplayInterstitial(location));
	}

	private static void close() {
		Button view = shown;
		shown = null;
		((ViewGroup) view.getParent()).removeView(view);
		new Handler(Looper.getMainLooper()).post(() -> delegate.didDismissInterstitial((String) view.getTag()));
	}
}
