/*
 * Connects the app to the Play Store in-app billing service and turns its results into
 * BillingManager callbacks for one module. The constructor reads the configuration and the
 * registered items, and init binds the service. Until onServiceConnected supplies the binder,
 * processRequest queues the background requests for support checks, item details and restores;
 * after that it runs them at once. Purchases run differently: requestPurchase remembers the item,
 * and the result arrives later through onActivityResult, which verifies the signature, reports,
 * tracks analytics and consumes consumable items. The per-request flags, the pending item and the
 * item map are shared by all these paths.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.hg.android.cocos2dx.hgutil.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingBackendGooglePlay implements BillingBackend, ServiceConnection, IActivityResultListener {

	static final String LOG_TAG = "BillingBackend-GooglePlay";
	
	// Backend settings
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	private static final String BACKEND_KEY_ANALYTICS_MODULE = "googleplay.analytics.module";
	private static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.developer.key";
	
	// Configuration data
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mAnalyticsModule;
	private final String mDeveloperKey;
	
	// State data
	private final ArrayList<AsyncTask<IInAppBillingService, Void, ?>> mPendingRequests;
	/**
	 * Each of these three flags is set when its request is issued and cleared in onPostExecute. A
	 * repeated call while the flag is set is ignored and gets no callback of its own.
	 */
	private boolean mInAppBillingSupportedRequestActive;
	private boolean mItemInformationRequestActive;
	private boolean mRestoreTransactionsRequestActive;
	
	// Service connection
	private IInAppBillingService mService;

	/**
	 * Item of the last purchase that started successfully. onActivityResult uses it for failure
	 * reports and as the fallback product id.
	 */
	private String mPendingPurchaseItem;
	/**
	 * Code returned by PluginRegistry in init, so activity results can be routed back here;
	 * dispose uses it to unregister.
	 */
	private int mPurchaseRequestCode;
	
	/**
	 * Registered items keyed by product id; whether an item is consumable decides if it is
	 * consumed after purchase or restore.
	 */
	private final HashMap<String, ItemData> mItemData;
	
	public BillingBackendGooglePlay(final String rModuleIdentifier, final HashMap<String, String> rConfigurationData) {
		
		mModuleIdentifier = rModuleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, rConfigurationData, false);
		mAnalyticsModule = FrameworkWrapper.getStringProperty(BACKEND_KEY_ANALYTICS_MODULE, rConfigurationData, null);
		mDeveloperKey = FrameworkWrapper.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, rConfigurationData, null);
		
		mPendingRequests = new ArrayList<AsyncTask<IInAppBillingService,Void,?>>();
		mInAppBillingSupportedRequestActive = false;
		mItemInformationRequestActive = false;
		mRestoreTransactionsRequestActive = false;
		
		mItemData = new HashMap<String, ItemData>();
		// Any configuration key with one of the two prefixes registers its value as an item id. If
		// two keys name the same id, the one iterated last wins, and the HashMap order decides
		// which that is.
		for (String key:rConfigurationData.keySet()) {
			
			String itemIdentifier = rConfigurationData.get(key);
			
			if (key.startsWith("billingmanager.consumable.item")) {	
				mItemData.put(itemIdentifier, new ItemData(itemIdentifier, true));
				
			} else if (key.startsWith("billingmanager.managed.item")) {	
				mItemData.put(itemIdentifier, new ItemData(itemIdentifier, false));
			}
		}
		
		// Construction fails with IllegalArgumentException when there is no developer key or no
		// item, so a created instance always has both.
		if (mDeveloperKey == null || mItemData.size() == 0) {
			
			Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG, "    ERROR initializing the plugin");
			
			if (mDeveloperKey == null)
				Log.e(LOG_TAG, "    Missing developer key, use " + BACKEND_KEY_DEVELOPER_KEY + "to set a valid developer key");
			
			if (mItemData.size() == 0)
				Log.e(LOG_TAG, "    No items were registered, use either billingmanager.managed.item.<item index> or billingmanager.managed.item.<item index> to register items");
			
			throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier);
		}
	}
	
	@Override
	public void init() {
		
		// Registration comes before binding, so a request code exists before any purchase can be
		// launched.
		mPurchaseRequestCode = PluginRegistry.registerActivityResultListener(this);
		
		Activity activity = FrameworkWrapper.getActivity();
		
		// The intent is restricted to the store package, and BIND_AUTO_CREATE starts the service
		// if needed. Binding completes asynchronously in onServiceConnected.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
	    activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

		if (mEnableDebugLogs) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Managed Items:");
			boolean managedItemsRegistered = false;
			for (ItemData itemData:mItemData.values()) {
				
				if (itemData.getIsConsumable() == false) { // Log managed items
					
					Log.i(LOG_TAG, "        " + itemData.getItemIdentifier());
					managedItemsRegistered = true;
				}
			}
			if (managedItemsRegistered == false) {
				Log.i(LOG_TAG, "        none");
			}
			Log.i(LOG_TAG, "    Consumable Items:");
			boolean consumableItemsRegistered = false;
			for (ItemData itemData:mItemData.values()) {
				if (itemData.getIsConsumable() == true) { // Log consumable items
					
					Log.i(LOG_TAG, "        " + itemData.getItemIdentifier());
					consumableItemsRegistered = true;
				}
			}
			if (consumableItemsRegistered == false) {
				Log.i(LOG_TAG, "        none");
			}
			Log.i(LOG_TAG, "    Analytics Module: " + mAnalyticsModule);
			Log.i(LOG_TAG, "    Developer Key: " + mDeveloperKey);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public void dispose() {

		if (mEnableDebugLogs == true) {
		
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// The unbind happens only while a service reference is held, so after
		// onServiceDisconnected has cleared mService no unbind is done here.
		PluginRegistry.unregisterActivityResultListener(mPurchaseRequestCode);
		if (mService != null) {
			
		    FrameworkWrapper.getActivity().unbindService(this);
			mService = null;
		}
	}

	@Override
	public void isBillingSupported() {
		
		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): isBillingSupported()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		// Only one support check runs at a time; a second call before onPostExecute returns
		// without effect.
		if (!mInAppBillingSupportedRequestActive) {
			
			mInAppBillingSupportedRequestActive = true;
			
			AsyncTask<IInAppBillingService, Void, Integer> task = new AsyncTask<IInAppBillingService, Void, Integer>() {
				@Override
				protected Integer doInBackground(IInAppBillingService... params) {
					
					return BillingAPI.isBillingSupported(params[0]);
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					if (mEnableDebugLogs == true) {
						
						Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): isBillingSupported()");
						Log.i(LOG_TAG, "    Result: " + result);
						Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
					}
					mInAppBillingSupportedRequestActive = false;
					// A response of 0 is reported as supported. Any other value, including the 6
					// used for unexpected bundle types elsewhere, is reported as unsupported.
					if (result.intValue() == 0) {
						BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, true);	
					}
					else {
						BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, false);	
					}
				}
			};
			
			processRequest(task);
		}
	}

	@Override
	public void requestItemInformation() {
		
		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): requestItemInformation()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		if (!mItemInformationRequestActive) {
			
			mItemInformationRequestActive = true;
			
			AsyncTask<IInAppBillingService, Void, Bundle> task = new AsyncTask<IInAppBillingService, Void, Bundle>() {

				@Override
				protected Bundle doInBackground(IInAppBillingService... params) {
					
					// Runs on a background thread; the bound service is passed in as the task
					// parameter by processRequest or onServiceConnected.
					return BillingAPI.getSkuDetails(params[0], mItemData);
				}

				@Override
				protected void onPostExecute(Bundle skuDetails) {

					// The flag is cleared before parsing, so a new request can be issued even if
					// the processing below logs errors.
					mItemInformationRequestActive = false;
					if (skuDetails != null) {

						int response = getResponseCodeFromBundle(skuDetails);
						if (response == 0) { // success	

							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						   	// Each entry is a JSON string. Entries whose productId is not
						   	// registered are skipped, and a malformed entry is logged without
						   	// stopping the rest.
						   	for (String thisResponse : responseList) {
						   		
						       try {
						    	   
						           JSONObject object = new JSONObject(thisResponse);
						           
						           String itemIdentifier = object.getString("productId");
						           
						           ItemData itemData = mItemData.get(itemIdentifier);
						           if (itemData != null) {

						        	   itemData.updateFromJsonObject(object);

										if (mEnableDebugLogs == true) {
											
									           Log.i(LOG_TAG, LOG_TAG + ": received item information: " + itemIdentifier + " Name: " + itemData.getItemName() + " Price: " + itemData.getItemPriceString());
										}
										
										// Forward item information to native
										BillingManager.fireCreateNativeItemInformation(mModuleIdentifier, itemIdentifier, itemData.getItemName(), itemData.getItemPriceString());	
						           }
						       }
						       catch (JSONException e) {
						           Log.e(LOG_TAG, "Error processing getSkuDetails(): " + e.getMessage());
						       }
						   	}
						}
					}
					// Fired on every completion, including a null bundle or a nonzero response
					// code, so callers always learn that the request finished.
					BillingManager.fireOnReceivedItemInformation(mModuleIdentifier);
				}
			};
			
			processRequest(task);
		}
	}

	@Override
	public void requestPurchase(String itemIdentifier) {
			
		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): requestPurchase()");
			Log.i(LOG_TAG, "    Item Identifier: " +itemIdentifier);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Called directly on mService rather than queued through processRequest. A start response
		// of 0 means the purchase flow was launched and its outcome will arrive in
		// onActivityResult.
		int start_response = BillingAPI.requestPurchase(mService, mPurchaseRequestCode, itemIdentifier);
		if (start_response == 0) {
			
			mPendingPurchaseItem = itemIdentifier;
			
			if (mAnalyticsModule != null) {
				
				AnalyticsManager.enterView(mAnalyticsModule, "HG:GooglePlayBillingPopup");
			}
		}
		else {
			
			// Failure is reported at once and mPendingPurchaseItem is left unchanged.
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, itemIdentifier, BillingError.ERROR_UNKNOWN);
		}
	}

	@Override
	public void requestRestoreTransactions() {
		
		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): requestRestoreTransactions()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		if (!mRestoreTransactionsRequestActive) {
			
			mRestoreTransactionsRequestActive = true;
			
			AsyncTask<IInAppBillingService, Void, Integer> task = new AsyncTask<IInAppBillingService, Void, Integer>() {

				@Override
				protected Integer doInBackground(IInAppBillingService... params) {
					
					// Starts the paged restore with no continuation token; the whole chain runs
					// inside this one background task.
					return requestRestoreTransactionsRecursive(params[0], null);
				}

				@Override
				protected void onPostExecute(Integer result) {

					mRestoreTransactionsRequestActive = false;
					// Only failures are logged; restored items have already been reported one by
					// one through fireOnTransactionRestored.
					if (result.intValue() != 0) {

						Log.e(LOG_TAG, "Error restoring purchases: " + result);
					}
				}
			};
			
			processRequest(task);
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName rComponentName, IBinder rService) {

		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onServiceConnected()");
			Log.i(LOG_TAG, "    ComponentName: " + rComponentName);
			Log.i(LOG_TAG, "    IBinder: " + rService);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
	    // The raw binder is wrapped in the AIDL interface before any queued task receives it.
	    mService = IInAppBillingService.Stub.asInterface(rService);
	    
	    // Process pending requests
	    Iterator<AsyncTask<IInAppBillingService, Void, ?>> it = mPendingRequests.iterator();
	    // Each AsyncTask can be executed only once, so after this loop the list is cleared and
	    // nothing runs twice.
	    while (it.hasNext()) {
	    	
	    	it.next().execute(mService);
	    }
	    mPendingRequests.clear();
		
	}

	@Override
	public void onServiceDisconnected(ComponentName rComponentName) {
		
		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onServiceDisconnected()");
			Log.i(LOG_TAG, "    ComponentName: " + rComponentName);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Later requests are queued again by processRequest until the service reconnects.
		mService = null;
	}

	@Override
	public void onActivityResult(int rRequestCode, int rResultCode, Intent rData) {

		if (mEnableDebugLogs == true) {
			
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): requestPurchase()");
			Log.i(LOG_TAG, "    Request Code: " + rRequestCode);
			Log.i(LOG_TAG, "    Result Code: " + rResultCode);
			Log.i(LOG_TAG, "    Intent: " + rData);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}


		// The request code is not compared here; every result routed to this listener is treated
		// as the pending purchase.
		if (rData == null) {
			
			Log.e(LOG_TAG, LOG_TAG + ": Purchase failed, as we didn't receive any response data");
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_UNKNOWN);
			return;
		}
		
		// A missing RESPONSE_CODE extra defaults to 0. For example, RESULT_OK without that extra
		// follows the success branch as long as purchase data and signature are present.
		int responseCode = rData.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = rData.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = rData.getStringExtra("INAPP_DATA_SIGNATURE");
		
		if (rResultCode == Activity.RESULT_OK && responseCode == 0) {
			
			if (purchaseData == null || dataSignature == null) {
				
				Log.e(LOG_TAG, LOG_TAG + ": Could not determine purchase or signature data");
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_UNKNOWN);
			}
			else if (!Security.verifyPurchase(mDeveloperKey, purchaseData, dataSignature)) {
				
				Log.e(LOG_TAG, LOG_TAG + ": Signature verification failed");
				trackBillingResult(mPendingPurchaseItem, "ERROR: Signature verification Failed");
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_DEVELOPER_ERROR);
			}
			else {
			
				// The Json response contains the actual item identifier
				try {
					
					JSONObject jsonData = new JSONObject(purchaseData);
					
					// The product id from the JSON takes precedence; the pending item is used only
					// when the key is absent.
					final String responseItemIdentifier = jsonData.optString("productId", mPendingPurchaseItem);
					final String responseOrderId = jsonData.optString("orderId", "<unknown order>");
					// The token is looked up under "token" first, then "purchaseToken", and falls
					// back to a placeholder string.
					final String purchaseToken = jsonData.optString("token", jsonData.optString("purchaseToken", "<unknown token>"));
						
					if (mAnalyticsModule != null) {
						
						ItemData itemData = mItemData.get(responseItemIdentifier);
						if (itemData != null) {
					
							double itemPrice = itemData.getItemPrice(); 
							String itemCurrency = itemData.getItemCurrency();
							
							// Revenue is tracked only when item details have supplied a positive
							// price and a currency, for example after requestItemInformation has
							// updated the item.
							if (itemPrice > 0 && itemCurrency != null) {
								
								AnalyticsManager.trackEcommercEvent(mAnalyticsModule, responseOrderId, "GooglePlay", itemPrice, responseItemIdentifier, responseItemIdentifier, itemCurrency, 1);
							}
						}
					}
						
					trackBillingResult(responseItemIdentifier, "SUCCESS");
					BillingManager.fireOnRequestPurchaseSuccess(mModuleIdentifier, responseItemIdentifier, 1);
					// Success is reported before consumption, and the consume call runs
					// synchronously on this callback's thread.
					if (isConsumeableItem(responseItemIdentifier)) {
						
						BillingAPI.consumePurchase(mService, purchaseToken);	
					}
				} catch (JSONException e) {
					
					Log.e(LOG_TAG, LOG_TAG + ": Exception parsing the server response: " + e.getMessage());
					trackBillingResult(mPendingPurchaseItem, "ERROR: Invalid Server Response");
					BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_UNKNOWN);
				}
			}	
		}
		else if (rResultCode == Activity.RESULT_OK) {
			
			Log.e(LOG_TAG, LOG_TAG + ": Error processing purchase request");
			trackBillingResult(mPendingPurchaseItem, "ERROR: Cannot process request");
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_UNKNOWN);
		}
		else if (rResultCode == Activity.RESULT_CANCELED) {
			
			Log.e(LOG_TAG, LOG_TAG + ": Error processing purchase request: User cancelled");
			trackBillingResult(mPendingPurchaseItem, "CANCELED");
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_USER_CANCELED);

		}
		else {
			
			Log.e(LOG_TAG, LOG_TAG + ": Error processing purchase request: Unkown error");
			trackBillingResult(mPendingPurchaseItem, "ERROR: unkown error");
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, mPendingPurchaseItem, BillingError.ERROR_UNKNOWN);
		}
	}

	/**
	 * Fetches one page of owned purchases, reports each entry whose signature verifies, consumes
	 * consumable items, and recurses while the service returns a continuation token. Any null
	 * bundle or nonzero response code at any page returns 6 at once, and pages already handled
	 * stay reported.
	 */
	private int requestRestoreTransactionsRecursive(IInAppBillingService myService, String continueToken) {
		
		Bundle ownedItems = BillingAPI.getPurchases(myService, continueToken);
		if (ownedItems == null) {
			return 6;
		}
		
	    int response = getResponseCodeFromBundle(ownedItems);
	    if (response != 0) {
	        return 6;
	    }
	    else {
	    	
	       ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	       ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	       ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	       String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	        
	       // If any list is missing, this page's items are skipped, but the continuation token
	       // below is still followed.
	       if (signatureList == null || ownedSkus  == null || purchaseDataList == null) {
	    	   
	    	   Log.e(LOG_TAG, LOG_TAG + ": error restoring transactions: Invalid data");
	       }
	       else {
	    	   
		       // The three lists are read by the same index and are assumed to line up entry for
		       // entry.
		       for (int i = 0; i < purchaseDataList.size(); ++i) {
		    	   
		    	   String purchaseData = purchaseDataList.get(i);
		    	   String signature = signatureList.get(i);
		    	   String sku = ownedSkus.get(i);
		    	    	   
		    	   if (!Security.verifyPurchase(mDeveloperKey, purchaseData, signature)) {
		    		   
		    		   Log.e(LOG_TAG, LOG_TAG + ": Failed to restore purchase for item " + sku + ": Signature verification failed");
		    	   }
		    	   else {
		    		   
		    		   try {
		    				
		    			   if (mEnableDebugLogs == true) {
		    			   
		    				   Log.i(LOG_TAG, LOG_TAG + ": Restoring purchase for item " + sku);
		    			   }
		    				
		    			   // Parse the purchase token from the purchase data
		    				JSONObject jsonData = new JSONObject(purchaseData);
		    					
		    				// Same key order as in onActivityResult: "token", then
		    				// "purchaseToken", then a placeholder.
		    				final String purchaseToken = jsonData.optString("token", jsonData.optString("purchaseToken", "<unknown token>"));
		    						
		    				BillingManager.fireOnTransactionRestored(mModuleIdentifier, sku, 1);
		    				if (isConsumeableItem(sku)) {
		    					
		    					BillingAPI.consumePurchase(myService, purchaseToken);	
		    				}
		    			} catch (JSONException e) {
		    				
		    				Log.e(LOG_TAG, LOG_TAG + ": exception parsing the server response: " + e.getMessage());
		    			}
		    	   }
		       }
	       }
	       // Each token leads to one more nested call, so the recursion depth equals the number of
	       // extra pages.
	       if (continuationToken != null) {
	    	   
	    	   // Continue with the next batch
	    	   return requestRestoreTransactionsRecursive(myService, continuationToken);
	       }
	       else {
	    	   
	    	   // All requests fulfilled
	    	   return 0;
	       }
	    }
	}
	
	/**
	 * Requests issued before binding, or after a disconnect, wait in mPendingRequests; otherwise
	 * they start immediately with the current service.
	 */
	private void processRequest(AsyncTask<IInAppBillingService, Void, ?> rAsyncTask) {
		
		if (mService == null) {
			
			mPendingRequests.add(rAsyncTask);
		}
		else {
			
			rAsyncTask.execute(mService);
		}
	}
	
	private void trackBillingResult(String rItemIdentifier, String rResult) {
		
		if (mAnalyticsModule != null) {
			
			// Does nothing when no analytics module is configured.
			AnalyticsManager.logEventWithParameters(mAnalyticsModule, "HG:InAppPurchase", rItemIdentifier, rResult);
		}
	}
	
	/**
	 * A missing code counts as 0. Integer values are returned as they are, and Long values are
	 * narrowed to int. Any other type is logged and mapped to 6, for example a String "0" yields
	 * 6.
	 */
	static int getResponseCodeFromBundle(Bundle bundle) {
		
	    Object responseCode = bundle.get("RESPONSE_CODE");
	    if (responseCode == null) {
	        return 0;
	    } else if (responseCode instanceof Integer) {
	        return ((Integer) responseCode).intValue();
	    } else if (responseCode instanceof Long) {
	        return (int) ((Long) responseCode).longValue();
	    } else {
	    	
	        Log.e(LOG_TAG, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
	        return 6;
	    }
	}
	
	private boolean isConsumeableItem(String rItemIdentifier) {
		
		// Unregistered ids count as non-consumable, so their purchases are never consumed.
		ItemData itemData = mItemData.get(rItemIdentifier);
		return (itemData != null) ? itemData.getIsConsumable() : false;
	}
}
