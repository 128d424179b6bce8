/*
 * Shows a Google Mobile Ads banner inside an AdBorder frame and reports its events to AdManager.
 * init picks a banner size from the screen size and from which identifiers are configured. It
 * stores the pixel size at once for getAdWidth/getAdHeight. It then builds, on the UI thread, the
 * border and, when an identifier fits the chosen size, a BannerView that reports back to this
 * object. requestAd, setAdVisibility, the animation calls and dispose are also posted to the UI
 * thread and use the border that init creates, so init must be called first. Banner callbacks
 * reach AdManager only while the border is visible, and activity pause/resume is passed on to the
 * banner.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.shared.AdBorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

//
// Ad Backend implementation for AdMob ads via the Google Mobile
// Advertisement Plugin.
//

public class AdBackendAdMob extends AdListener implements AdBackend, IActivityLifecycleListener {

    public static final String LOG_TAG = "AdBackend-Admob";

    /**
     * Keys read from backendData in init; only a size whose identifier key is present can be
     * chosen, and the phone identifier serves the BANNER fallback.
     */
    public static final String BACKEND_KEY_PHONE_IDENTIFIER = "admob.banner.id";
    public static final String BACKEND_KEY_TABLET_IDENTIFIER = "admob.tablet.id";
    public static final String BACKEND_KEY_LEADERBOARD_IDENTIFIER = "admob.leaderboard.id";
    /**
     * Semicolon-separated list of test device ids, added to the emulator id.
     */
    public static final String BACKEND_KEY_TEST_DEVICES = "admob.debug.test.devices";
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "admob.debug.logs";
    public static final String BACKEND_KEY_AD_ANCHOR = "admob.anchor";
    public static final String BACKEND_KEY_BORDER_ENABLED = "admob.border.enabled";
    /**
     * ARGB hex string handed unchanged to AdBorder; AdBorder.DEFAULT_BORDER_COLOR is used when
     * absent.
     */
    public static final String BACKEND_KEY_BORDER_COLOR = "admob.border.colorARGB";
    public static final String BACKEND_KEY_BORDER_SIZE = "admob.border.size";
    public static final String BACKEND_KEY_OFFLINE_BANNER_URL = "admob.offlinebanner.url";
    public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";

    private String mModuleIdentifier;
    /**
     * True only when init found an identifier for the chosen size; startAdLoading refuses to load
     * without it.
     */
    boolean mHasValidData;
    boolean mEnableDebugLogs;
    /**
     * Device pixels, written on the caller's thread in init and read by getAdWidth/getAdHeight
     * from any thread, hence volatile.
     */
    private volatile int mAdWidth;
    private volatile int mAdHeight;
    /**
     * Null when no fitting identifier was configured, and again after dispose.
     */
    private BannerView mAdView;
    private AdBorder mAdBorder;

    /**
     * Runs in two phases: the size is worked out synchronously so callers can ask for it right
     * away, and the views are built later in a UI-thread task.
     */
    @Override
    public void init(String moduleIdentifier, final HashMap<String, String> backendData) {
        // Only the presence of these identifiers matters here; the UI-thread task repeats the same
        // size choice with the actual strings.
        final boolean hasTabletIdentifier = Utility.getStringProperty(BACKEND_KEY_TABLET_IDENTIFIER,
                backendData,
                null) != null;
        final boolean hasLeaderboardIdentifier = Utility.getStringProperty(
                BACKEND_KEY_LEADERBOARD_IDENTIFIER,
                backendData,
                null) != null;
        final boolean borderEnabled = Utility.getBooleanProperty(BACKEND_KEY_BORDER_ENABLED,
                backendData,
                false);
        // Stays 0 when the border is disabled, so the height below gets no extra space.
        int borderSize = 0;
        if (borderEnabled) {
            borderSize = Utility.getIntegerProperty(BACKEND_KEY_BORDER_SIZE, backendData, AdBorder.DEFAULT_BORDER_SIZE);
        }

        DisplayMetrics dm = new DisplayMetrics();
        AdManager.getMetrics(dm);
        AdSize adSize = getAdSize(hasTabletIdentifier, hasLeaderboardIdentifier, borderSize);
        mAdWidth = adSize.getWidth();
        mAdHeight = adSize.getHeight();

        // if a border is defined, calculate its height from border + ad size
        if (borderEnabled && borderSize > 0) {
            // With a border the frame spans the full screen width and its height adds the border
            // to the banner in dp before scaling, e.g. BANNER 50 dp plus border 4 at density 2
            // gives (50 + 4) * 2 = 108 px.
            mAdWidth = dm.widthPixels;
            mAdHeight = (int)((mAdHeight + borderSize) * dm.density);
        }
        else {
            // Without a border the AdSize dp values are just scaled, e.g. BANNER 320x50 dp at
            // density 2 gives 640x100 px.
            mAdWidth = (int)(mAdWidth * dm.density);
            mAdHeight = (int)(mAdHeight * dm.density);
        }

        Activity activity = Application.getInstance();
        // Views and the ad SDK must be touched on the UI thread, so all view setup happens in this
        // task.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mModuleIdentifier = moduleIdentifier;
                mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS,
                        backendData,
                        false);
                // Reset here and set only once an identifier that fits the chosen size is found
                // below.
                mHasValidData = false;

                String phoneAdIdentifier = Utility.getStringProperty(BACKEND_KEY_PHONE_IDENTIFIER,
                        backendData,
                        null);
                String tabletAdIdentifier = Utility.getStringProperty(BACKEND_KEY_TABLET_IDENTIFIER,
                        backendData,
                        null);
                String leaderboardAdIdentifier = Utility.getStringProperty(BACKEND_KEY_LEADERBOARD_IDENTIFIER,
                        backendData,
                        null);
                final boolean useAdmobDFP = Utility.getBooleanProperty(BACKEND_KEY_USE_DFP, backendData, false);
                final String anchor = Utility.getStringProperty(BACKEND_KEY_AD_ANCHOR,
                        backendData,
                        AdBorder.DEFAULT_ANCHOR);
                final boolean borderEnabled = Utility.getBooleanProperty(BACKEND_KEY_BORDER_ENABLED,
                        backendData,
                        false);
                final String colorARGBHex = Utility.getStringProperty(BACKEND_KEY_BORDER_COLOR,
                        backendData,
                        AdBorder.DEFAULT_BORDER_COLOR);
                int borderSize = 0;
                if (borderEnabled) {
                    borderSize = Utility.getIntegerProperty(BACKEND_KEY_BORDER_SIZE, backendData, AdBorder.DEFAULT_BORDER_SIZE);
                }

                String offlineBannerUrl = Utility.getStringProperty(BACKEND_KEY_OFFLINE_BANNER_URL, backendData, null);

                // The emulator is always a test device; the set collapses duplicate ids.
                Set<String> testDeviceSet = new HashSet<String>();
                testDeviceSet.add(AdRequest.DEVICE_ID_EMULATOR);

                // extract from string
                String testDevicesString = Utility.getStringProperty(BACKEND_KEY_TEST_DEVICES, backendData, null);
                if (testDevicesString != null) {
                    // For example "abc;def" adds two ids, abc and def.
                    String[] devices = testDevicesString.split(";");
                    if (devices != null) {
                        for (int i = 0; i < devices.length; i++) {
                            testDeviceSet.add(devices[i]);
                        }
                    }
                }

                String adIdentifier = null;
                // getAdSize returns one of the three AdSize constants, so the reference
                // comparisons below pick the identifier whose key made that size eligible.
                AdSize adSize = getAdSize(tabletAdIdentifier != null,
                        leaderboardAdIdentifier != null,
                        borderSize);
                if (adSize == AdSize.LEADERBOARD) {
                    adIdentifier = leaderboardAdIdentifier;
                }
                else if (adSize == AdSize.FULL_BANNER) {
                    adIdentifier = tabletAdIdentifier;
                }
                else if (adSize == AdSize.BANNER) {
                    adIdentifier = phoneAdIdentifier;
                }

                // Size in dp as AdSize reports it, unlike mAdWidth/mAdHeight, which are pixels.
                Point bannerSize = new Point(adSize.getWidth(), adSize.getHeight());
                // The border is created even without a valid identifier, so requestAd and
                // setAdVisibility still have a frame to show and report failures through.
                mAdBorder = new AdBorder(Application.getInstance(),
                        bannerSize,
                        anchor,
                        colorARGBHex,
                        borderEnabled ? borderSize : 0,
                        offlineBannerUrl,
                        mModuleIdentifier);
                // Fails when the chosen size has no identifier, e.g. a small screen falls back to
                // BANNER but admob.banner.id is missing.
                if (adIdentifier != null) {
                    mHasValidData = true;
                }

                if (mHasValidData) {
                    // Registered only with valid data so that activity pause/resume reaches the
                    // banner; dispose unregisters in every case.
                    PluginRegistry.registerActivityLifecycleListener(AdBackendAdMob.this);
                    mAdView = new BannerView(useAdmobDFP, adIdentifier, adSize, testDeviceSet);
                    // This object receives the banner's load, open, close and leave-app callbacks
                    // below.
                    mAdView.setAdListener(AdBackendAdMob.this);
                    mAdBorder.setAdView(mAdView.getView());
                }

                // if debugging is enabled print details
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): init()");

                    // ad settings
                    Log.i(LOG_TAG, "    Ad Identifier: " + adIdentifier);
                    Log.i(LOG_TAG, "    DFP enabled: " + (useAdmobDFP ? "true" : "false"));
                    Log.i(LOG_TAG, "    Ad Size: " + bannerSize.x + "x" + bannerSize.y);
                    Log.i(LOG_TAG, "    Ad Size (device): " + mAdWidth + "x" + mAdHeight);
                    // border
                    Log.i(LOG_TAG, "    Ad alignment: " + anchor);
                    Log.i(LOG_TAG, "    Border enabled: " + (borderEnabled ? "true" : "false"));
                    Log.i(LOG_TAG, "    Border size: " + borderSize);
                    Log.i(LOG_TAG, "    Border color: " + colorARGBHex);
                    Log.i(LOG_TAG, "    Offline Banner: " + offlineBannerUrl);

                    // logging
                    Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
                }

                // report errors to the logcat
                if (!mHasValidData) {
                    Log.e(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): init()");
                    Log.e(LOG_TAG, "    ERROR initializing the plugin");
                    if (adIdentifier == null) {
                        Log.e(LOG_TAG,
                                "    Missing ad identifier that fits the current screen resolution, use either admob.banner.id, admob.tablet.id or admob.leaderboard.idto set a valid identifier");

                    }
                }
            }
        });
    }

    /**
     * Posted to the UI thread after any earlier posted calls; once it runs the border is null, so
     * the other methods must not be called afterwards.
     */
    @Override
    public void dispose() {
        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): dispose()");
                    Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
                }

                PluginRegistry.unregisterActivityLifecycleListener(AdBackendAdMob.this);

                if (mAdView != null) {
                    stopAdLoading();
                    // Detaching the listener keeps callbacks that arrive after dispose away from
                    // this object, whose border is about to be cleared.
                    mAdView.setAdListener(null);
                    mAdView = null;
                }

                if (mAdBorder != null) {
                    mAdBorder.removeFromSuperView();
                    mAdBorder = null;
                }
                mModuleIdentifier = null;
                mHasValidData = false;
            }
        });
    }

    /**
     * Shows the frame before loading, so a failure reported by startAdLoading or onAdFailedToLoad
     * passes the visibility check and reaches AdManager.
     */
    @Override
    public void requestAd() {
        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): requestAd()");
                    Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
                }
                mAdBorder.setVisible(true);
                startAdLoading();
            }
        });
    }

    /**
     * Acts only when the requested state differs from the border's, so repeating the same value
     * does nothing.
     */
    @Override
    public void setAdVisibility(final boolean visibility) {
        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): setAdVisibility()");
                    Log.i(LOG_TAG, "    Visibility: " + (visibility ? "true" : "false"));
                    Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
                }
                if (mAdBorder.isVisible() != visibility) {
                    if (visibility) {
                        if (mAdView != null) {
                            // Showing resumes the banner and issues a new request; hiding pauses
                            // it instead.
                            mAdView.resume();
                            startAdLoading();
                        }
                    }
                    else {
                        if (mAdView != null) {
                            mAdView.pause();
                        }
                        stopAdLoading();
                    }
                    // Updated last, so callbacks during this change see the new state only once
                    // the banner has been resumed or paused.
                    mAdBorder.setVisible(visibility);
                }
            }
        });
    }

    /**
     * Returns the pixel size fixed in init; it is 0 if init has not run yet.
     */
    @Override
    public int getAdWidth() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): getAdWidth()");
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }

        return mAdWidth;
    }

    @Override
    public int getAdHeight() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): getAdHeight()");
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }

        return mAdHeight;
    }

    /**
     * Forwarded to the border on the UI thread; the banner itself is not involved.
     */
    @Override
    public void startRemoveAdButtonAnimation() {
        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier
                            + "): startRemoveAdButtonAnimation()");
                    Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
                }
                mAdBorder.startRemoveAdButtonAnimation();
            }
        });
    }

    @Override
    public void stopRemoveAdButtonAnimation(final boolean reenableButton) {
        Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier
                            + "): stopRemoveAdButtonAnimation()");
                    Log.i(LOG_TAG, "    Reenable Button: " + (reenableButton ? "true" : "false"));
                    Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
                }

                mAdBorder.stopRemoveAdButtonAnimation(reenableButton);
            }
        });
    }

    private void startAdLoading() {
        // Without valid data, failure is reported to both the border and AdManager at once, and no
        // network request is made.
        if (mHasValidData && mAdView != null) {
            mAdView.loadRequest();
        }
        else { // abort if not properly set up
            mAdBorder.adFailed();
            AdManager.fireOnAdFailed(mModuleIdentifier,
                    AdManager.AdError.AD_ERROR_INVALID_REQUEST);
        }
    }

    private void stopAdLoading() {

    }

    // ***** AdListener *****

    @Override
    public void onAdLoaded() {
        // The border is always told, but AdManager hears of the load only while the ad is visible,
        // so results of a hidden banner stay silent.
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdLoaded()");
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }
        mAdBorder.adReceived();
        if (mAdBorder.isVisible()) {
            AdManager.fireOnReceiveAd(mModuleIdentifier);
        }
    }

    @Override
    public void onAdFailedToLoad(int error) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdFailedToLoad()");
            Log.i(LOG_TAG, "    Error: " + error);
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }
        // Same visibility rule as onAdLoaded; the SDK's numeric code is turned into an AdManager
        // error first.
        mAdBorder.adFailed();
        if (mAdBorder.isVisible()) {
            AdManager.fireOnAdFailed(mModuleIdentifier, mapErrorCode(error));
        }
    }

    @Override
    public void onAdClosed() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdClosed()");
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }
        // Fires the dismiss event only while the ad is visible.
        if (mAdBorder.isVisible()) {
            AdManager.fireOnAdDismissed(mModuleIdentifier);
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdLeftApplication()");
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }
        // Reported to AdManager only while the ad is visible, like the other callbacks.
        if (mAdBorder.isVisible()) {
            AdManager.fireOnLeaveApplication(mModuleIdentifier);
        }
    }

    @Override
    public void onAdOpened() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob(" + mModuleIdentifier + "): onAdOpened()");
            Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
        }
        // Fires the present event only while the ad is visible.
        if (mAdBorder.isVisible()) {
            AdManager.fireOnPresentAd(mModuleIdentifier);
        }
    }

    // ***************************
    // IActivityLifecycleListener
    // ***************************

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
        // Called through PluginRegistry, which init joins only with valid data; the null check
        // covers the time after dispose.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        // Pauses the banner along with the activity; onResume resumes it.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    // ***********************
    // Helper functions
    // ***********************

    private AdManager.AdError mapErrorCode(int errorCode) {
        // Internal errors and any code not listed both become AD_ERROR_UNKNOWN, e.g.
        // ERROR_CODE_NO_FILL maps to AD_ERROR_NO_FILL and an unknown code 7 maps to
        // AD_ERROR_UNKNOWN.
        AdManager.AdError e;
        switch (errorCode) {
        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            e = AdManager.AdError.AD_ERROR_UNKNOWN;
            break;
        case AdRequest.ERROR_CODE_INVALID_REQUEST:
            e = AdManager.AdError.AD_ERROR_INVALID_REQUEST;
            break;
        case AdRequest.ERROR_CODE_NETWORK_ERROR:
            e = AdManager.AdError.AD_ERROR_NETWORK;
            break;
        case AdRequest.ERROR_CODE_NO_FILL:
            e = AdManager.AdError.AD_ERROR_NO_FILL;
            break;
        default:
            e = AdManager.AdError.AD_ERROR_UNKNOWN;
            break;
        }
        return e;
    }

    private AdSize getAdSize(final boolean hasTabletIdentifier,
                             final boolean hasLeaderboardIdentifier,
                             final int borderSize) {
        // Works in dp: the decor view's pixel size is divided by density to compare with AdSize
        // dimensions. A 1080x1920 view at density 3 is 360x640 dp, so at most 128 dp is allowed in
        // height; 728 and 468 dp are both too wide, so BANNER is chosen.
        DisplayMetrics dm = new DisplayMetrics();
        AdManager.getMetrics(dm);

        float densityFactor = dm.density;
        float availableScreenWidth = Application.getInstance().getWindow().getDecorView()
                .getWidth() / densityFactor;
        float availableScreenHeight = Application.getInstance().getWindow().getDecorView()
                .getHeight() / densityFactor;

        // the ad may take at most 20% of the screen height
        float maximumAdHeight = availableScreenHeight * 0.20f;

        AdSize adSize;
        // Checked from largest to smallest, and a size is eligible only when its identifier
        // exists; e.g. 800x1280 dp allows 256 dp in height, so LEADERBOARD (728x90) is chosen if
        // its id is set, otherwise FULL_BANNER (468x60) with a tablet id.
        if (hasLeaderboardIdentifier && availableScreenWidth >= AdSize.LEADERBOARD.getWidth()
            && maximumAdHeight >= AdSize.LEADERBOARD.getHeight()) {
            adSize = AdSize.LEADERBOARD;
        }
        else if (hasTabletIdentifier && availableScreenWidth >= AdSize.FULL_BANNER.getWidth()
                 && maximumAdHeight >= AdSize.FULL_BANNER.getHeight()) {
            adSize = AdSize.FULL_BANNER;
        }
        else {
            // Fallback whatever the screen; before the decor view is laid out its size is 0, which
            // also lands here.
            adSize = AdSize.BANNER;
        }
        return adSize;
    }
}
