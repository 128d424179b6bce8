package com.hg.android.cocos2dx.hgutil;

/**
 * A party that SuperSonicManager polls for currency updates: it names the user and the application
 * for the reward check and receives the coins that the check claimed.
 */
public interface SuperSonicCurrencyUpdateListener {

	public void onReceivedCurrency(int creditsIncrease);

	public String getUserIdentifier();

	public String getApplicationName();
}
