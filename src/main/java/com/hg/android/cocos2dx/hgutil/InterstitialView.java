/*
 * Wraps one Google Mobile Ads interstitial, either a plain InterstitialAd or a DFP
 * PublisherInterstitialAd chosen at construction, so callers can set a listener, load, check
 * readiness and show without caring which kind is used. The constructor sets only one of the two
 * ad fields, so each method null-checks both and acts on whichever exists.
 */
package com.hg.android.cocos2dx.hgutil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.hg.android.cocos2dx.Application;

import java.util.Set;

public class InterstitialView
{

	private InterstitialAd interstitialAd;

	private PublisherInterstitialAd dfpInterstitialAd;

	private Set<String> testDevices;

	public InterstitialView(boolean useDfp, String adId, Set<String> theTestDevices) {

		// useDfp picks the ad kind, and the other field stays null for the object's lifetime.
		if (useDfp) {
			this.dfpInterstitialAd = new PublisherInterstitialAd(Application.getInstance());
			dfpInterstitialAd.setAdUnitId(adId);
		} else {
			this.interstitialAd = new InterstitialAd(Application.getInstance());
			interstitialAd.setAdUnitId(adId);
		}

		this.testDevices = theTestDevices;
	}

	public void setAdListener(AdListener theListener) {
		if (interstitialAd != null) interstitialAd.setAdListener(theListener);
		if (dfpInterstitialAd != null) dfpInterstitialAd.setAdListener(theListener);
	}

	public void loadRequest()
	{
		if (interstitialAd != null) {
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			// testDevices is iterated without a null check, so the constructor needs a non-null
			// set; an empty set adds no test devices.
			for (String testDevice : testDevices) {
				adRequestBuilder.addTestDevice(testDevice);
			}

			AdRequest adRequest = adRequestBuilder.build();

			interstitialAd.loadAd(adRequest);
		}

		if (dfpInterstitialAd != null) {
			PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

			for (String testDevice : testDevices) {
				adRequestBuilder.addTestDevice(testDevice);
			}

			PublisherAdRequest adRequest = adRequestBuilder.build();

			dfpInterstitialAd.loadAd(adRequest);
		}
	}

	public boolean isReady() {
		boolean result = false;

		// Reports the loaded state of whichever ad was created, and false if neither exists.
		if (interstitialAd != null) result = interstitialAd.isLoaded();
		else if (dfpInterstitialAd != null) result = dfpInterstitialAd.isLoaded();

		return result;
	}

	public void show() {
		if (interstitialAd != null) interstitialAd.show();
		if (dfpInterstitialAd != null) dfpInterstitialAd.show();
	}

}
