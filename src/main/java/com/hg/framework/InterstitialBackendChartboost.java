/*
 * Adapts the Chartboost SDK to the framework's interstitial backend contract: calls from
 * InterstitialManager become SDK calls for the single "Game Screen" location, and SDK delegate
 * callbacks become InterstitialManager events. The constructor reads the app identifier and
 * signature from backend data and fails at once if either is absent. init() must run before any
 * request, because it starts the SDK, installs this object as delegate and registers for activity
 * lifecycle forwarding. Two flags track whether an ad is loaded and whether a caller is waiting,
 * so a cache started by a request reports at most one received or failed event. dispose() stops
 * the lifecycle forwarding and destroys the SDK session.
 */
package com.hg.framework;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

public class InterstitialBackendChartboost extends ChartboostDelegate implements InterstitialBackend, IActivityLifecycleListener {

    // Private constants
    private static final String LOG_TAG = "IntersititialBackend-Chartboost";

    /**
     * Keys looked up in the backendData map passed to the constructor.
     */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "chartboost.debug.logs";
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "chartboost.application.identifier";
    private static final String BACKEND_KEY_APPLICATION_SIGNATURE = "chartboost.application.signature";

    // Private members
    private final String mModuleIdentifier;
    /**
     * Gates this class's own log output and also raises the SDK log level to INTEGRATION in
     * init().
     */
    private final boolean mEnableDebugLogs;
    private final String mApplicationIdentifier;
    private final String mApplicationSignature;

    // The status of this module's interstitial
    private volatile boolean mHasInterstitialReady;
    /**
     * Set only when requestInterstitial starts a cache, and cleared by whichever of
     * didCacheInterstitial or didFailToLoadInterstitial arrives first. While it is set, further
     * requests are ignored, so only one cache is outstanding at a time.
     */
    private boolean mHasPendingRequest;

    /**
     * Creates a new instance of the Chartboost interstitial module.
     *
     * @param moduleIdentifier the identifier of this module
     * @param backendData the backendData as provided in the bundle information from the module
     *                description
     */
    public InterstitialBackendChartboost(String moduleIdentifier, HashMap<String, String> backendData) {
        mModuleIdentifier = moduleIdentifier;
        // The debug flag defaults to false, while identifier and signature default to null so that
        // a missing key is detectable below.
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
        mApplicationSignature = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_SIGNATURE, backendData, null);
        // Both values are checked before throwing, so the log lists every missing key at once.
        // InterstitialManager.createBackend receives the exception wrapped in
        // InvocationTargetException, returns null, and create() then reports false.
        if (mApplicationIdentifier == null || mApplicationSignature == null) {
            Log.e(LOG_TAG, "InterstitialBackend-Chartboost(" + mModuleIdentifier + "): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");
            if (mApplicationIdentifier == null) {
                Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
            }
            if (mApplicationSignature == null) {
                Log.e(LOG_TAG, "    Missing application signature, use " + BACKEND_KEY_APPLICATION_SIGNATURE + " to set a valid signature");
            }
            throw new IllegalArgumentException("Failed to create InterstitialBackend-Chartboost module: " + mModuleIdentifier);
        }
    }

    @Override
    public void init() {
        final Activity activity = FrameworkWrapper.getActivity();
        Chartboost.startWithAppId(activity, mApplicationIdentifier, mApplicationSignature);
        Chartboost.setImpressionsUseActivities(true);
        // With auto caching off, ads load only through the explicit cacheInterstitial call in
        // requestInterstitial.
        Chartboost.setAutoCacheAds(false);
        Chartboost.setDelegate(this);
        // onCreate is invoked here rather than from the lifecycle listener, whose onCreate is
        // empty; onStart follows for the same activity.
        Chartboost.onCreate(activity);
        if (mEnableDebugLogs) {
            Chartboost.setLoggingLevel(CBLogging.Level.INTEGRATION);
        }
        Chartboost.onStart(activity);

        // register for lifecycle updates
        PluginRegistry.registerActivityLifecycleListener(this);

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: init(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Identifier: " + mApplicationIdentifier);
            // The signature is masked so it never appears in the log.
            Log.i(LOG_TAG, "    Signature: ***");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: dispose()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Unregister from lifecycle changes
        PluginRegistry.unregisterActivityLifecycleListener(this);
        // Unregistering first means no lifecycle callback reaches the SDK after this destroy.
        Chartboost.onDestroy(FrameworkWrapper.getActivity());
    }

    @Override
    public void requestInterstitial() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: requestInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // A request made while another is pending produces no event of its own; the caller is
        // answered by the pending cache's delegate callback.
        if (!mHasPendingRequest) {
            // The local flag and the SDK must agree. For example, if the flag is true but
            // hasInterstitial returns false, the flag is reset and a fresh cache starts instead of
            // reporting a stale ad.
            if (!mHasInterstitialReady || !Chartboost.hasInterstitial("Game Screen")) {
                mHasInterstitialReady = false;
                mHasPendingRequest = true;
                Chartboost.cacheInterstitial("Game Screen");
            } else {
                // An ad that is already cached is reported as received immediately, without
                // another SDK round trip.
                InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
            }
        }
    }

    @Override
    public void showInterstitial() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: showInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // The ready flag is cleared after showing, so the next request always caches a new ad.
        if (mHasInterstitialReady && Chartboost.hasInterstitial("Game Screen")) {
            Chartboost.showInterstitial("Game Screen");
            mHasInterstitialReady = false;
        } else {
            // With nothing to show, the caller gets the same dismissed event that ends a shown ad.
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }

    @Override
    public boolean isInterstitialReady() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: isInterstitialReady(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Returns only the local flag; unlike request and show, this does not query the SDK.
        return mHasInterstitialReady;
    }

    // IActivityLifecycleListener
    @Override
    public void onCreate() {
        // Chartboost.onCreate is called in init() instead.
    }

    @Override
    public void onStart() {
        // The lifecycle hooks below pass the current activity to the matching Chartboost call.
        Chartboost.onStart(FrameworkWrapper.getActivity());
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        Chartboost.onResume(FrameworkWrapper.getActivity());
    }

    @Override
    public void onPause() {
        Chartboost.onPause(FrameworkWrapper.getActivity());
    }

    @Override
    public void onStop() {
        Chartboost.onStop(FrameworkWrapper.getActivity());
    }

    @Override
    public void onDestroy() {
        Chartboost.onDestroy(FrameworkWrapper.getActivity());
    }

    // ChartboostDelegate
    @Override
    public void didCacheInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didCacheInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // The ad is marked ready even when no request is waiting, but the received event fires
        // only for a pending request.
        mHasInterstitialReady = true;
        if (mHasPendingRequest) {
            mHasPendingRequest = false;
            InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
        }
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didFailToLoadInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Error: " + error.name());
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Every SDK failure reason is reported as INTERSTITIAL_ERROR_NO_FILL; the specific error
        // appears only in the debug log.
        mHasInterstitialReady = false;
        if (mHasPendingRequest) {
            mHasPendingRequest = false;
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        }
    }

    @Override
    public void didClickInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didClickInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // A click on the ad is reported to the manager as the user leaving the application.
        InterstitialManager.fireOnLeaveApplication(mModuleIdentifier);
    }

    @Override
    public void didDismissInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didDismissInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Fired when the SDK closes the ad; showInterstitial also fires this event when it has
        // nothing to show.
        InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
    }

    @Override
    public void didDisplayInterstitial(String location) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Chartboost: didDisplayInterstitial(" + mModuleIdentifier + ")");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Reports that the ad is on screen, after showInterstitial has handed it to the SDK.
        InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
    }
}
