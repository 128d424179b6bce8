/*
 * Connects the app's billing manager to the Amazon in-app purchasing service. init reads the
 * logging flag and the SKU list from the config map, registers a purchasing listener with the
 * application's activity, and registers this object for activity lifecycle callbacks. The request
 * methods send asynchronous calls to PurchasingService. The inner listener receives the answers
 * and forwards them as BillingManager events tagged with the module identifier. init must run
 * before requestItemInformation or requestPurchase, because it creates the SKU set and the
 * request-id map those methods use.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.hg.android.cocos2dx.Application;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillingBackendAmazon implements BillingBackend, IActivityLifecycleListener {

    // Module prefix for logging
    public static final String LOG_TAG = "BillingBackend-Amazon";

    /**
     * Config key read in init through Utility.getBooleanProperty; logging stays off when the key
     * is absent.
     */
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "amazon.debug.logs";

    public static final String AMAZON_IAP_SAVEGAME_FILE = "amazoniap.save";
    
    /**
     * Gates every Info-level log in this class; the error log in onPurchaseResponse is written
     * regardless of this flag.
     */
    private boolean enableLogs = false;
    
    // module identifier for callback
    private String mModuleIdentifier = null;

    // determines whether In-App-Billing is supported    
    private boolean mBillingSupported = true;

    // SKUs of all registered items
    private Set<String> mSkus;

    // Map keeps sku from onPurchase-Request to validate against returning sku -> onPurchaseResponse
    private Map<String, String> purchaseSKUMap;

    /**
     * Initialize billing.
     *
     * @param moduleIdentifier  Module identifier, which is used by the callback functions
     * to identify the related billing manager.
     * @param config  Data required for initialization of the module.
     */
    public void init(String moduleIdentifier, HashMap<String, String> config) {
        
        // check if debug logs should be enabled for the amazon backend
        enableLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, config, false);
        // log out the parameter list            
        if (enableLogs) {
            // Dumps every config entry, so whatever the config map holds appears in the device log
            // when debug logging is on.
            Log.i(LOG_TAG, "BillingBackendAmazon: init(" + moduleIdentifier + ")");
            for (String key : config.keySet()) {
                Log.i(LOG_TAG, key + " = " + config.get(key));
            }
        }
        
        // Created before the listener is registered so that purchase responses always find a map;
        // requestPurchase adds entries and onPurchaseResponse removes them.
        purchaseSKUMap = new HashMap<String, String>();
        
        mModuleIdentifier = moduleIdentifier;
        
        // register consumable and managed items
        mSkus = new HashSet<String>();
        // Consumable and managed items go into the same set, so the store is later queried for
        // both kinds in one product-data request.
        addItemsToSet("billingmanager.consumable.item", config);
        addItemsToSet("billingmanager.managed.item", config);

        // create listener and register it
        PurchasingListener purchasingListener = new AmazonPurchasingListener();
        // From here on, store responses arrive through AmazonPurchasingListener rather than as
        // return values of the request calls.
        PurchasingService.registerListener(getActivity(), purchasingListener);

        // dispose removes this registration again.
        PluginRegistry.registerActivityLifecycleListener(this);
    }
    
    /**
     * Reads consecutive indexed keys such as prefix.0, prefix.1 and so on, stopping at the first
     * missing index. With .0 and .2 present but .1 absent, only .0 is added; a SKU listed twice is
     * stored once because mSkus is a set.
     */
    private void addItemsToSet(String itemPrefix, HashMap<String, String> configMap) {
        int idx = 0;
        while (true) {
            String item = Utility.getStringProperty(itemPrefix + "." + idx, configMap, null);
            if (item == null) {
                break;
            }
            mSkus.add(item);
            idx++;
            if (enableLogs) {
                Log.i(LOG_TAG, "BillingBackendAmazon: Register Item " + item);
            }
        }
    }
    
    /**
     * Runs the asynchronous store callbacks and reads the outer instance's mModuleIdentifier,
     * enableLogs and purchaseSKUMap, so it depends on init having set them.
     */
    private class AmazonPurchasingListener implements PurchasingListener {

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            // Only a successful response reports items; any other status reports in-app purchasing
            // as unsupported and sends no finished event.
            if (response.getRequestStatus().equals(ProductDataResponse.RequestStatus.SUCCESSFUL)) {
                if (enableLogs) {
                    Log.i(LOG_TAG, "AmazonPurchaseListener#onProductDataResponse(" + mModuleIdentifier + ") | RequestItemInformation");
                    Log.i(LOG_TAG, "    status:  " + response.getRequestStatus());
                    Log.i(LOG_TAG, "    items:   " + response.getProductData().size());
                }
                
                for (final Map.Entry<String, Product> entry : response.getProductData().entrySet()) {
                    final Product p = entry.getValue();
                    String sku = entry.getKey();
                    if (enableLogs) {
                        Log.i(LOG_TAG, "    sku:     " + sku);
                        Log.i(LOG_TAG, "    title:   " + p.getTitle());
                        Log.i(LOG_TAG, "    price:   " + p.getPrice());
                    }
                    // One event per product the store returned, followed by a single finished
                    // event once the loop ends.
                    BillingManager.fireOnReceivedItemInformation(mModuleIdentifier, sku, p.getTitle(), p.getPrice());
                }
                BillingManager.fireOnReceivedItemInformationFinished(mModuleIdentifier);

            } else {
                // item information could not be retrieved -> report in-app purchase as unsupported
                BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, false);
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            try {
                // remove both looks up and discards the entry, so each request id is matched once;
                // an unknown id yields a null sku, which is still passed to the callbacks below.
                final String sku = purchaseSKUMap.remove(response.getRequestId().toString());

                if (enableLogs) {
                    Log.i(LOG_TAG, "AmazonPurchaseListener#onPurchaseResponse(" + mModuleIdentifier + ")");
                    Log.i(LOG_TAG, "    status:  " + response.getRequestStatus());
                    Log.i(LOG_TAG, "    sku:     " + sku);
                }
                
                // Maps the store status onto BillingManager events: success completes the
                // transaction with quantity 1, INVALID_SKU becomes item unavailable,
                // ALREADY_PURCHASED becomes already owned, NOT_SUPPORTED becomes billing not
                // supported, and any other status becomes an unknown error.
                switch (response.getRequestStatus()) {
                    case SUCCESSFUL:
                        if (enableLogs) {
                            Log.i(LOG_TAG, "Fired onCompleteTransaction(" + mModuleIdentifier + ", " + sku + ", " + 1 + ")");
                        }
                        BillingManager.fireOnCompleteTransaction(mModuleIdentifier, sku, 1);
                        break;
                    case INVALID_SKU:
                        if (enableLogs) {
                            Log.i(LOG_TAG, "Fired onFailedTransaction(" + mModuleIdentifier + ", " + sku + ", " + BillingManager.ERROR_ITEM_UNAVAILABLE + ")");
                        }
                        BillingManager.fireOnFailedTransaction(mModuleIdentifier, sku, BillingManager.ERROR_ITEM_UNAVAILABLE);
                        break;
                    case ALREADY_PURCHASED:
                        if (enableLogs) {
                            Log.i(LOG_TAG, "Fired onFailedTransaction(" + mModuleIdentifier + ", " + sku + ", " + BillingManager.ERROR_ITEM_ALREADY_OWNED + ")");
                        }
                        BillingManager.fireOnFailedTransaction(mModuleIdentifier, sku, BillingManager.ERROR_ITEM_ALREADY_OWNED);
                        break;
                    case NOT_SUPPORTED:
                        if (enableLogs) {
                            Log.i(LOG_TAG, "Fired onFailedTransaction(" + mModuleIdentifier + ", " + sku + ", " + BillingManager.ERROR_BILLING_NOT_SUPPORTED + ")");
                        }
                        BillingManager.fireOnFailedTransaction(mModuleIdentifier, sku, BillingManager.ERROR_BILLING_NOT_SUPPORTED);
                        break;
                    default:
                        if (enableLogs) {
                            Log.i(LOG_TAG, "Fired onFailedTransaction(" + mModuleIdentifier + ", " + sku + ", " + BillingManager.ERROR_UNKNOWN + ")");
                        }
                        BillingManager.fireOnFailedTransaction(mModuleIdentifier, sku, BillingManager.ERROR_UNKNOWN);
                        break;
                }
            }
            catch (Exception ex) {
                // Any exception is logged and swallowed, so in that case the caller receives no
                // completion or failure event for the purchase.
                Log.e(LOG_TAG, "Error in onPurchaseResponse", ex);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            if (enableLogs) {
                Log.i(LOG_TAG, "AmazonPurchaseListener#onPurchaseUpdatesResponse(" + mModuleIdentifier + ") | RestoreTransactions");
            }
            // Non-successful statuses fall through to default and fire no event.
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // Get the receipts of the user
                    final List<Receipt> receipts = response.getReceipts();
                    
                    for (final Receipt r : receipts) {
                        // Canceled receipts are skipped entirely, including their log output.
                        if (!r.isCanceled()) {
                            // Only ENTITLED receipts are restored; other product types, such as
                            // consumables, are logged but not reported.
                            if (r.getProductType().equals(ProductType.ENTITLED)) {
                                BillingManager.fireOnRestoreTransaction(mModuleIdentifier, r.getSku(), 1);
                            }
                            if (enableLogs) {
                                Format df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
                                Log.i(LOG_TAG, "    sku:      " + r.getSku());
                                Log.i(LOG_TAG, "    type:     " + r.getProductType());
                                Log.i(LOG_TAG, "    canceled: " + r.isCanceled());
                                Log.i(LOG_TAG, "    bought:   " + df.format(r.getPurchaseDate()));
                            }
                        }
                    }
                    
                    // more receipts pending: request the next batch without resetting
                    if (response.hasMore()) {
                        // The next batch arrives in another call to this method and is processed
                        // the same way, so restore events may be spread across several responses.
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;
    
                default:
                    break;
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            UserDataResponse.RequestStatus status = response.getRequestStatus();
            // Every status reaches default and returns, so user data responses produce no event.
            switch (status) {
                default:
                    return;
            }
        }

    };

    /**
     * Dispose billing.
     */
    public void dispose() {
        if (enableLogs) {
            Log.i(LOG_TAG, "BillingBackendAmazon: dispose(" + mModuleIdentifier + ")");
        }
        
        // Stops lifecycle callbacks for this instance; the config state and pending request ids
        // stay as they are.
        PluginRegistry.unregisterActivityLifecycleListener(this);
    }

    /**
     * Reports whether in app purchasing is supported.
     */
    public void isBillingSupported() {
        if (enableLogs) {
            Log.i(LOG_TAG, "BillingBackend-Amazon: isBillingSupported()");
        }
        // mBillingSupported starts as true and nothing in this class changes it, so this reports
        // support; store failures are reported through onProductDataResponse instead.
        BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, mBillingSupported);
    }

    /**
     * Request information regarding the registered items from the amazon store.
     */
    public void requestItemInformation() {
        if (enableLogs) {
            Log.i(LOG_TAG, "BillingBackend-Amazon: requestItemInformation()");
        }
        // The answer comes back later in onProductDataResponse; with no configured items the set
        // is empty.
        PurchasingService.getProductData(mSkus);
    }

    /*
     * Request a purchase.
     * 
     * @param sku  Sku of the item that should be purchased.
     */
    public void requestPurchase(String sku) {
        if (enableLogs) {
            Log.i(LOG_TAG, "BillingBackend-Amazon: requestPurchase(" + sku + ")");
        }
        // purchase returns a request id at once and the outcome comes later in onPurchaseResponse,
        // which uses this id to recover the requested SKU.
        final RequestId requestId = PurchasingService.purchase(sku);
        purchaseSKUMap.put(requestId.toString(), sku);
    }

    /**
     * Restores all managed purchases for the current user (calls onRestoreTransaction(...) for all managed items).
     */
    public void requestRestoreTransactions() {
        if (enableLogs) {
            Log.i(LOG_TAG, "BillingBackend-Amazon: requestRestoreTransactions()");
        }
        // true asks for receipts from the beginning, while the follow-up request in
        // onPurchaseUpdatesResponse passes false to continue from the previous batch.
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * PurchasingService.registerListener needs an Activity, and this supplies the application's
     * singleton instance.
     */
    private static Activity getActivity() {
        return Application.getInstance();
    }
    
    /**
     * The lifecycle hooks below do no work; this object registers for lifecycle events but takes
     * no action on any of them.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
