/*
 * Holds one ad view chosen at construction and forwards visibility, loading, lifecycle and
 * listener calls to it. Each method checks both view fields, and the constructor fills only one,
 * so each call reaches that one view. After destroy both fields are null: getView returns null,
 * getVisibility reports GONE and the other methods do nothing.
 */
package com.hg.android.cocos2dx.hgutil;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.hg.android.cocos2dx.Application;

import java.util.Set;

// wraps either an AdMob banner view or a DFP banner view
public class BannerView
{
	/**
	 * Device IDs added to every request built in loadRequest, which iterates the set directly, so
	 * it must not be null when a load runs.
	 */
	Set<String> testDevices;

	AdView bannerView;
	PublisherAdView dfpAdView;

	BannerView(boolean useDFP, String adUnitID, AdSize adSize, Set<String> testDevices)
	{
		if (useDFP)
		{
			// The DFP view takes its size through setAdSizes and the other view through setAdSize;
			// both receive the same single adSize.
			dfpAdView = new PublisherAdView(Application.getInstance());
			dfpAdView.setAdUnitId(adUnitID);
			dfpAdView.setAdSizes(adSize);
		}
		else
		{
			bannerView = new AdView(Application.getInstance());
			bannerView.setAdUnitId(adUnitID);
			bannerView.setAdSize(adSize);
		}

		this.testDevices = testDevices;
	}

	public View getView()
	{
		if(this.bannerView != null)
		{
			return this.bannerView;
		}

		if(this.dfpAdView != null)
		{
			return this.dfpAdView;
		}

		return null;
	}

	public int getVisibility()
	{
		if(this.bannerView != null)
		{
			return this.bannerView.getVisibility();
		}

		if(this.dfpAdView != null)
		{
			return this.dfpAdView.getVisibility();
		}

		// Reached only when neither view exists, which is the case after destroy.
		return View.GONE;
	}

	public void setVisibility(int visibility)
	{
		if(this.bannerView != null)
		{
			this.bannerView.setVisibility(visibility);
		}

		if(this.dfpAdView != null)
		{
			this.dfpAdView.setVisibility(visibility);
		}
	}

	public void loadRequest()
	{
		if(this.bannerView != null)
		{
			// A new request is built on every call, so test devices added to the shared set after
			// construction are included in the next load.
			AdRequest.Builder builder = new AdRequest.Builder();
			for (String device : testDevices)
			{
				builder.addTestDevice(device);
			}
			AdRequest request = builder.build();
			bannerView.loadAd(request);
		}

		if(this.dfpAdView != null)
		{
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			for (String device : testDevices)
			{
				builder.addTestDevice(device);
			}
			PublisherAdRequest request = builder.build();
			dfpAdView.loadAd(request);
		}
	}

	public void destroy()
	{
		if(this.bannerView != null)
		{
			this.bannerView.destroy();
			// Clearing the field turns later calls on this wrapper into no-ops instead of calls on
			// a destroyed view.
			this.bannerView = null;
		}

		if(this.dfpAdView != null)
		{
			this.dfpAdView.destroy();
			this.dfpAdView = null;
		}
	}

	public void resume()
	{
		if(this.bannerView != null)
		{
			this.bannerView.resume();
		}

		if(this.dfpAdView != null)
		{
			this.dfpAdView.resume();
		}
	}

	public void pause()
	{
		if(this.bannerView != null)
		{
			this.bannerView.pause();
		}

		if(this.dfpAdView != null)
		{
			this.dfpAdView.pause();
		}
	}

	public void setAdListener(AdListener listener)
	{
		if(this.bannerView != null)
		{
			this.bannerView.setAdListener(listener);
		}

		if(this.dfpAdView != null)
		{
			this.dfpAdView.setAdListener(listener);
		}
	}
}
