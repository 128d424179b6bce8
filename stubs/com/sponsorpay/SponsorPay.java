package com.sponsorpay;

import android.app.Activity;

/**
 * Stand-in for SponsorPay's SDK start (an ad service, not rebuilt): a session of one application
 * and one user, named by the credentials token that start returns (null without an application id,
 * user id or security token).
 */
public class SponsorPay {

	public static String start(String appId, String userId, String securityToken, Activity activity) {
		if (appId == null || appId.isEmpty() || userId == null || userId.isEmpty() || securityToken == null || securityToken.isEmpty())
			return null;
		return appId + ":" + userId;
	}
}
