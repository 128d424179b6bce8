package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/** Provides access to in-app purchase billing services.
 *
 * @see BillingBackend
 * @see INativeMessageReceiver
 */
public class BillingManager {
	/** The key for the consumable item ID. */
	public static final String BACKEND_KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";
	/** The key for the managed item ID. */
	public static final String BACKEND_KEY_MANAGED_ITEM = "billingmanager.managed.item";
	
	/**
	 * Backends keyed by module identifier. A second successful create with the same identifier
	 * replaces the earlier backend without disposing it.
	 */
	private static HashMap<String, BillingBackend> sBackends = new HashMap<String, BillingBackend>();
	
	/**
	 * The ordinal of each constant is the callback id sent to the native side, so reordering or
	 * inserting constants renumbers every later callback.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_REQUEST_PURCHASE_SUCCESS,
		CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
		CALLBACK_ON_TRANSACTION_RESTORED,
		CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
		CALLBACK_ON_RECEIVED_ITEM_INFORMATION,
		CALLBACK_CREATE_NATIVE_ITEM_INFORMATION,
	};
	
	/**
	 * Stays null until configure is called, and every fire method passes it on as it is.
	 */
	private static INativeMessageReceiver sNativeMessageReceiver = null;
	
	/** Configures the BillingManager for usage via a callback receiver.
	 * 
	 * @param nativeMessageReceiver
	 *            a receiver for callback events
	 */
	public static void configure(final INativeMessageReceiver nativeMessageReceiver) {
		sNativeMessageReceiver = nativeMessageReceiver;
	}
	
	/** Creates a new billing manager backend with the specified class name and identifier string.
	 * 
	 * @param moduleIdentifier
	 *            a string used to identify the manager
	 * @param moduleClass
	 *            the name of the module class to be used
	 * @param backendData
	 *            the backend data arguments used to initialize
	 *             the module instance via the constructor
	 */
	public static boolean create(final String moduleIdentifier,
			final String moduleClass,
			final HashMap<String, String> backendData) {
		boolean success;
		// Null means the reflective construction failed for some reason. Any backend already
		// registered under this identifier is then left in place.
		BillingBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			success = true;
		} else {
			success = false;
		}
		
		return success;
	}
	
	/** Initializes the backend module for the specified billing manager.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the initialization is to be performed
	 */
	public static void init(final String moduleIdentifier) {
		// Precondition: create must have succeeded for this identifier. Otherwise backend is null
		// and the Runnable fails on the UI thread.
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		Activity activity = FrameworkWrapper.getActivity();
		// The backend runs later on the UI thread, so this method returns before init has run.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				backend.init();
			}
		});
	}
	
	/** Disposes the backend module for the specified billing manager.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the disposal is to be performed
	 */
	public static void dispose(final String moduleIdentifier) {
		// Removing the entry first makes later calls for this identifier find nothing, even before
		// dispose has run on the UI thread.
		final BillingBackend backend = sBackends.remove(moduleIdentifier);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/** Requests if in-app purchase is supported.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the support is requested
	 */
	public static void requestInAppPurchaseSupported(final String moduleIdentifier) {
		final BillingBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.isBillingSupported();
				}
			});
		} else {
			// An unknown identifier gets an immediate "not supported" answer on the caller's
			// thread, not on the UI thread.
			fireOnInAppPurchaseSupported(moduleIdentifier, false);
		}
	}
	
	/** Requests all item information and calls back with information on all items individually.
	 * 
	 * @param moduleId
	 *            the module identifier string
	 */
	public static void requestItemInformation(final String moduleId) {
		// An unknown identifier is ignored and no callback follows.
		final BillingBackend backend = sBackends.get(moduleId);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.requestItemInformation();
				}
			});
		}
	}
	
	/** Requests purchase and the specified item ID to be purchased.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param itemId
	 *            the item identifier string
	 */
	public static void requestPurchase(final String modId, final String itemId) {
		// An unknown identifier is ignored, so neither success nor failure is reported for the
		// item.
		final BillingBackend backend = sBackends.get(modId);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.requestPurchase(itemId);
				}
			});
		}
	}
	
	/** Requests restoration of previous purchases.
	 * 
	 * @param modId
	 *            the module identifier string
	 */
	public static void requestRestorePurchases(final String modId) {
		final BillingBackend backend = sBackends.get(modId);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.requestRestoreTransactions();
				}
			});
		}
	}
	
	/** Creates the backend module with the specified identifier and backend arguments.
	 * 
	 * @param moduleId
	 *            the module identifier string passed to the constructor
	 * @param className
	 *            the name of the backend module class
	 * @param backendData
	 *            the backend data arguments used to initialize
	 *             the module instance via the constructor
	 * @return a new backend module instance, or null if it could not be created
	 */
	private static BillingBackend createBackend(final String moduleId,
			final String className,
			final HashMap<String, String> backendData) {
		BillingBackend backend = null;
		try {
			// The cast is unchecked. A class that is not a BillingBackend only fails at
			// newInstance, with a ClassCastException that none of these catches handle.
			Class<? extends BillingBackend> cl = (Class<? extends BillingBackend>) Class.forName(className);
			// getConstructor finds only a public constructor taking exactly (String, HashMap).
			Constructor con = cl.getConstructor(String.class, HashMap.class);
			// An exception thrown by the backend constructor arrives wrapped in
			// InvocationTargetException. Every caught failure leaves backend null.
			backend = (BillingBackend) con.newInstance(moduleId, backendData);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}
	
	/** Calls back when RequestPurchase was successful.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param itemId
	 *            the ID string of the item purchased
	 * @param quantity
	 *            the number of items purchased
	 */
	public static void fireOnRequestPurchaseSuccess(
			final String modId,
			final String itemId,
			final int quantity) {
		// The receiver reads arguments by position: item id, then quantity as a decimal string.
		// For example, a quantity of 3 is sent as "3".
		String[] args = { itemId, String.valueOf(quantity) };
		
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(),
				modId, args);
	}
	
	/** Calls back when RequestPurchase was not successful.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param itemId
	 *            the ID string of the item purchased
	 * @param errorCode
	 *            the error code
	 */
	public static void fireOnRequestPurchaseFailure(final String modId, final String itemId, final BillingError errorCode) {
		// The error is sent as the BillingError ordinal, so reordering that enum changes the codes
		// the receiver sees.
		String[] args = { itemId, String.valueOf(errorCode.ordinal()) };
		
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(),
				modId, args);
	}
	
	/** Calls back when a previous transaction has been restored.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param itemId
	 *            the ID string of the item purchased
	 * @param quantity
	 *            the number of items purchased
	 */
	public static void fireOnTransactionRestored(
			final String modId,
			final String itemId,
			final int quantity) {
		String[] args = { itemId, String.valueOf(quantity) };
		
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(),
				modId, args);
	}
	
	/** Calls back when RequestInAppPurchases' result is available.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param supported
	 *            true if billing is supported
	 */
	public static void fireOnInAppPurchaseSupported(final String modId, final boolean supported) {
		// The boolean is encoded as the string "1" or "0".
		String[] args = { supported ? "1" : "0" };
		
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal(),
				modId, args);
	}
	
	/** Creates the NativeItemInformation instances for each item.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param itemId
	 *            the item ID string
	 * @param itemName
	 *            the item name string
	 * @param itemPrice
	 *            the item price string
	 */
	public static void fireCreateNativeItemInformation(final String modId,
			final String itemId,
			final String itemName,
			final String itemPrice) {
		// The order is id, name, price. The price goes across as a preformatted string and is
		// never parsed here.
		String[] args = { itemId,
				itemName,
				itemPrice };
		
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION.ordinal(),
				modId, args);
	}
	
	/** Calls back when the item information has been received. */
	public static void fireOnReceivedItemInformation(final String modId) {
		// This callback carries no argument array, only the module identifier.
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(),
				modId);
	}
}
