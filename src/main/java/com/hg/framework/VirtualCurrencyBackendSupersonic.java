/*
 * Adapts the Supersonic offer wall SDK to the framework's VirtualCurrencyBackend contract. The
 * constructor reads settings from backendData, and VirtualCurrencyManager then runs init,
 * requestOffers, requestCurrencyUpdate and dispose on the UI thread. init obtains a shared
 * publisher from SupersonicManager and registers this object for activity lifecycle and currency
 * callbacks; dispose undoes both. A shown wall is reported closed once, from onOWAdClosed or
 * onResume, followed by a currency request whose positive amounts reach the native layer through
 * onReceivedCurrency. If init fails, mAdsAgent stays null and offer requests are answered at once
 * with a close report.
 */
package com.hg.framework;

import android.util.Log;

import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.HashMap;
import java.util.Map;

/**
 * This class handles the communication with the SuperSonic SDK.
 *
 */
public class VirtualCurrencyBackendSupersonic implements VirtualCurrencyBackend, OnOfferWallListener,
        IActivityLifecycleListener, SupersonicCurrencyUpdateListener {

    private final static String LOG_TAG = "VirtualCurrencyBackend-Supersonic";
    private final static String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
    private final static String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
    
    public final static String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";
    public final static String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
    
    /**
     * Sent with every VirtualCurrencyManager callback so the native side can tell which module
     * fired it.
     */
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final String mApplicationIdentifier;
    private final String mApplicationName;
    private final boolean mEnableTestMode;

    /**
     * Set just before the wall is shown and cleared by whichever of onResume or onOWAdClosed runs
     * first, so the close is reported only once.
     */
    private boolean mOfferWallIsVisible;
    /**
     * Stays false until init has registered both listeners, and gates requestCurrencyUpdate.
     */
    private boolean mHasValidData;    
	/**
	 * Null before init, and after init if creation or registration threw; every use checks for
	 * null first.
	 */
	private SSAPublisher mAdsAgent;

    /**
     * The constructor creates a new plugin instance and retrieves all data from the provided
     * backend data map.
     * 
     * @param moduleIdentifier The module identifier associated with this plugin instance.
     * 
     * @param backendData The hash map that contains parameters for this plugin.
     */
    public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> backendData) {
        mModuleIdentifier = moduleIdentifier;

        // The debug and test flags must be read before the check below, because getUserIdentifier
        // reads both of them.
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        mApplicationName = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);
        mEnableTestMode = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);

        // Construction fails only when the identifier and the name are both absent and the user
        // identifier is empty. In test mode the user identifier is "SampleStudio", so this never
        // throws; supplying just the application name is enough to pass.
        if (this.mApplicationIdentifier == null && this.mApplicationName == null && this.getUserIdentifier().length() == 0) {

            Log.e(LOG_TAG, LOG_TAG + "(" + this.mModuleIdentifier + "): init()");
            Log.e(LOG_TAG, "    ERROR initializing the plugin");
            if (this.mApplicationIdentifier == null || this.mApplicationIdentifier.length() == 0) {
                Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER
                        + " to specifiy a correct identifier");
            }
            if (this.mApplicationName == null || this.mApplicationName.length() == 0) {
                Log.e(LOG_TAG, "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME
                        + " to specifiy a correct identifier");
            }
            if (this.getUserIdentifier().length() == 0) {
                Log.e(LOG_TAG, "    Missing user identifier, there was an error creating or retrieving the user identifier");
            }

            // VirtualCurrencyManager.createBackend catches this as an InvocationTargetException,
            // prints it and returns null, so create returns false and no module is stored.
            throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + this.mModuleIdentifier);
        }
    }

    @Override
    public void init() {

    	// Clears any flag left over from an earlier session so a stale close is not reported.
    	this.mOfferWallIsVisible = false;
        
        //Create the AdsAgent.
        try {
			this.mAdsAgent = SupersonicManager.sharedInstance().createPublisher();
	        
	        PluginRegistry.registerActivityLifecycleListener(this);
	        SupersonicManager.sharedInstance().registerCurrencyUpdateListener(this);
	        // Set only after the publisher exists and both listeners are registered.
	        this.mHasValidData = true;
            if (this.mEnableDebugLogs) {
            	SupersonicManager.sharedInstance().enableDebugLogs();
            }        
        } catch (Exception e) {
			// Any failure leaves the backend without a publisher, and later offer requests take
			// the immediate-close path.
			this.mAdsAgent = null;
		}
        
        // Verbose logging
        if (this.mEnableDebugLogs) {
            
        	Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Application ID: " + this.mApplicationIdentifier);
            Log.i(LOG_TAG, "    Application Name: " + this.mApplicationName);
            Log.i(LOG_TAG, "    User ID: " + this.getUserIdentifier());
            Log.i(LOG_TAG, "    TestMode: " + this.mEnableTestMode);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void dispose() {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The publisher is released and the lifecycle and currency listeners removed only when
        // init obtained a publisher.
        if (mAdsAgent != null) {
        	SupersonicManager.sharedInstance().releasePublisher();
        	PluginRegistry.unregisterActivityLifecycleListener(this);
        	SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(this);
        }        
    }

    @Override
    public void requestOffers() {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): requestOffers()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (mAdsAgent == null) {
            // Without a publisher no wall can open, so the close is reported at once and the
            // caller is not left waiting for a callback.
            VirtualCurrencyManager.fireOnOfferwallClosed(this.mModuleIdentifier);
        } else {
            Map<String,String> parameters = null;
            if (mEnableTestMode) {
                parameters = new HashMap<String, String>();
                // Test mode passes this single extra parameter; otherwise the parameter map stays
                // null.
                parameters.put("demoCampaigns", "1");
            }

            // Set before showing, so a close seen by onResume or onOWAdClosed is matched to this
            // request.
            this.mOfferWallIsVisible = true;
        	// Passes this object as the offer wall listener, so the onOW callbacks below receive
        	// the results.
        	this.mAdsAgent.showOfferWall(this.mApplicationIdentifier, this.getUserIdentifier(), parameters, this);
        }
    }

    @Override
    public void requestCurrencyUpdate() {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): requestCurrencyUpdate()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Skipped until init has succeeded; any balance is delivered later through
        // onReceivedCurrency.
        if (this.mHasValidData) {
            SupersonicManager.sharedInstance().requestCurrencyUpdate();
        }
    }

    @Override
    public String getUserIdentifier() {

        // Warns only when debug logs are on and the caller is off the main thread; the result is
        // returned either way.
        if (this.mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
            Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + this.mModuleIdentifier + "): getUserIdentifier()");
            Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
        }

        // If we are in TestMode, the UserIdentifier is hardcoded
        return this.mEnableTestMode ? "SampleStudio" : FrameworkWrapper.getUniqueInstallationID();
    }

    @Override
    public String getApplicationName() {

        if (this.mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
            Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + this.mModuleIdentifier + "): getApplicationName()");
            Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
        }

        return this.mApplicationName;
    }
    
    @Override
	public void onReceivedCurrency(int amount) {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onReceivedCurrency()");
            Log.i(LOG_TAG, "    Amount: " + amount);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Zero and negative amounts are dropped; an amount of 5 reaches the native layer as the
        // string "5".
        if (amount > 0) {
            VirtualCurrencyManager.fireOnCurrencyUpdate(this.mModuleIdentifier, amount);
        }
	}    

	@Override
	public void onCreate() { }
    
	@Override
	public void onStart() { }

	@Override
	public void onRestart() { }

	@Override
	public void onResume() {
	    if (mAdsAgent != null) {
	        // Forwards the current activity to the publisher so it can follow the activity state.
	        mAdsAgent.onResume(FrameworkWrapper.getActivity());
	    }   

        // If the offer wall was showing, report it as closed and request a currency update.
        if (this.mOfferWallIsVisible) {
            this.mOfferWallIsVisible = false;
            VirtualCurrencyManager.fireOnOfferwallClosed(this.mModuleIdentifier);
            SupersonicManager.sharedInstance().requestCurrencyUpdate();
        }
	}

	@Override
	public void onPause() {
        if (mAdsAgent != null) {
            // The pause counterpart of onResume, also skipped when init obtained no publisher.
            mAdsAgent.onPause(FrameworkWrapper.getActivity());
        }		
	}

	@Override
	public void onStop() { }

	@Override
	public void onDestroy() { }

    @Override
    public void onOWShowSuccess() {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onOWShowSuccess()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onOWShowFail(String description) {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onOWShowFail()");
            Log.i(LOG_TAG, "    Description: " + description);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onOWAdCredited()");
            Log.i(LOG_TAG, "    Credits: " + credits);
            Log.i(LOG_TAG, "    TotalCredits: " + totalCredits);
            Log.i(LOG_TAG, "    TotalCreditsFlag: " + totalCreditsFlag);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // Credits are only logged here; currency reaches the native layer solely through
        // onReceivedCurrency.
        return false;
    }

    @Override
    public void onGetOWCreditsFailed(String message) {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onGetOWCreditsFailed()");
            Log.i(LOG_TAG, "    Message: " + message);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void onOWGeneric(String firstValue, String secondValue) {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onOWGeneric()");
            Log.i(LOG_TAG, "    Arg0: " + firstValue);
            Log.i(LOG_TAG, "    Arg1: " + secondValue);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

	@Override
	public void onOWAdClosed() {

        if (this.mEnableDebugLogs) {
            Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic(" + this.mModuleIdentifier + "): onOWAdClosed()");
        }

        // The close is reported once per wall: here or from onResume, whichever comes first
        // clears the flag and requests a currency update.
        if (this.mOfferWallIsVisible) {
            this.mOfferWallIsVisible = false;
            VirtualCurrencyManager.fireOnOfferwallClosed(this.mModuleIdentifier);
            SupersonicManager.sharedInstance().requestCurrencyUpdate();
        }
	}
}
