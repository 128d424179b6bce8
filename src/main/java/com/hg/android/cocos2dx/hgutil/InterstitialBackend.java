/*
 * Contract for an interstitial ad module: set up from an identifier and string settings, then
 * request, check readiness, show and dispose.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public interface InterstitialBackend {
	
	public void init(String moduleIdentifier, final HashMap<String, String> data);
	public void dispose();
	
	public void requestInterstitial();
	
	public boolean isInterstitialReady();
	public void showInterstitial();

}
