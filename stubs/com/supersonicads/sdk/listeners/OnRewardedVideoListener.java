package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

/**
 * Stand-in for SuperSonic's rewarded video listener (an ad service, not rebuilt).
 */
public interface OnRewardedVideoListener {

	public void onRVInitSuccess(AdUnitsReady adUnitsReady);

	public void onRVInitFail(String description);

	public void onRVNoMoreOffers();

	public void onRVAdCredited(int credits);

	public void onRVAdClosed();

	public void onRVGeneric(String firstValue, String secondValue);
}
