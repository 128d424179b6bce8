package com.sponsorpay.publisher.currency;

/**
 * Stand-in for SponsorPay's currency server error (an ad service, not rebuilt): why no answer came.
 */
public class SPCurrencyServerErrorResponse {

	private final String errorMessage;

	SPCurrencyServerErrorResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
