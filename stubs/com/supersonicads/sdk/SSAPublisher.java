package com.supersonicads.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.Map;

/**
 * Stand-in for SuperSonic's publisher (an ad service, not rebuilt). The stand-in's ad server has
 * one rewarded video campaign worth VIDEO_CREDITS, offered whenever the network is connected. A
 * shown video is an Intent for SSAScreenActivity, which the host opens; watching it to its end
 * credits the campaign, closing it ends the show. Answers come on the main thread; a released
 * publisher answers nothing more.
 */
public class SSAPublisher {

	/** What the stand-in server's video campaign credits when watched to its end. */
	public static final int VIDEO_CREDITS = 25;

	/** The publisher whose screen is open. */
	static SSAPublisher showing;

	private Activity activity;
	private OnRewardedVideoListener videoListener;
	private boolean videoReady;

	SSAPublisher(Activity activity) {
		this.activity = activity;
	}

	public void initRewardedVideo(String applicationKey, String userId, Map<String, String> extraParameters, OnRewardedVideoListener listener) {
		videoListener = listener;
		post(() -> {
			if (videoListener == null) return;
			videoReady = isOnline();
			if (videoReady)
				videoListener.onRVInitSuccess(new AdUnitsReady("1", String.valueOf(VIDEO_CREDITS), String.valueOf(VIDEO_CREDITS)));
			else
				videoListener.onRVInitFail("No network connection");
		});
	}

	/** Without a ready campaign, the show ends at once. */
	public void showRewardedVideo() {
		if (!videoReady) {
			closed();
			return;
		}
		showing = this;
		activity.startActivity(new Intent(activity, SSAScreenActivity.class));
	}

	/** The user watched the shown video to its end. */
	void completed() {
		final OnRewardedVideoListener listener = videoListener;
		if (listener != null) post(() -> listener.onRVAdCredited(VIDEO_CREDITS));
	}

	/** The shown screen closed. */
	void closed() {
		showing = null;
		final OnRewardedVideoListener listener = videoListener;
		if (listener != null) post(() -> listener.onRVAdClosed());
	}

	// The stand-in plays nothing in the background that pausing or resuming the activity would
	// touch.
	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void release(Activity activity) {
		videoListener = null;
		if (showing == this) showing = null;
	}

	private boolean isOnline() {
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
