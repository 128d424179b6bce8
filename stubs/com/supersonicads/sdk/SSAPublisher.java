package com.supersonicads.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import example.PublisherServer;

import java.util.Map;

/**
 * Stand-in for SuperSonic's publisher (an ad service, not rebuilt). The stand-in's ad server has
 * one rewarded video campaign worth VIDEO_CREDITS, offered whenever the network is connected, and
 * an offer wall with one offer worth WALL_OFFER_CREDITS. A shown video or wall is an Intent for
 * SSAScreenActivity, which the host opens; completing it credits the offer, to the listener and,
 * as the ad network's server does, to the reward server of the application's maker
 * (PublisherServer); closing it ends the show. Answers come on the main thread; a released publisher answers nothing more.
 */
public class SSAPublisher {

	/** What the stand-in server's video campaign credits when watched to its end. */
	public static final int VIDEO_CREDITS = 25;

	/** What completing the stand-in server's offer wall offer credits. */
	public static final int WALL_OFFER_CREDITS = 40;

	/** The publisher whose screen is open. */
	static SSAPublisher showing;

	private Activity activity;
	private OnRewardedVideoListener videoListener;
	private String videoApplicationKey;
	private String videoUserId;
	private boolean videoReady;
	private OnOfferWallListener wallListener;
	private String wallApplicationKey;
	private String wallUserId;
	private boolean wallShown;
	private int wallCredits;

	SSAPublisher(Activity activity) {
		this.activity = activity;
	}

	public void initRewardedVideo(String applicationKey, String userId, Map<String, String> extraParameters, OnRewardedVideoListener listener) {
		videoListener = listener;
		videoApplicationKey = applicationKey;
		videoUserId = userId;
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
		wallShown = false;
		if (!videoReady) {
			closed();
			return;
		}
		showing = this;
		activity.startActivity(new Intent(activity, SSAScreenActivity.class));
	}

	public void showOfferWall(String applicationKey, String userId, Map<String, String> extraParameters, final OnOfferWallListener listener) {
		if (!isOnline()) {
			post(() -> listener.onOWShowFail("No network connection"));
			return;
		}
		wallListener = listener;
		wallApplicationKey = applicationKey;
		wallUserId = userId;
		wallShown = true;
		showing = this;
		activity.startActivity(new Intent(activity, SSAScreenActivity.class));
		post(() -> listener.onOWShowSuccess());
	}

	/** The user completed the shown offer. */
	void completed() {
		final OnRewardedVideoListener video = videoListener;
		final OnOfferWallListener wall = wallListener;
		if (wallShown && wall != null) {
			wallCredits += WALL_OFFER_CREDITS;
			final int total = wallCredits;
			PublisherServer.credit(wallApplicationKey, wallUserId, WALL_OFFER_CREDITS);
			post(() -> wall.onOWAdCredited(WALL_OFFER_CREDITS, total, true));
		} else if (!wallShown && video != null) {
			PublisherServer.credit(videoApplicationKey, videoUserId, VIDEO_CREDITS);
			post(() -> video.onRVAdCredited(VIDEO_CREDITS));
		}
	}

	/** The shown screen closed. */
	void closed() {
		showing = null;
		final OnRewardedVideoListener video = videoListener;
		final OnOfferWallListener wall = wallListener;
		if (wallShown && wall != null)
			post(() -> wall.onOWAdClosed());
		else if (!wallShown && video != null)
			post(() -> video.onRVAdClosed());
	}

	// The stand-in plays nothing in the background that pausing or resuming the activity would
	// touch.
	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void release(Activity activity) {
		videoListener = null;
		wallListener = null;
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
