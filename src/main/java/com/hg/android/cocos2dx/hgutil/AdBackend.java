package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Contract for an ad provider. init receives the module identifier and its config before ads are
 * requested.
 */
public interface AdBackend {
	public void init(String module_identifier, HashMap<String, String> config);

	public void dispose();

	public int getAdWidth();

	public int getAdHeight();

	public void startRemoveAdButtonAnimation();

	/**
	 * Ends the button's animation: true enables the button again, false takes it away.
	 */
	public void stopRemoveAdButtonAnimation(boolean reenableButton);

	public void requestAd();

	/**
	 * Shows or hides the ad without disposing the backend.
	 */
	public void setAdVisibility(boolean visible);
}
