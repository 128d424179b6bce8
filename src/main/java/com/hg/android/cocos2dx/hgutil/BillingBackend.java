package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Requests return nothing; results come back through BillingManager's fire methods.
 */
public interface BillingBackend
{
	public void init(String backendIdentifier, HashMap<String, String> properties);
	public void dispose();

	public void isBillingSupported();
	public void requestItemInformation();
	public void requestPurchase(String itemIdentifier);
	public void requestRestoreTransactions();
}
