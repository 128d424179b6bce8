package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's banner view (an ad service, not rebuilt): one size, loads an
 * AdRequest as BaseAdView describes.
 */
public class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public void loadAd(AdRequest request) {
		load();
	}
}
