package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * Stand-in for the games services' pending result (a game's server, not rebuilt). The service
 * answers later, on the main thread, to the callback set by then (callers set it right after the
 * call); the answer of a load is read out at that time.
 */
public class PendingResult<R> {

	private ResultCallback<R> mCallback;

	public PendingResult(final Supplier<R> answer) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				R result = answer.get();
				if (mCallback != null)
					mCallback.onResult(result);
			}
		});
	}

	public void setResultCallback(ResultCallback<R> callback) {
		mCallback = callback;
	}
}
