package com.sponsorpay.publisher.currency;

/**
 * Stand-in for SponsorPay's currency server answer (an ad service, not rebuilt): the coins earned
 * since the last answer.
 */
public class SPCurrencyServerSuccesfulResponse {

	private final double deltaOfCoins;

	SPCurrencyServerSuccesfulResponse(double deltaOfCoins) {
		this.deltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return deltaOfCoins;
	}
}
