/*
 * Loads and shows AdMob interstitials for one module and reports each step to InterstitialManager.
 * requestInterstitial builds a fresh InterstitialView, registers this object as its listener and
 * starts a load. The listener callbacks then update the mHasAd and mHasPendingRequest flags and
 * fire the matching manager events. showInterstitial uses up a loaded ad, so a new request must
 * succeed before the next show. The constructor throws when no application identifier is
 * configured.
 */
package com.hg.framework;

import android.util.Log;

import com.google.ads.AdRequest;
import com.google.android.gms.ads.AdListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This backend is implementing AdMob interstitials.
 */
public class InterstitialBackendAdmob extends AdListener implements InterstitialBackend {
	
	/**
	 * The Application Identifier to use.
	 * required
	 */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "admob.application.identifier";
	
	/**
	 * Set to true if Google DFP should be used. 
	 */
	public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";
	
	/**
	 * Set to true if debug logs should be printing out.
	 */
	public static final String BACKEND_KEY_DEBUG_LOGS = "admob.debug.logs";
	
	/**
	 * A ;-separated List of device ids for devices that should receive test ads.
	 */
	public static final String BACKEND_KEY_TEST_DEVICES = "admob.test.devices";
	
	
	//--------------------------------------------------------------------------------------- 
    // Private Data Members
    //--------------------------------------------------------------------------------------- 
	private static String LOG_TAG = "InterstitialBackend-Admob";
	private final boolean mEnableDebugLogs;
	private final boolean mUseDfp;
	private final Set<String> mTestDevices;
	/**
	 * Both fields are volatile, so a write on one thread is seen by a read on another thread.
	 */
	private volatile InterstitialView mInterstitialView;
	private volatile boolean mHasAd;
	/**
	 * True from loadRequest until onAdLoaded or onAdFailedToLoad; while it is set,
	 * requestInterstitial does nothing.
	 */
	private boolean mHasPendingRequest;
	private final String mApplicationIdentifier;
	private final String mModuleIdentifier;
	
	
	
	//--------------------------------------------------------------------------------------- 
	// Constructors
    //--------------------------------------------------------------------------------------- 
	public InterstitialBackendAdmob(String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);
		mUseDfp = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_DFP, backendData, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		// The emulator is always a test device, whether or not any device ids are configured.
		mTestDevices = new HashSet<String>();
		mTestDevices.add(AdRequest.TEST_EMULATOR);
		String testDevices = FrameworkWrapper.getStringProperty(BACKEND_KEY_TEST_DEVICES, backendData, null);        
        if (testDevices!=null){
        	// For example, "abc;def" adds the ids "abc" and "def"; a repeated id is stored once
        	// because the collection is a set.
        	String[] devices = testDevices.split(";");
            if (devices!=null){
            	for(int i = 0; i < devices.length; ++i) {
            		mTestDevices.add(devices[i]);
            	}
            }
		}
	
		mHasAd = false;
		mInterstitialView = null;
		mHasPendingRequest = false;
		
		
		// With no identifier the module cannot be built at all, so init and the other methods
		// never run without one.
		if (mApplicationIdentifier==null){
			Log.e(LOG_TAG, "InterstitialBackend-Admob(" + mModuleIdentifier + "): ctor()");
			Log.e(LOG_TAG, "    ERROR creating the plugin");
			if (mApplicationIdentifier==null) {
				Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
			}
			throw new IllegalArgumentException("Failed to create InterstitialBackend-Admob module: " + mModuleIdentifier);
		}
	}
	
	
	//--------------------------------------------------------------------------------------- 
	// InterstitialBackend interfaces
    //--------------------------------------------------------------------------------------- 
	@Override
	public void init() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, "InterstitialBackend-Admob(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Application Identifier: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    DFP enabled: " + (mUseDfp?"true":"false"));
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public void requestInterstitial() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): requestInterstitial()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// While a load is in flight, a further request fires no event; the callback of the pending
		// load answers it.
		if (!mHasPendingRequest) {
			// A loaded ad that has not been shown is reported again instead of being reloaded.
			if (mHasAd && (mInterstitialView!=null)) {
				InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
			} else {
				// Otherwise any older view is replaced. The flags are set before loadRequest so
				// that a callback fired during or after the load finds the request marked pending.
				mHasAd = false;
				mHasPendingRequest = true;
				mInterstitialView = new InterstitialView(mUseDfp, mApplicationIdentifier, mTestDevices);
				mInterstitialView.setAdListener(this);
				mInterstitialView.loadRequest();
			}
		}
	}

	@Override
	public void showInterstitial() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): showInterstitial()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		

		// The view must also report isReady itself. Clearing the view and mHasAd means each loaded
		// ad is shown at most once; a second show without a new request is dismissed at once.
		// Presentation and dismissal of a shown ad arrive later through onAdOpened and onAdClosed.
		if ((mHasAd) && (mInterstitialView!=null) && mInterstitialView.isReady()){
			mInterstitialView.show();
			mInterstitialView = null;
			mHasAd=false;
		} else {
			// The Interstitial is not prepared, immediately dismiss
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
	}

	@Override
	public boolean isInterstitialReady() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): isInterstitialReady()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Unlike showInterstitial, this check does not ask the view whether it is ready, so a true
		// result can still end in an immediate dismissal.
		return mHasAd && (mInterstitialView!=null);
	}

	@Override
	public void onAdLoaded() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdLoaded()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		mHasAd=true;
		// Clearing the pending flag lets the next requestInterstitial re-report this ad instead of
		// being ignored.
		mHasPendingRequest=false;
		InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdFailedToLoad()");
			Log.i(LOG_TAG, "    Error Code: " + errorCode);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
        mHasAd=false;
        // Dropping the failed view makes the next requestInterstitial build and load a new one.
        mInterstitialView=null;
		mHasPendingRequest=false;
		InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
	}

	@Override
	public void onAdOpened() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdOpened()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Fires as the shown ad opens, after showInterstitial has already cleared the view.
		InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
	}

	@Override
	public void onAdClosed() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdClosed()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// This closes the show cycle for the manager; a further show needs a new request.
		InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
	}

	@Override
	public void onAdLeftApplication() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendAdmob-Admob(" + mModuleIdentifier + "): onAdLeftApplication()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		InterstitialManager.fireOnLeaveApplication(mModuleIdentifier);
	}

}
