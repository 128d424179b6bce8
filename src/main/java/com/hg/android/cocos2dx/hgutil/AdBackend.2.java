package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public interface AdBackend {

	public void init(String moduleIdentifier, HashMap<String, String> data);
	public void dispose();
	
	public void requestAd();
	
	/**
	 * Shows or hides the ad without disposing the backend.
	 */
	public void setAdVisibility(boolean visible);
	
	public int getAdWidth();
	public int getAdHeight();
	
	public void startRemoveAdButtonAnimation();
	/**
	 * remove tells whether the button is taken away when the animation stops.
	 */
	public void stopRemoveAdButtonAnimation(boolean remove);

}
