package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (an ad service, not rebuilt): what AdView and
 * doubleclick.PublisherAdView share. A load without an ad unit id fails as an invalid request,
 * one without a connected network as a network error, else it loads. The answer reaches the
 * listener on the main thread, unless the view has been destroyed. The view measures its ad size
 * in pixels; it has no refresh to pause.
 */
public abstract class BaseAdView extends View {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener;
	protected AdSize adSize;
	private boolean destroyed;

	protected BaseAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	protected void load() {
		final int error;
		if (adUnitId == null || adUnitId.isEmpty()) {
			error = AdRequest.ERROR_CODE_INVALID_REQUEST;
		} else if (!isConnected(getContext())) {
			error = AdRequest.ERROR_CODE_NETWORK_ERROR;
		} else {
			error = -1;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				AdListener listener = adListener;
				if (destroyed || listener == null) {
					return;
				}
				if (error < 0) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailedToLoad(error);
				}
			}
		});
	}

	/** Whether the device has a connected network: ad loads need one. */
	static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
	}
}
