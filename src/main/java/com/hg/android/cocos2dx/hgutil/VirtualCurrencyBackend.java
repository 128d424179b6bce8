package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * A virtual currency backend that VirtualCurrencyManager creates by class name: it shows offers
 * and reports the currency that the user earned.
 */
public interface VirtualCurrencyBackend {

	public void init(String moduleIdentifier, HashMap<String, String> data);

	public void dispose();

	public void requestOffers();

	public void requestCurrencyUpdate();
}
