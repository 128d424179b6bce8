package com.sponsorpay.utils;

import android.util.Log;

/**
 * Stand-in for SponsorPay's logger (an ad service, not rebuilt): once enabled, the stand-in SDK
 * logs its requests under the tag "SponsorPay".
 */
public class SponsorPayLogger {

	private static boolean enabled;

	public static boolean enableLogging(boolean enable) {
		boolean was = enabled;
		enabled = enable;
		return was;
	}

	public static void d(String message) {
		if (enabled) Log.d("SponsorPay", message);
	}
}
