package com.hg.android.cocos2dx.hgutil;

/**
 * Listener for the Android back key. See onBackPressed for the return contract.
 */
public interface IBackkeyListener {
	/**
	 * Back pressed
	 * @return true, if backpress has been handled.
	 */
	public boolean onBackPressed();
}
