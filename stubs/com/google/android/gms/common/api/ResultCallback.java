package com.google.android.gms.common.api;

/** Stand-in for the games services' result callback (a game's server, not rebuilt). */
public interface ResultCallback<R> {
	public void onResult(R result);
}
