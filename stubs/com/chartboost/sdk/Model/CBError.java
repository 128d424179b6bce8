package com.chartboost.sdk.Model;

/**
 * Stand-in for Chartboost's errors (an ad service, not rebuilt): why an interstitial did not load.
 */
public class CBError {

	public enum CBImpressionError {
		INVALID_APP, INTERNET_UNAVAILABLE
	}
}
