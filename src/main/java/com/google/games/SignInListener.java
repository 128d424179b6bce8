package com.google.games;

/**
 * Callbacks for sign-in state. onClosedUI is reported separately from the sign-in outcome.
 */
public interface SignInListener {
	public void onSignInFailed();

	public void onSignInSucceeded();

	public void onSignOut();

	public void onClosedUI();
}
