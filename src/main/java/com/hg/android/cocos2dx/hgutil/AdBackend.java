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

	public void stopRemoveAdButtonAnimation(boolean animate);

	public void requestAd();

	public void setAdVisibility(boolean visible);
}
