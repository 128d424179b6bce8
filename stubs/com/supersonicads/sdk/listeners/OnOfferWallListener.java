package com.supersonicads.sdk.listeners;

/**
 * Stand-in for SuperSonic's offer wall listener (an ad service, not rebuilt).
 */
public interface OnOfferWallListener {

	public void onOWShowSuccess();

	public void onOWShowFail(String description);

	public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	public void onGetOWCreditsFailed(String message);

	public void onOWGeneric(String firstValue, String secondValue);

	public void onOWAdClosed();
}
