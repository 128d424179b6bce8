package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.publisher.mbe.SPOfferActivity;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.Map;

/**
 * Stand-in for SponsorPay's publisher calls (an ad service, not rebuilt). The stand-in's ad server
 * has one engagement video worth VIDEO_COINS, offered whenever the network is connected, and an
 * offer wall with one offer worth WALL_OFFER_COINS; their screens are Intents for SPOfferActivity.
 * Answers come on the main thread.
 */
public class SponsorPayPublisher {

	/** What the stand-in server's engagement video earns when watched to its end. */
	public static final double VIDEO_COINS = 10;

	/** What completing the stand-in server's offer wall offer earns. */
	public static final double WALL_OFFER_COINS = 30;

	/** False, with no answer to follow, without credentials. */
	public static boolean getIntentForMBEActivity(final String credentials, final Activity activity,
			final SPBrandEngageRequestListener listener, String currencyName, Map<String, String> parameters,
			SPCurrencyServerListener currencyListener) {
		SponsorPayLogger.d("getIntentForMBEActivity(" + credentials + ")");
		if (credentials == null) return false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!isOnline(activity))
				listener.onSPBrandEngageError("No network connection");
			else
				listener.onSPBrandEngageOffersAvailable(SPOfferActivity.intent(activity, credentials, VIDEO_COINS, true));
		});
		return true;
	}

	public static Intent getIntentForOfferWallActivity(String credentials, Context context, Boolean shouldStayOpen,
			String currencyName, Map<String, String> parameters) {
		SponsorPayLogger.d("getIntentForOfferWallActivity(" + credentials + ")");
		return SPOfferActivity.intent(context, credentials, WALL_OFFER_COINS, false);
	}

	public static void requestNewCoins(String credentials, Context context, SPCurrencyServerListener listener,
			String transactionId, String currencyId, Map<String, String> parameters) {
		SponsorPayLogger.d("requestNewCoins(" + credentials + ")");
		SPVirtualCurrencyConnector.fetchDeltaOfCoins(credentials, context, isOnline(context), listener);
	}

	private static boolean isOnline(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
