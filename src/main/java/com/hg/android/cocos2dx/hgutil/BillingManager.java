/*
 * Keeps a static registry of in-app billing backends keyed by identifier, creates them by class
 * name through reflection and forwards purchase requests to them. Backends report results through
 * the static fire methods. These join their arguments with "#" and pass them through
 * UnityPlayer.UnitySendMessage to the object and method names stored by configure. configure
 * therefore has to run before any result is fired. Only requestInAppPurchaseSupported answers for
 * an unknown identifier; the other requests are dropped when no backend is registered.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public class BillingManager
{
	/**
	 * Pairs an item identifier with a flag telling whether the item can be consumed; there are no
	 * setters, and only code in this package can change the fields.
	 */
	public static class PurchaseableItem
	{
		String itemIdentifier;
		boolean isConsumeable;

		public PurchaseableItem(String identifier, boolean consumeableItem)
		{
			this.itemIdentifier = identifier;
			this.isConsumeable = consumeableItem;
		}

		public String getItemIdentifier()
		{
			return this.itemIdentifier;
		}

		public boolean getIsConsumable()
		{
			return this.isConsumeable;
		}
	}

	static HashMap<String, BillingBackend> backends = new HashMap<String, BillingBackend>();

	public final static String BACKEND_KEY_MANAGED_ITEM = "billingmanager.managed.item";
	public final static String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";

	/**
	 * Codes for the errorCode argument of fireOnFailedTransaction, which sends the number as
	 * decimal text; a user cancel, for example, makes the message end in "#1".
	 */
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_USER_CANCELED = 1;
	public static final int ERROR_NETWORK_ERROR = 2;
	public static final int ERROR_BILLING_NOT_SUPPORTED = 3;
	public static final int ERROR_ITEM_UNAVAILABLE = 4;
	public static final int ERROR_DEVELOPER_ERROR = 5;
	public static final int ERROR_ITEM_ALREADY_OWNED = 6;
	public static final int ERROR_ITEM_NOT_OWNED = 7;
	public static final int ERROR_UNKNOWN = 8;

	/**
	 * Receiver object name and method names for the Unity messages; all stay null until configure
	 * is called.
	 */
	static String sManagerName = null;
	static String sFireOnCompleteTransactionMethod = null;
	static String sFireOnFailedTransactionMethod  = null;
	static String sFireOnRestoreTransactionMethod  = null;
	static String sFireOnInAppPurchaseSupportedMethod = null;
	static String sFireOnReceivedItemInformationFinishedMethod = null;
	static String sFireOnReceivedItemInformationMethod = null;

	public static void configure(String managerName, String purchaseSucceededMethod, String purchaseFailedMethod, String purchaseRestoredMethod, String inappPurchaseSupportedMethod, String receivedItemInformationFinishedMethod, String receivedItemInformationMethod)
	{
		sManagerName = managerName;
		sFireOnCompleteTransactionMethod = purchaseSucceededMethod;
		sFireOnFailedTransactionMethod = purchaseFailedMethod;
		sFireOnRestoreTransactionMethod = purchaseRestoredMethod;
		sFireOnInAppPurchaseSupportedMethod = inappPurchaseSupportedMethod;
		sFireOnReceivedItemInformationFinishedMethod = receivedItemInformationFinishedMethod;
		sFireOnReceivedItemInformationMethod = receivedItemInformationMethod;
	}

	public static boolean init(final String backendIdentifier, final String backendClass, final HashMap<String, String> backendData)
	{
		boolean result = false;
		BillingBackend backend = createBackend(backendClass);
		if (backend != null)
		{
			// The backend is registered before its init runs, so lookups made during init find it.
			// A repeated identifier replaces the earlier backend without disposing it.
			backends.put(backendIdentifier, backend);
			backend.init(backendIdentifier, backendData);
			result = true;
		}
		return result;
	}

	public static void dispose(String backendIdentifier)
	{
		BillingBackend backend = backends.remove(backendIdentifier);
		if (backend != null)
		{
			backend.dispose();
		}
	}


	public static void requestInAppPurchaseSupported(String backendIdentifier)
	{
		BillingBackend backend = backends.get(backendIdentifier);
		if(backend != null)
		{
			backend.isBillingSupported();
		}
		else
		{
			// With no backend the caller still gets an answer: the supported callback fires with
			// false, for example with the message "store#false".
			fireOnInAppPurchaseSupported(backendIdentifier, false);
		}
	}

	public static void requestItemInformation(String backendIdentifier)
	{
		BillingBackend backend = backends.get(backendIdentifier);
		if(backend != null)
		{
			// Nothing is returned here; any results come back from the backend through the fire
			// methods below.
			backend.requestItemInformation();
		}
	}

	
	public static void requestPurchase(String backendIdentifier, String itemIdentifier)
	{
		BillingBackend backend = backends.get(backendIdentifier);
		if(backend != null)
		{
			backend.requestPurchase(itemIdentifier);
		}
	}

	public static void requestRestorePurchases(String backendIdentifier)
	{
		BillingBackend backend = backends.get(backendIdentifier);
		if(backend != null)
		{
			backend.requestRestoreTransactions();
		}
	}

	// create billing backend instance
	private static BillingBackend createBackend(String backendClass)
	{
		// Stays null if the class is missing, cannot be constructed, is not accessible or does not
		// implement BillingBackend. Each such failure is printed, and init then returns false.
		BillingBackend instance = null;

		try
		{
			Class<? extends BillingBackend> clazz = (Class<? extends BillingBackend>) Class.forName(backendClass);
			instance = clazz.newInstance();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}

		return instance;
	}

	// fires
	public static void fireOnCompleteTransaction(String backendIdentifier, String itemIdentifier, int quantity)
	{
		// Fields are joined with "#": backend "store", item "coins" and quantity 3 give
		// "store#coins#3".
		final String message = backendIdentifier + "#" + itemIdentifier + "#" + quantity;
		com.unity3d.player.UnityPlayer.UnitySendMessage(sManagerName, sFireOnCompleteTransactionMethod, message);
	}

	public static void fireOnFailedTransaction(String backendIdentifier, String itemIdentifier, int errorCode)
	{
		final String message = backendIdentifier + "#" + itemIdentifier + "#" + Integer.toString(errorCode);
		com.unity3d.player.UnityPlayer.UnitySendMessage(sManagerName, sFireOnFailedTransactionMethod, message);
	}

	public static void fireOnRestoreTransaction(String backendIdentifier,String itemIdentifier, int quantity)
	{
		final String message = backendIdentifier + "#" + itemIdentifier + "#" + quantity;
		com.unity3d.player.UnityPlayer.UnitySendMessage(sManagerName, sFireOnRestoreTransactionMethod, message);
	}

	public static void fireOnInAppPurchaseSupported(String backendIdentifier, boolean supported)
	{
		// Boolean.toString gives "true" or "false", so the message reads like "store#true".
		final String message = backendIdentifier + "#" + Boolean.toString(supported);
		com.unity3d.player.UnityPlayer.UnitySendMessage(sManagerName, sFireOnInAppPurchaseSupportedMethod, message);
	}

	public static void fireOnReceivedItemInformation(String backendIdentifier, String itemIdentifier, String itemTitle, String itemPrice)
	{
		// Title and price are passed on as the backend gives them, e.g. "store#coins#100
		// Coins#$0.99".
		final String message = backendIdentifier + "#" + itemIdentifier + "#" + itemTitle + "#" + itemPrice;
		com.unity3d.player.UnityPlayer.UnitySendMessage(sManagerName, sFireOnReceivedItemInformationMethod, message);
	}

	public static void fireOnReceivedItemInformationFinished(String backendIdentifier)
	{
		// Sends the bare backend identifier, with no "#" fields added.
		com.unity3d.player.UnityPlayer.UnitySendMessage(sManagerName, sFireOnReceivedItemInformationFinishedMethod, backendIdentifier);
	}
}
