package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

/**
 * Stand-in for the ad service's publisher (DFP) banner view (an ad service, not rebuilt): shows
 * the first of its sizes, loads a PublisherAdRequest as BaseAdView describes.
 */
public class PublisherAdView extends BaseAdView {

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... sizes) {
		adSize = sizes.length > 0 ? sizes[0] : null;
	}

	public void loadAd(PublisherAdRequest request) {
		load();
	}
}
