package com.google.android.gms.games.request;

/** Stand-in for the games services' request listener (a game's server, not rebuilt). */
public interface OnRequestReceivedListener {
	public void onRequestReceived(GameRequest request);

	public void onRequestRemoved(String requestId);
}
