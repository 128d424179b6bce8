package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface for in app billing implementations.
 * Requests return nothing; results come back through BillingManager's fire methods.
 */
public interface BillingBackend
{
	/**
	 * Initializes the billing backend.
	 * 
	 * @param backendIdentifier
	 * An identifier that identifies the billing backend instance.
	 * @param properties
	 * Billing backend data from configuration.
	 */
	public void init(String backendIdentifier, HashMap<String, String> properties);

	/**
	 * Disposes the billing backend.
	 */
	public void dispose();

	/**
	 * Determines whether in app billing is supported or not.
	 */
	public void isBillingSupported();

	/**
	 * Requests information about purchase items.
	 */
	public void requestItemInformation();

	/**
	 * Requests the purchase of an item.
	 * 
	 * @param itemIdentifier
	 * The identifier of the item to purchase.
	 */
	public void requestPurchase(String itemIdentifier);

	/**
	 * Requests and restores previous in app billing transactions.
	 */
	public void requestRestoreTransactions();
}
