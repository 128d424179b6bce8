package com.sponsorpay.publisher.currency;

/**
 * Stand-in for SponsorPay's currency server listener (an ad service, not rebuilt): the answer to a
 * request for the coins earned since the last one.
 */
public interface SPCurrencyServerListener {

	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response);

	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
