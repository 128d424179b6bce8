/*
 * Loads and shows one interstitial at a time through InterstitialView and reports its life cycle
 * to InterstitialManager under the module identifier. init only reads settings.
 * requestInterstitial builds a fresh view on the UI thread and registers this object as its ad
 * listener, so the AdListener callbacks drive adIsLoaded and the manager events. showInterstitial
 * either shows a ready ad and drops the view, or reports a dismissal at once.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.google.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * backend to implement interstitials
 *
 *
 */
public class InterstitialBackendAdmob extends AdListener implements InterstitialBackend {

    public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "admob.application.identifier";
    public static final String BACKEND_KEY_TEST_DEVICES = "admob.test.devices";
    public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";
    public static final String BACKEND_KEY_DEBUG_LOGS = "admob.debug.logs";
	static String LOG_TAG = "InterstitialBackend-Admob";

    private InterstitialView interstitial;

    private String applicationIdentifier;
    /**
     * Always holds the emulator entry; further IDs come from the semicolon-separated setting.
     */
    private Set<String> testDevices;
    private boolean useDfp;
    private boolean mEnableDebugLogs;

    private String moduleIdentifier;

    /**
     * Set by onAdLoaded and cleared by requestInterstitial and onAdOpened; isInterstitialReady
     * reports it only while a view exists.
     */
    private boolean adIsLoaded;


    @Override
    public void init(final String moduleIdentifier, HashMap<String, String> backendData) {
        mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: init(" + moduleIdentifier + ")");
        }
        this.adIsLoaded = false;
        this.interstitial = null;

        this.moduleIdentifier = moduleIdentifier;
        // Null when the key is missing; it is handed to InterstitialView as is.
        this.applicationIdentifier = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        this.useDfp = Utility.getBooleanProperty(BACKEND_KEY_USE_DFP, backendData, false);

        this.testDevices = new HashSet<String>();
        this.testDevices.add(AdRequest.TEST_EMULATOR);
        String testDevicesStr = Utility.getStringProperty(BACKEND_KEY_TEST_DEVICES, backendData, null);
        if (testDevicesStr != null) {
            // For example, "abc;def" adds abc and def next to the emulator entry.
            String[] testDeviceArr = testDevicesStr.split(";");
            if(testDeviceArr != null) {
                for (int i = 0; i < testDeviceArr.length; i++) {
                    this.testDevices.add(testDeviceArr[i]);
                }
            }
        }

        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: ApplicationID       : " + this.applicationIdentifier);
        }
    }

    @Override
    public void dispose() {
        if(mEnableDebugLogs) {
        	Log.i(LOG_TAG, "InterstitialBackendAdmob: dispose()");
        }
    }

    @Override
    public void requestInterstitial() {
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: requestInterstitial()");
        }

        // Cleared before posting, so isInterstitialReady reports false while the new ad loads
        // instead of the previous ad's state.
        this.adIsLoaded = false;

        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        	    // Each request replaces the reference to any earlier view with a new one.
        	    interstitial = new InterstitialView(useDfp, applicationIdentifier, testDevices);
                interstitial.setAdListener(InterstitialBackendAdmob.this);
                interstitial.loadRequest();
            }
        });
    }

    @Override
    public boolean isInterstitialReady() {
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: isInterstitialReady()");
        }
        // False until a view exists and its load has finished.
        return (this.interstitial != null) ? this.adIsLoaded : false;
    }

    @Override
    public void showInterstitial() {
        if(mEnableDebugLogs) {
        	Log.i(LOG_TAG, "InterstitialBackendAdmob: showInterstitial()");
        }
        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
                // Without a ready ad, a dismissal is reported straight away, giving the caller the
                // same end event it gets when a shown ad closes.
                if(interstitial != null && interstitial.isReady()) {
                    interstitial.show();
                    // Dropped after showing, so a second show without a new request reports a
                    // dismissal instead of reusing the view.
                    interstitial = null;
                } else {
                    InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
                }
            }
        }); 
    }

    @Override
    public void onAdClosed() {
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdClosed()");
        }
        InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdFailedToLoad()");
        }

        // The error code is not passed on; every load failure maps to INTERSTITIAL_ERROR_UNKNOWN.
        InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
    }

    @Override
    public void onAdLeftApplication() {
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdLeftApplication()");
        }

        InterstitialManager.fireOnLeaveApplication(moduleIdentifier);
    }

    @Override
    public void onAdOpened() {
        if(mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdOpened()");
        }

        // An opened ad counts as used, so readiness drops until the next load finishes.
        this.adIsLoaded = false;

        InterstitialManager.fireOnPresentInterstitial(moduleIdentifier);
    }
    
    @Override
    public void onAdLoaded() {
        if(mEnableDebugLogs) {
        	Log.i(LOG_TAG, "InterstitialBackendAdmob: onAdLoaded()");
        }
        
        this.adIsLoaded = true;

        InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
    }
}
