/*
 * Connects the game's billing layer to the Google Play in-app billing service through a bound
 * IInAppBillingService and reports outcomes through static BillingManager callbacks, optionally
 * copying them to an analytics module. init registers the configured items under a module
 * identifier, and the first init that finds no connection creates one shared service connection
 * and one worker thread. isBillingSupported, requestItemInformation, requestPurchase and
 * requestRestoreTransactions only queue a Runnable, which the worker thread runs once the service
 * is bound. A purchase leaves the worker thread as a request code stored in pendingPurchases and
 * comes back through onActivityResult, which verifies the signed data, fires the result and
 * consumes consumable items; dispose unbinds the service and stops the worker once no module data
 * is left.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.billing.Purchase;
import com.hg.android.cocos2dx.hgutil.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**Class for performing Google Play InApp-Purchases.
 * This Manager needs at least one InApp-Item Identifier string specifying the item identifiers in the setup hashmap,
 * e.g. <code>billingmanager.consumable.item.0</code>. The optional entry <code>googleplay.analytics.module</code>
 * names the analytics module which receives billing events.
 */
public class BillingBackendGooglePlay implements BillingBackend, IActivityResultListener
{	
	/**
	 * Setup key read by init for the public key that Security.verifyPurchase checks purchase
	 * signatures against.
	 */
	public static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.developer.key";
	/**
	 * Setup key read by init; when present, the purchase popup view, purchase results and
	 * e-commerce events are sent to the named analytics module.
	 */
	public static final String BACKEND_KEY_ANALYTICS_MODULE = "googleplay.analytics.module";

	public static final String LOG_TAG = "BillingBackend-GooglePlay";
	
	/**
	 * Response code the billing service uses for success; getResponseCodeFromBundle also yields it
	 * when the bundle holds a code of an unexpected type.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	
	/**
	 * Guards the informational and error logging; only the error for an unknown request code in
	 * onActivityResult is logged regardless of it.
	 */
	boolean enableLogs = false;
	
	/**
	 * Null unless the setup names an analytics module; each analytics call checks it first.
	 */
	String mAnalyticsModule = null;

	/**
	 * Set by the latest init call; the queued Runnables and dispose read it when they run, not
	 * when they are queued, so a later init with another id changes which module they act on.
	 */
	private String moduleIdentifier;
	
	/**
	 * Created together with mServiceConn by init and set to null by dispose; every request method
	 * queues its work here.
	 */
	private BillingWorkerThread workerThread;
	
	/**
	 * Item lists and developer key per module identifier; its emptiness decides whether dispose
	 * tears down the shared connection.
	 */
	HashMap<String, BillingData> backendData_ = new HashMap<String, BillingData>();
	
	/**
	 * Maps the request code returned by PluginRegistry to the module and item of a purchase in
	 * flight; entries are added on the worker thread and removed in onActivityResult.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, PendingRequest> pendingPurchases = new HashMap<Integer, PendingRequest>();
	
	/** Service Access to the Billing Backend */
	IInAppBillingService mService; 
	/** Connection to the Billing Backend */
	ServiceConnection mServiceConn;
	
	
	/**Initialise Billing Backend with the given setup
	 * @param id		The identifier of the setup for this module. This string is later passed as first parameter to the
	 * BillingManager callbacks fired by this backend implementation
	 * @param setupData		Setup for this Module. The entries <code>billingmanager.consumable.item.0, billingmanager.consumable.item.1, ...</code>
	 * configure in-app items which can be consumed by the user while the entries <code>billingmanager.managed.item.0, billingmanager.managed.item.1, ...</code>
	 * configure in-app items which are not consumed after purchase.
	 */
	@Override
	public void init(String id, HashMap<String, String> setupData)
	{
		if (enableLogs)
		{
			Log.i(LOG_TAG, "BillingBackendGooglePlay: init("+id+")");
		}
		this.moduleIdentifier = id;
		BillingData data = new BillingData();
		
		
		// Items are read from consecutive numbered keys starting at 0 and the loop stops at the
		// first missing index; with keys .0, .1 and .3 only the first two are registered.
		int index = 0;
		String itemIdentifier = Utility.getStringProperty("billingmanager.consumable.item."+index, setupData, null);
		while (itemIdentifier!=null)
		{
			ItemData itemData = new ItemData(itemIdentifier, true);
			data.itemData_.add(itemData);
			index++;
			if (enableLogs)
			{
				Log.i(LOG_TAG, "BillingBackendGooglePlay: Register consumeable Item "+itemIdentifier);
			}
			itemIdentifier = Utility.getStringProperty("billingmanager.consumable.item."+index, setupData, null);
		}
		// Managed items follow the same numbering from 0 and are stored with isConsumeable false,
		// so their purchases are not consumed.
		index = 0;
		itemIdentifier = Utility.getStringProperty("billingmanager.managed.item."+index, setupData, null);
		while (itemIdentifier!=null)
		{
			ItemData itemData = new ItemData(itemIdentifier, false);
			data.itemData_.add(itemData);
			index++;
			if (enableLogs)
			{
				Log.i(LOG_TAG, "BillingBackendGooglePlay: Register managed Item "+itemIdentifier);
			}
			itemIdentifier = Utility.getStringProperty("billingmanager.managed.item."+index, setupData, null);
		}
		
		// Shared by all modules: a later init overwrites it, with null when its setup has no such
		// entry.
		mAnalyticsModule = Utility.getStringProperty(BACKEND_KEY_ANALYTICS_MODULE, setupData, null);
		
		// Load a developer key
		String developerKey = Utility.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, setupData, "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
		data.developerKey = developerKey;
				
		// Registering under an id that is already present replaces its earlier data.
		backendData_.put(id, data);
		
		// Only an init that finds no connection creates the connection and the worker thread;
		// later inits reuse them.
		if (mServiceConn==null)
		{
			if (enableLogs)
			{
				Log.i(LOG_TAG, "BillingBackendGooglePlay: Create service connection and worker thread");
			}
			
			// Binding is asynchronous: mService stays null until onServiceConnected, and the
			// worker thread blocks until then.
			mServiceConn = new ServiceConnection() 
			{
			   @Override
			   public void onServiceDisconnected(ComponentName name) 
			   {
			       // Clearing the reference makes the worker thread wait again before running its
			       // next queued request.
			       mService = null;
			   }

			   @Override
			   public void onServiceConnected(ComponentName name,
			      IBinder service) 
			   {
			       mService = IInAppBillingService.Stub.asInterface(service);
			       // Wake the worker thread, which waits for the service before processing requests
			       synchronized (workerThread)
			       {
			    	   workerThread.notify();
			       }
			   }
			};	

			// The thread must exist before bindService, because onServiceConnected synchronizes on
			// it and notifies it.
			workerThread = new BillingWorkerThread();
			workerThread.start();
						
			// Start the Services on the current Activity
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		    // Restricting the intent to the Play Store package makes it explicit, which
		    // bindService requires on current Android versions.
		    serviceIntent.setPackage("com.android.vending");
		    // Bound through getActivity, and dispose unbinds through the same call.
		    getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	public void dispose()
	{
		if (enableLogs)
		{
			Log.i(LOG_TAG, "BillingBackendGooglePlay: dispose("+moduleIdentifier+")");
		}
		// Only the entry of the current moduleIdentifier is removed.
		backendData_.remove(moduleIdentifier);
		// The shared connection is torn down only when no module data remains.
		if (backendData_.size()==0 && mServiceConn!=null)
		{
			// Stop the Service which still might connected
			if (enableLogs)
			{
				Log.i(LOG_TAG, "BillingBackendGooglePlay: destroy service connection and worker thread");
			}
			
			getActivity().unbindService(mServiceConn);
			// Lets the worker loop exit; Runnables still in the queue are not run.
			workerThread.dispose();
			workerThread = null;
		}
	}
	
	/**Checks whether in-app billing is supported and reports the result to the BillingManager */
	@Override
	public void isBillingSupported()
	{
		// Runs on the worker thread, so the blocking service call stays off the caller's thread.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (enableLogs)
				{
					Log.i(LOG_TAG, "BillingBackendGooglePlay: isBillingSupported("+moduleIdentifier+")");
				}
				
				String packageName = getActivity().getPackageName();
				try 		           
				{
					// 3 is the billing API version and "inapp" the item type; the same pair is
					// passed to the service calls of this class.
					int response = mService.isBillingSupported(3, packageName, "inapp");
					if (enableLogs)
					{
						Log.i(LOG_TAG, "BillingBackendGooglePlay: isBillingSupported returned response: "+response);
					}
					if (response==BILLING_RESPONSE_RESULT_OK)
					{
						BillingManager.fireOnInAppPurchaseSupported(BillingBackendGooglePlay.this.moduleIdentifier, true);
						return;
					}
				}
				catch (RemoteException e)
				{
					if (enableLogs)
					{
						Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
					}
				}
				// Both a non-OK response and a caught RemoteException end in a false callback.
				BillingManager.fireOnInAppPurchaseSupported(BillingBackendGooglePlay.this.moduleIdentifier, false);
			}
		};
		workerThread.scheduleRunnable(r);
	}
	
	/**Queries the store details of all registered items */
	@Override
	public void requestItemInformation()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (enableLogs)
				{
					Log.i(LOG_TAG, "BillingBackendGooglePlay: isBillingSupported("+moduleIdentifier+")");
				}

				// Without data for the module nothing is fired, not even the finished callback.
				BillingData backendData = backendData_.get(moduleIdentifier); 
						
				if (backendData != null)
				{
					ArrayList<String> itemIDsList = new ArrayList<String>();
					// Collect the identifiers of all registered products
					for (int k = 0, n=backendData.itemData_.size(); k < n; k++)
					{
						if (enableLogs)
						{
							Log.i(LOG_TAG, "BillingBackendGooglePlay: Request Info for Item: "+backendData.itemData_.get(k).itemIdentifier);
						}
						itemIDsList.add(backendData.itemData_.get(k).itemIdentifier);
					}
					
					Bundle querySkus = new Bundle();
					// The service reads the item identifiers from the ITEM_ID_LIST key of this
					// bundle.
					querySkus.putStringArrayList("ITEM_ID_LIST", itemIDsList);
					String packageName = getActivity().getPackageName();

					try
					{
						Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
						// A bundle without RESPONSE_CODE gives -1 and skips parsing, but the
						// finished callback below still fires.
						int response = getResponseCodeFromBundle(skuDetails);
						if (enableLogs)
						{
							Log.i(LOG_TAG, "BillingBackendGooglePlay: getSkuDetails returned response: "+response);
						}
						if (response==BILLING_RESPONSE_RESULT_OK)
						{
							// Each entry is one item's store details as a JSON string.
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							
							if (enableLogs)
							{
								Log.i(LOG_TAG, "BillingBackendGooglePlay: Response contains "+responseList.size()+" items");
							}

							for (String thisResponse : responseList) 
							{
								JSONObject object = new JSONObject(thisResponse);
								String itemIdentifier = object.getString("productId");
								String itemPriceEncoded = object.getString("price");
								String itemName = object.getString("title");
								// The store sends prices in millionths of the currency unit;
								// 1990000 micros becomes 1.99.
								double itemPrice = object.getLong("price_amount_micros")/1000000d;
								String itemCurrency = object.getString("price_currency_code");
								
								if (enableLogs)
								{
									Log.i(LOG_TAG, "BillingBackendGooglePlay: received item information: " + itemIdentifier + " Name: " + itemName + " Price: " + itemPriceEncoded);
								}
							
								// Look for this item:
								ArrayList<ItemData> itemList = backendData_.get(moduleIdentifier).itemData_;
								// The cached numeric price and currency are what onActivityResult
								// later reports to analytics.
								for (int k = 0, n=itemList.size(); k < n; k++)
								{
									ItemData item = itemList.get(k);
									if (item.itemIdentifier.equals(itemIdentifier))
									{
										item.setItemName(itemName); // (Name of item as entered in Developer Console)
										item.setItemPrice(itemPrice); // (numeric price of item)
										item.setItemCurrency(itemCurrency); // (currency code for price of item)
										break;
									}
								}
								
								// The display price string from the store is passed on as it is,
								// not the parsed number.
								BillingManager.fireOnReceivedItemInformation(BillingBackendGooglePlay.this.moduleIdentifier, itemIdentifier, itemName, itemPriceEncoded);
							}
						}
					}
					catch (RemoteException e)
					{
						if (enableLogs)
						{
							Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
						}
					}
					catch (JSONException e)
					{
						if (enableLogs)
						{
							Log.e(LOG_TAG, "BillingBackendGooglePlay: exception parsing the server response", e);
						}
					}		
					// Fired after success, a non-OK response or a caught exception; a JSON error
					// stops the loop, so entries after the bad one get no item callback.
					BillingManager.fireOnReceivedItemInformationFinished(BillingBackendGooglePlay.this.moduleIdentifier);
				}
				else
				{   
					if (enableLogs)
					{
						Log.w(LOG_TAG, "BillingBackendGooglePlay: invalid module");
					}
				}
			}
		};
		workerThread.scheduleRunnable(r);
	}
	
	/**Starts the purchase flow for the given item */
	@Override
	public void requestPurchase(final String itemID)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (enableLogs)
				{
					Log.i(LOG_TAG, "BillingBackendGooglePlay: requestPurchase("+moduleIdentifier+", "+itemID+")");
				}
				
				String packageName = getActivity().getPackageName();
				try
				{
					// The last argument, a developer payload, is null, so no payload is attached
					// to the purchase.
					Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, itemID, "inapp", null);
					int response = getResponseCodeFromBundle(buyIntentBundle);
					if (enableLogs)
					{
						Log.i(LOG_TAG, "BillingBackendGooglePlay: getBuyIntent returned response: "+response);
					}
					if (response==BILLING_RESPONSE_RESULT_OK)
					{
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						PendingRequest request = new PendingRequest(moduleIdentifier, itemID);
						// Compute a code for this request
						int requestCode = PluginRegistry.registerActivityResultListener(BillingBackendGooglePlay.this);
						// Stored before the purchase screen starts, since onActivityResult looks
						// the code up and fires nothing for codes it cannot find.
						pendingPurchases.put(requestCode, request);
						if (enableLogs)
						{
							Log.i(LOG_TAG, "BillingBackendGooglePlay: RequestCode for purchasing item "+itemID+": "+requestCode);
						}
						
						// Recorded as a view just before the purchase screen opens.
						if (mAnalyticsModule!=null)
							AnalyticsManager.enterView(mAnalyticsModule, "HG:GooglePlayBillingPopup");
						
						// The result comes back later through onActivityResult with this request
						// code; an empty Intent is passed as fill-in and no flags are changed.
						getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						return;
					}
				}
				catch (RemoteException e)
				{
					if (enableLogs)
					{
						Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
					}
				}
				catch (IntentSender.SendIntentException e)
				{
					if (enableLogs)
					{
						Log.e(LOG_TAG, "BillingBackendGooglePlay: exception sending purchase intent", e);
					}
				}
				
				// Reached on a non-OK getBuyIntent response or either caught exception, reporting
				// the purchase as failed.
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemID, BillingManager.ERROR_UNKNOWN);
			}
		};
		workerThread.scheduleRunnable(r);
	}

	/**Restores all purchases owned by the user */
	@Override
	public void requestRestoreTransactions()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (enableLogs)
				{
					Log.i(LOG_TAG, "BillingBackendGooglePlay: requestRestoreTransactions("+moduleIdentifier+")");
				}
				// A null token asks the service for the first page of owned items.
				restoreTransactionRecursive(moduleIdentifier, null);
			}
		};
		workerThread.scheduleRunnable(r);
	}
	

	/**Handles the result of the purchase flow */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (enableLogs)
		{
			Log.i(LOG_TAG, "BillingBackendGooglePlay: Received activity result: "+requestCode);
		}
		// Look up the request for this intent:
		// Try to remove the request. If we find it, it wasn't processed.
		PendingRequest request = pendingPurchases.remove(requestCode);
		// Unregister this request
		PluginRegistry.unregisterActivityResultListener(requestCode);
		
		// Removal and unregistering happen before any check, so each request code is handled at
		// most once; an unknown code fires no callback at all.
		if (request==null)
		{
			Log.e(LOG_TAG, "BillingBackendGooglePlay: Cannot find a pending request for code "+requestCode);
			// Invalid Request
		}
		else
		{
			final String itemIdentifier = request.itemIdentifier;
			final String moduleIdentifier = request.moduleIdentifier;
			
			if (enableLogs)
			{
				Log.i(LOG_TAG, "BillingBackendGooglePlay: Pending Request Info: "+moduleIdentifier+" Item: "+itemIdentifier);
			}
			
			// Without result data neither the response code nor the purchase can be read, so the
			// purchase fails at once.
			if (data==null)
			{
				if (enableLogs)
				{
					Log.e(LOG_TAG, "BillingBackendGooglePlay: Purchase failed, as we didn't receive any response data");
				}
				// No result data was delivered
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, BillingManager.ERROR_UNKNOWN);
				return;
			}
			// A missing RESPONSE_CODE extra defaults to 0, which counts as success.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Only this branch can complete a purchase; any inner check that fails ends at the
			// failure callback at the end of the branch.
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) 
			{
				if (purchaseData!=null && dataSignature!=null)
				{
					try
					{
						Purchase purchase = new Purchase(purchaseData, dataSignature);
		
						// The signed data must name the item this request was started for; a
						// mismatch fails the purchase.
						if (purchase.getSku().equals(itemIdentifier))
						{
							BillingData backendData = backendData_.get(moduleIdentifier);
			
							if (backendData != null)
							{
								// Checked with the key from the module's setup; completion is
								// fired only for data that passes.
								boolean verified = Security.verifyPurchase(backendData.developerKey, purchaseData, dataSignature);
								if (verified)
								{
									if (enableLogs)
									{
										Log.i(LOG_TAG, "BillingBackendGooglePlay: Purchase Success");
									}
									
									// Report the purchase to the analytics module
									if (mAnalyticsModule!=null)
									{
										ArrayList<ItemData> itemList = backendData_.get(moduleIdentifier).itemData_;
										// Stays 0 when no item information was received for the
										// item, which suppresses the e-commerce event below.
										double price = 0.0f;
										String currencyCode = null;
										int index = 0, max = itemList.size();
										while (index < max) 
										{
											ItemData item = itemList.get(index);
											if (item.itemIdentifier.equals(itemIdentifier))
											{
												price = item.getItemPrice();
												currencyCode = item.getItemCurrency();
												break;
											}
											index++;
										}
										
										// Both values come from requestItemInformation's cache; an
										// item cached at 1.99 with currency EUR is reported once
										// with quantity 1 under the order id.
										if ((price>0d) && currencyCode!=null)
										{
											AnalyticsManager.trackEcommercEvent(mAnalyticsModule, purchase.getOrderId(), "GooglePlay", price, itemIdentifier, itemIdentifier, currencyCode, 1);
										}
									}
									
									// The item identifier is logged as the event name and the
									// outcome as its value.
									trackBillingResult(itemIdentifier, "SUCCESS");

									// Completion is fired before consumption is requested, and the
									// consume call runs synchronously on the thread that delivered
									// the result.
									BillingManager.fireOnCompleteTransaction(moduleIdentifier, itemIdentifier, 1);
									
									// Managed items and identifiers missing from the module's list
									// are kept, because getIsConsumeableItem returns false for
									// both.
									if (backendData.getIsConsumeableItem(itemIdentifier))
									{
										// Recylce item purchase
										if (enableLogs)
										{
											Log.i(LOG_TAG, "BillingBackendGooglePlay: Consuming purchase: " + purchase.getToken());
										}
										requestConsumePurchase(purchase.getToken());
									}
									return;
								}
								else
								{
									if (enableLogs)
									{
										Log.e(LOG_TAG, "BillingBackendGooglePlay: Signature verification failed");
									}
									trackBillingResult(itemIdentifier, "ERROR: Signature verification Failed");
								}
							}
							else
							{
								if (enableLogs)
								{
									Log.e(LOG_TAG, "BillingBackendGooglePlay: invalid module");
								}
								trackBillingResult(itemIdentifier, "ERROR: Invalid Billing Module");
							}
						}
						else
						{
							if (enableLogs)
							{
								Log.e(LOG_TAG, "BillingBackendGooglePlay: Unexpected Item Identifier in purchase data: "+purchase.getSku());
							}
							trackBillingResult(itemIdentifier, "ERROR: Unexpected Item Identifier");
						}
					}
					catch (JSONException e)
					{
						if (enableLogs)
						{
							Log.e(LOG_TAG, "BillingBackendGooglePlay: exception parsing the server response", e);
						}
						trackBillingResult(itemIdentifier, "ERROR: Invalid Server Response");
					}
				}
				else
				{
					if (enableLogs)
					{
						Log.e(LOG_TAG, "BillingBackendGooglePlay: Could not determine purchase or signature data");
					}
				}

				// Reached by every failed check inside the success branch, including missing
				// purchase or signature data.
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, BillingManager.ERROR_UNKNOWN);
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				// The purchase screen returned OK but the billing service reported a non-zero
				// response code.
				if (enableLogs)
				{
					Log.e(LOG_TAG, "BillingBackendGooglePlay: Error processing purchase request");
				}
				trackBillingResult(itemIdentifier, "ERROR: Cannot process request");
				
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, BillingManager.ERROR_UNKNOWN);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				if (enableLogs)
				{
					Log.e(LOG_TAG, "BillingBackendGooglePlay: Error processing purchase request: User cancelled");
				}
				trackBillingResult(itemIdentifier, "CANCELED");
				
				// A cancellation is reported as ERROR_USER_CANCELED. Every other failure in this
				// method uses ERROR_UNKNOWN.
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, BillingManager.ERROR_USER_CANCELED);
			}
			else
			{
				if (enableLogs)
				{
					Log.e(LOG_TAG, "BillingBackendGooglePlay: Error processing purchase request: Unkown error");
				}
				trackBillingResult(itemIdentifier, "ERROR: unkown error");				
				BillingManager.fireOnFailedTransaction(moduleIdentifier, itemIdentifier, BillingManager.ERROR_UNKNOWN);
			}
		}
	}
	
	/**
	 * Callers pass the item identifier as event; nothing is logged when no analytics module is
	 * set.
	 */
	private void trackBillingResult(String event, String result)
	{
		if (mAnalyticsModule!=null)
		{
			AnalyticsManager.logEventWithParameters(mAnalyticsModule, "HG:InAppPurchase", event, result);
		}		
	}

	/** Data Object which contains information about a purchase */
	class PendingRequest
	{
		/**
		 * Snapshot of module and item taken when the purchase screen is started, so the result is
		 * reported to that module even if moduleIdentifier changes meanwhile.
		 */
		public PendingRequest(String moduleIdentifier, String itemId)
		{
			this.itemIdentifier = itemId;
			this.moduleIdentifier = moduleIdentifier;
		}
		/** The module this request is derived from */
		public final String moduleIdentifier;
		
		/** The identifier of the in-app item for which we've asked the server to purchase this item */
		public final String itemIdentifier;
	}
		
	
	/**
	 * Runs on the worker thread and walks the owned-items pages: each call handles one page, then
	 * calls itself with the next continuation token until the service returns none.
	 */
	private void restoreTransactionRecursive(final String moduleIdentifier, final String continuationToken)
	{
		try
		{
			String packageName = getActivity().getPackageName();
			// A RemoteException here ends the restore with only a log entry; no callback tells the
			// manager that the restore failed or finished.
			Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", continuationToken); 
			int response = getResponseCodeFromBundle(ownedItems);
			if (enableLogs)
			{
				Log.i(LOG_TAG, "BillingBackendGooglePlay: getPurchases returned response: "+response);
			}
			if (response==BILLING_RESPONSE_RESULT_OK)
			{
				// The three lists are read in parallel: entry i of each belongs to the same
				// purchase.
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String nextContinuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
				if (signatureList!=null && ownedSkus!=null && purchaseDataList!=null)
				{
					for (int purchaseIdx = 0; purchaseIdx < purchaseDataList.size(); ++purchaseIdx) 
					{
						String purchaseData = purchaseDataList.get(purchaseIdx);
						String signature = signatureList.get(purchaseIdx);
						String sku = ownedSkus.get(purchaseIdx);
						
						if (enableLogs)
						{
							Log.i(LOG_TAG, "BillingBackendGooglePlay: Restoring purchase for item "+sku);
						}
						
						// Looked up for each purchase, so a module removed during the restore
						// stops it midway without further callbacks.
						BillingData backendData = backendData_.get(moduleIdentifier); 
						if (backendData != null)
						{
							// Purchases whose signature fails are skipped with a log entry; the
							// others are still restored.
							boolean verified = Security.verifyPurchase(backendData.developerKey, purchaseData, signature);
							if (verified)
							{
								try
								{
									Purchase restoredPurchase = new Purchase(purchaseData, signature);
									if (enableLogs)
									{
										Log.i(LOG_TAG, "BillingBackendGooglePlay: Restore Success");
									}
		
									// Fire restore transaction event:
									BillingManager.fireOnRestoreTransaction(moduleIdentifier, sku, 1);
									
									// Consumable restores are consumed right away, so the store no
									// longer lists them as owned on a later restore.
									if (backendData.getIsConsumeableItem(sku))
									{
										// Recylce 
										if (enableLogs)
										{
											Log.i(LOG_TAG, "BillingBackendGooglePlay: Consuming purchase: " + restoredPurchase.getToken());
										}
										requestConsumePurchase(restoredPurchase.getToken());
									}
								}
								catch (JSONException e)
								{
									if (enableLogs)
									{
										Log.e(LOG_TAG, "BillingBackendGooglePlay: exception parsing the server response", e);
									}
								}
							}
							else
							{
								if (enableLogs)
								{
									Log.e(LOG_TAG, "BillingBackendGooglePlay: Signature verification failed");
								}
							}
						}
						else
						{
							if (enableLogs)
							{
								Log.e(LOG_TAG, "BillingBackendGooglePlay: invalid module");
							}
							// Failed, invalid module
							return;
						}
					}
					
					// if continuationToken != null, call getPurchases again and follow the same process above
	                if (nextContinuationToken != null) 
	                {
	                	// The next page is requested only after every purchase of this page was
	                	// handled; each page adds one level of recursion.
	                	restoreTransactionRecursive(moduleIdentifier, nextContinuationToken);
	                }
	                
	                // Nothing more to attempt here
	                return;
				}
				else
				{
					if (enableLogs)
					{
						Log.e(LOG_TAG, "BillingBackendGooglePlay: error restoring transactions: Invalid data");
					}
				}
			}
		}
		catch (RemoteException e)
		{
			if (enableLogs)
			{
				Log.e(LOG_TAG, "BillingBackendGooglePlay: exception calling the service", e);
			}
		}
	}
	
	/**
	 * The bind, unbind and every package-name lookup use the activity from
	 * Application.getInstance.
	 */
	private Activity getActivity()
	{
		return Application.getInstance();
	}
	
	/**Recycle this purchase */
	private void requestConsumePurchase(String token)
	{
		// A RemoteException is ignored, so a failed consume is not reported to the manager.
		String packageName = getActivity().getPackageName();
		try
		{
			mService.consumePurchase(3, packageName, token);
		}
		catch (RemoteException ignored)
		{
		}
	}
	
	
	/**
	 * Returns -1 when the key is missing, the value for an Integer, a Long narrowed to int, and 0
	 * for any other type.
	 */
	private int getResponseCodeFromBundle(Bundle bundle)
	{
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null)
		{
			return -1;
		}
		else
		{
			if (responseCode instanceof Integer)
			{
				return ((Integer)responseCode).intValue();
			}
			else
			if (responseCode instanceof Long)
			{
				return (int)((Long)responseCode).longValue();
			}
			else
			{
				// 0 equals BILLING_RESPONSE_RESULT_OK, so callers proceed as on success.
				return 0;
			}
		}
	}

	/** Data Object which contains information about an item */
	class BillingData
	{
		/**
		 * Public key used for the signature checks of this module's purchases.
		 */
		public String developerKey;
		
		/**
		 * Filled in setup order: consumable items first, then managed ones.
		 */
		public ArrayList<ItemData> itemData_ = new ArrayList<ItemData>();
	
		private BillingData()
		{
		}
	
		/** returns true if the given item-identifier is a consumable item */
		public boolean getIsConsumeableItem(String itemIdentifier)
		{
			// Linear search returning the flag of the first matching identifier; an identifier not
			// in the list returns false.
			for (int k = 0, n=itemData_.size(); k < n; k++)
			{
				if (itemData_.get(k).itemIdentifier.equals(itemIdentifier))
				{
					return itemData_.get(k).isConsumeable;
				}
			}
			return false;
		}
	}
	
	/** A registered in-app item together with its cached store details */
	class ItemData
	{
		public ItemData(String itemIdentifier, boolean isConsumeable)
		{
			this.itemIdentifier = itemIdentifier;
			this.isConsumeable = isConsumeable;
		}
		/** The identifier of the in-app item */
		final String itemIdentifier;
		/**
		 * Decides whether a successful or restored purchase of the item is consumed.
		 */
		final boolean isConsumeable;
		
		public void setItemPrice(double aItemPrice)
		{
			this.itemPrice = aItemPrice;
		}
		public double getItemPrice()
		{
			return itemPrice;
		}
		
		public void setItemName(String aItemName)
		{
			this.itemName = aItemName;
		}
		public String getItemName()
		{
			return itemName;
		}
		
		public void setItemCurrency(String aItemCurrency)
		{
			this.itemCurrency = aItemCurrency;
		}
		public String getItemCurrency()
		{
			return itemCurrency;
		}
		
		/**
		 * Remain 0.0, null and null until requestItemInformation finds the item in the store's
		 * answer.
		 */
		private double itemPrice;
		private String itemName;
		private String itemCurrency;
	}
	
	/**
	 * Single consumer of queued requests, so service calls run one at a time in the order they
	 * were scheduled.
	 */
	class BillingWorkerThread extends Thread
	{
		public BillingWorkerThread()
		{
			super("BillingWorkerThread");
		}
		
		/**
		 * A concurrent queue lets request methods add from any thread while this thread polls.
		 */
		private Queue<Runnable> workerQueue = new ConcurrentLinkedQueue<Runnable>();
		
		/**
		 * Set to false by dispose; run checks it before waiting, after waking and between
		 * requests.
		 */
		private boolean isActive = true;
		
		@Override
		public void run()
		{
			// Each pass runs at most one request, then checks isActive again.
			while (isActive)
			{
				// Wait for a valid service connection and a queued request
				while (mService==null || workerQueue.size()==0)
				{					
					// wait and notify both need this monitor; scheduleRunnable, dispose and
					// onServiceConnected notify on the same object.
					synchronized(this)
					{
						try 
						{
							// Checked again under the lock: a notify that came after the check
							// above would otherwise be lost and leave the request unanswered.
							if (isActive && (mService==null || workerQueue.size()==0))
							{
								this.wait();
							}
						}
						catch (InterruptedException ignored)
						{
						}
					}
					// After a wake by dispose the thread ends without running further requests.
					if (!isActive)
					{
						return;
					}
				}
				// Polled outside the lock; the concurrent queue handles adds that happen at the
				// same time.
				Runnable runner = workerQueue.poll();
				if (runner!=null)
				{
					runner.run();
				}
			}			
		}

		public void scheduleRunnable(Runnable r)
		{
			// Added before notifying, so the woken thread's recheck under the lock finds the
			// request.
			workerQueue.add(r);
			// Wake up the worker thread to process the new request
			synchronized(BillingWorkerThread.this)
			{		
				this.notify();
			}
		}
	
		public void dispose()
		{
			// Cleared before notifying so that the woken thread sees it and returns.
			isActive = false;
			
			// Wake up the worker thread so it can finish
			synchronized(BillingWorkerThread.this)
			{		
				this.notify();
			}
		}
	}
}
