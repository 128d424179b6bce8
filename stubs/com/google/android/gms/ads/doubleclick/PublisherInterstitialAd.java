package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Stand-in for the ad service's publisher (DFP) full-screen ad (an ad service, not rebuilt): loads
 * and shows as the stand-in InterstitialAd does, from a publisher request.
 */
public class PublisherInterstitialAd extends InterstitialAd {

	public PublisherInterstitialAd(Context context) {
		super(context);
	}

	public void loadAd(PublisherAdRequest request) {
		load();
	}
}
