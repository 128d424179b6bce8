package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (an ad service, not rebuilt). Ad views of the stand-in
 * call these on the main thread; each does nothing unless overridden.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
