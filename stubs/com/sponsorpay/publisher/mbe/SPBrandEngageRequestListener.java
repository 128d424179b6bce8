package com.sponsorpay.publisher.mbe;

import android.content.Intent;

/**
 * Stand-in for SponsorPay's engagement request listener (an ad service, not rebuilt): the answer
 * to a request for engagement videos.
 */
public interface SPBrandEngageRequestListener {

	public void onSPBrandEngageOffersAvailable(Intent intent);

	public void onSPBrandEngageOffersNotAvailable();

	public void onSPBrandEngageError(String message);
}
