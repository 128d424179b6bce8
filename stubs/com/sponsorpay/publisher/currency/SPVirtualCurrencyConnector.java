package com.sponsorpay.publisher.currency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for SponsorPay's virtual currency server (an ad service, not rebuilt): in memory, per
 * process, it keeps the coins that each session (credentials token) earned and answers each request
 * on the main thread with the coins earned since its last answer. Coins earned are told to the user
 * with a toast unless shouldShowToastNotification(false).
 */
public class SPVirtualCurrencyConnector {

	private static final Map<String, Double> earned = new HashMap<String, Double>();
	private static final Map<String, Double> answered = new HashMap<String, Double>();
	private static boolean showToast = true;

	public static void shouldShowToastNotification(boolean show) {
		showToast = show;
	}

	/** A completed offer: its coins go to the session's account. */
	public static void credit(String credentials, double coins) {
		earned.merge(credentials, coins, Double::sum);
	}

	public static void fetchDeltaOfCoins(final String credentials, final Context context, final boolean online, final SPCurrencyServerListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (credentials == null || !online) {
				listener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse(credentials == null ? "No credentials" : "No network connection"));
				return;
			}
			double total = earned.getOrDefault(credentials, 0.0);
			double delta = total - answered.getOrDefault(credentials, 0.0);
			answered.put(credentials, total);
			if (showToast && delta > 0)
				Toast.makeText(context, "You earned " + delta + " coins", Toast.LENGTH_SHORT).show();
			listener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccesfulResponse(delta));
		});
	}
}
