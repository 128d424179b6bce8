package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * Stand-in for the ad service's full-screen ad (an ad service, not rebuilt). A load answers on the
 * main thread: no ad unit id fails as an invalid request, no connected network as a network error,
 * else the ad is loaded. show() opens a loaded ad's screen (a full-screen dialog) with onAdOpened;
 * closing it (its button or the back key) sends onAdClosed. A shown ad is spent.
 */
public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener listener = new AdListener() {};
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		load();
	}

	protected void load() {
		loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (adUnitId == null || adUnitId.isEmpty()) {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			} else if (!BaseAdView.isConnected(context)) {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			} else {
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			Dialog screen = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			Button close = new Button(context);
			close.setText("Close ad");
			close.setOnClickListener(v -> screen.dismiss());
			screen.setContentView(close);
			screen.setOnDismissListener(d -> listener.onAdClosed());
			screen.show();
			listener.onAdOpened();
		});
	}
}
