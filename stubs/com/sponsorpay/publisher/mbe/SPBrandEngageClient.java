package com.sponsorpay.publisher.mbe;

/**
 * Stand-in for SponsorPay's engagement client (an ad service, not rebuilt): whether a watched
 * engagement video tells the user of the reward with a toast.
 */
public enum SPBrandEngageClient {
	INSTANCE;

	boolean showRewardsNotification = true;

	public void setShowRewardsNotification(boolean show) {
		showRewardsNotification = show;
	}
}
