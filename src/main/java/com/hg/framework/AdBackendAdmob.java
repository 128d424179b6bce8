/*
 * Implements a banner ad backend on the Google Mobile Ads SDK. The constructor reads string
 * settings from the backend map, picks the largest allowed ad size that fits the screen, and
 * throws if no identifier matches that size. init() then builds the AdBorder container and the
 * BannerView, and registers this object as the view's ad listener and as an activity lifecycle
 * listener. init() must run before requestAd, setAdVisibility or the button-animation calls,
 * because they dereference mAdBorder. SDK callbacks update the border and are forwarded to
 * AdManager's native callbacks only while the border is visible, and dispose() reverses what init
 * set up.
 */
package com.hg.framework;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.hg.framework.shared.AdBorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends AdListener so that the instance which creates the view also receives that view's load
 * events; one instance serves one module identifier.
 */
public class AdBackendAdmob extends AdListener implements AdBackend, IActivityLifecycleListener {

    public static final String LOG_TAG = "AdBackend-Admob";

    /**
     * Keys looked up in the backendData map given to the constructor; the FrameworkWrapper getters
     * convert the string values and fall back to the default given at each lookup.
     */
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "admob.debug.logs";
    public static final String BACKEND_KEY_PHONE_IDENTIFIER = "admob.banner.id";
    public static final String BACKEND_KEY_TABLET_IDENTIFIER = "admob.tablet.id";
    public static final String BACKEND_KEY_LEADERBOARD_IDENTIFIER = "admob.leaderboard.id";
    public static final String BACKEND_KEY_OFFLINE_BANNER_URL = "admob.offlinebanner.url";
    public static final String BACKEND_KEY_BORDER_ENABLED = "admob.border.enabled";
    public static final String BACKEND_KEY_BORDER_SIZE = "admob.border.size";
    public static final String BACKEND_KEY_BORDER_COLOR = "admob.border.colorARGB";
    /**
     * A semicolon-separated list; e.g. "abc;def" adds two device ids on top of the emulator id.
     */
    public static final String BACKEND_KEY_TEST_DEVICES = "admob.debug.test.devices";
    /**
     * Border offsets in unscaled units; they are multiplied by the cocos2d scale factor and are
     * only read when the border is disabled.
     */
    public static final String BACKEND_KEY_AD_BORDER_X = "admob.border.x";
    public static final String BACKEND_KEY_AD_BORDER_Y = "admob.border.y";
    public static final String BACKEND_KEY_AD_ANCHOR = "admob.anchor";
    public static final String BACKEND_KEY_USE_DFP = "admob.use.dfp";
    public static final String BACKEND_KEY_DISABLE_REMOVE_AD_BUTTON = "admob.disable.removead.button";

    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final boolean mBorderEnabled;
    private final AdSize mAdSize;
    private final String mAdIdentifier;
    private final int mBorderSize;
    /**
     * Pixel size returned by getAdWidth/getAdHeight. It is fixed at construction from the display
     * metrics, so later changes in screen size are not reflected.
     */
    private final int mScaledAdWidth;
    private final int mScaledAdHeight;
    private final boolean mUseAdmobDFP;
    private final String mAnchor;
    private final String mBorderColor;
    private final String mOfflineBannerURL;
    private final Set<String> mTestDeviceSet;
    private final boolean mDisableRemoveAdsButton;

    /**
     * Created in init() and cleared in dispose(), so it is null before init and after dispose.
     */
    private BannerView mAdView;
    private AdBorder mAdBorder;

    public AdBackendAdmob(String moduleIdentifier, HashMap<String, String> backendData) {

        mModuleIdentifier = moduleIdentifier;
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

        int borderX = 0;
        int borderY = 0;

        String bannerIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_PHONE_IDENTIFIER, backendData, null);
        String tabletIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_TABLET_IDENTIFIER, backendData, null);
        String leaderboardIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_LEADERBOARD_IDENTIFIER, backendData, null);

        mBorderEnabled = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_BORDER_ENABLED, backendData, false);

        // The default border size is 16 when the border is enabled; otherwise it is forced to 0,
        // so a positive mBorderSize implies the border is enabled.
        if (mBorderEnabled) {
            mBorderSize = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_BORDER_SIZE, backendData, 16);
        }
        else {
            mBorderSize = 0;
        }

        if (!mBorderEnabled) {
            // These offsets shrink the area that getAdSize measures; e.g. admob.border.x = 20 with
            // scale factor 2.0 removes 40 pixels from the width before the dp conversion.
            float scalefactor = FrameworkWrapper.getFloatProperty(AdManager.BACKEND_KEY_COCOS_SCALE_FACTOR, backendData, 1.0f);
            borderX = (int)(FrameworkWrapper.getIntegerProperty(AdBackendAdmob.BACKEND_KEY_AD_BORDER_X, backendData, 0) * scalefactor);
            borderY = (int)(FrameworkWrapper.getIntegerProperty(AdBackendAdmob.BACKEND_KEY_AD_BORDER_Y, backendData, 0) * scalefactor);
        }

        // determine the ad size based on the device size (correct size for leaderboard / full banner)
        DisplayMetrics dm = FrameworkWrapper.getDisplayMetrics();

        // A larger size is a candidate only when its identifier is configured. The phone
        // identifier is not checked here, so BANNER can be chosen without it, and the constructor
        // then throws below.
        boolean allowTabletSize = tabletIdentifier != null;
        boolean allowLeaderboardSize = leaderboardIdentifier != null;

        mAdSize = getAdSize(allowTabletSize, allowLeaderboardSize, mBorderSize, borderX, borderY);

        if (mAdSize == AdSize.LEADERBOARD) {
            mAdIdentifier = leaderboardIdentifier;
        }
        else if (mAdSize == AdSize.FULL_BANNER) {
            mAdIdentifier = tabletIdentifier;
        }
        else if (mAdSize == AdSize.BANNER) {
            mAdIdentifier = bannerIdentifier;
        }
        else {
            mAdIdentifier = null;
        }

        // With a border, the ad spans the full screen width in pixels and its height grows by the
        // border size in dp; e.g. BANNER (50 dp high) with border 16 at density 2.0 gives 132 px.
        // Without a border, BANNER at density 2.0 gives 640 x 100 px.
        if (mBorderEnabled && mBorderSize > 0) {
            mScaledAdWidth = dm.widthPixels;
            mScaledAdHeight = (int)((mAdSize.getHeight()+mBorderSize) * dm.density);
        }
        else {
            mScaledAdWidth = (int)(mAdSize.getWidth() * dm.density);
            mScaledAdHeight = (int)(mAdSize.getHeight() * dm.density);
        }

        mUseAdmobDFP = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_DFP, backendData, false);
        mAnchor = FrameworkWrapper.getStringProperty(BACKEND_KEY_AD_ANCHOR, backendData, "top|center");
        mBorderColor = FrameworkWrapper.getStringProperty(BACKEND_KEY_BORDER_COLOR, backendData, "FF000000");
        // Unless it is configured, the remove-ad button is disabled exactly when there is no
        // border; init() passes the negated flag to AdBorder.
        mDisableRemoveAdsButton = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_DISABLE_REMOVE_AD_BUTTON, backendData, !mBorderEnabled);
        mOfflineBannerURL = FrameworkWrapper.getStringProperty(BACKEND_KEY_OFFLINE_BANNER_URL, backendData, null);

        // add the test devices
        mTestDeviceSet = new HashSet<String>();

        // The emulator is always registered as a test device, ahead of any ids from the
        // configuration.
        mTestDeviceSet.add(AdRequest.DEVICE_ID_EMULATOR);

        String devices = FrameworkWrapper.getStringProperty(BACKEND_KEY_TEST_DEVICES, backendData, null);

        if (devices != null) {
            String[] deviceList = devices.split(";");

            if (deviceList != null) {
                for (int i=0; i<deviceList.length; i++) {
                    mTestDeviceSet.add(deviceList[i]);
                }
            }
        }

        // Throwing here aborts construction. When the object is built through
        // AdManager.createBackend, the reflective call wraps this exception in an
        // InvocationTargetException, which is caught there, so create() returns false.
        if (mAdIdentifier == null
                || mScaledAdWidth == 0 || mScaledAdHeight == 0) {
            Log.e(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): ctor()");
            Log.e(LOG_TAG, "    ERROR creating the plugin");

            if (mAdIdentifier == null) {
                Log.e(LOG_TAG, "    Missing ad identifier that fits the current screen resolution, use either "+BACKEND_KEY_PHONE_IDENTIFIER+", "+ BACKEND_KEY_TABLET_IDENTIFIER+" or "+BACKEND_KEY_LEADERBOARD_IDENTIFIER+"to set a valid identifier");
            }

            if (mScaledAdWidth == 0 || mScaledAdHeight == 0) {
                Log.e(LOG_TAG, "    Failed to determine the correct ad size");
            }

            throw new IllegalArgumentException("Failed to create AdBackendAdMob module: "+mModuleIdentifier);
        }
    }

    @Override
    public void init() {
        // The border receives the unscaled AdSize dimensions in dp, not the scaled pixel size.
        final Point bannerSize = new Point(mAdSize.getWidth(), mAdSize.getHeight());

        mAdBorder = new AdBorder(FrameworkWrapper.getActivity(), bannerSize, mAnchor, mBorderColor, mBorderEnabled ? mBorderSize : 0, mOfflineBannerURL, mModuleIdentifier, !mDisableRemoveAdsButton);

        // Registered before the view exists; onResume/onPause check mAdView for null, so a
        // lifecycle event that arrives before the view is built does nothing.
        PluginRegistry.registerActivityLifecycleListener(this);

        mAdView = new BannerView(mUseAdmobDFP, mAdIdentifier, mAdSize, mTestDeviceSet);
        // Load results come back through this object's AdListener methods below.
        mAdView.setAdListener(this);

        mAdBorder.setAdView(mAdView.getView());

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): init()");
            Log.i(LOG_TAG, "    Ad Identifier: "+mAdIdentifier);
            Log.i(LOG_TAG, "    DFP enabled: "+ (mUseAdmobDFP ? "true" : "false"));
            Log.i(LOG_TAG, "    Ad Size: "+mAdSize.getWidth()+"x"+mAdSize.getHeight());
            Log.i(LOG_TAG, "    Ad Size (scaled): "+mScaledAdWidth+"x"+mScaledAdHeight);
            Log.i(LOG_TAG, "    Ad alignment: "+mAnchor);
            Log.i(LOG_TAG, "    Border enabled: "+ (mBorderEnabled ? "true" : "false"));
            Log.i(LOG_TAG, "    Border size: "+mBorderSize);
            Log.i(LOG_TAG, "    Border color: "+mBorderColor);
            Log.i(LOG_TAG, "    Offline Banner: "+mOfflineBannerURL);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Unregistering first stops lifecycle events from reaching a view that is being torn down.
        PluginRegistry.unregisterActivityLifecycleListener(this);

        if (mAdView != null) {
            stopAdLoading();
            // The listener is cleared before the references are dropped, so late SDK callbacks
            // cannot reach the onAd methods, which would dereference the nulled mAdBorder.
            mAdView.setAdListener(null);
            mAdView = null;
        }

        if (mAdBorder != null)  {
            mAdBorder.removeFromSuperView();
            mAdBorder = null;
        }
    }

    @Override
    public void requestAd() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): requestAd()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The border is made visible before loading, so that the later onAdLoaded or
        // onAdFailedToLoad result passes the visibility check and reaches native code.
        mAdBorder.setVisible(true);
        startAdLoading();
    }

    @Override
    public void setAdVisibility(boolean visible) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): setAdVisibility()");
            Log.i(LOG_TAG, "    Visibility: " + (visible ? "true" : "false"));
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // only handle changes to the visibility
        if (mAdBorder.isVisible() != visible) {
            // Showing resumes the view and starts a new load, and hiding pauses it. Repeating the
            // current visibility does nothing, so two setAdVisibility(true) calls trigger only one
            // load.
            if (visible) {
                if (mAdView != null) {
                    mAdView.resume();

                    startAdLoading();
                }
            }
            else {
                mAdView.pause();

                stopAdLoading();
            }

            // The border state is updated last; it is the visibility flag that every listener
            // callback tests.
            mAdBorder.setVisible(visible);
        }
    }

    @Override
    public int getAdWidth() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): getAdWidth()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        return mScaledAdWidth;
    }

    @Override
    public int getAdHeight() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): getAdHeight()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        return mScaledAdHeight;
    }

    @Override
    public void startRemoveAdButtonAnimation() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): startRemoveAdButtonAnimation()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        mAdBorder.startRemoveAdButtonAnimation();
    }

    @Override
    public void stopRemoveAdButtonAnimation(boolean reenableButton) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): stopRemoveAdButtonAnimation()");
            Log.i(LOG_TAG, "    Reenable Button: "+(reenableButton ? "true" : "false"));
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        mAdBorder.stopRemoveAdButtonAnimation(reenableButton);
    }

    /**
     * Without a view, the request fails at once: the border shows its failure state and native
     * code receives AD_ERROR_INVALID_REQUEST, with no visibility check.
     */
    private void startAdLoading() {
        if (mAdView == null) {
            mAdBorder.adFailed();
            AdManager.fireOnRequestAdFailure(mModuleIdentifier, AdError.AD_ERROR_INVALID_REQUEST);
        }
        else {
            mAdView.loadRequest();
        }
    }

    private void stopAdLoading() {
    }

    // -- AdListener -------------------------------------------------------------------------------

    @Override
    public void onAdLoaded() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): onAdLoaded()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The border is updated on every load, but the native success callback fires only while
        // the ad is visible, so a load that finishes after setAdVisibility(false) is not reported.
        mAdBorder.adReceived();

        if (mAdBorder.isVisible()) {
            AdManager.fireOnRequestAdSuccess(mModuleIdentifier);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): onAdFailedToLoad()");
            Log.i(LOG_TAG, "    Error: "+errorCode);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        mAdBorder.adFailed();

        if (mAdBorder.isVisible()) {
            // The SDK's int code is translated to the framework's AdError before it is reported.
            AdManager.fireOnRequestAdFailure(mModuleIdentifier, mapErrorCode(errorCode));
        }
    }

    @Override
    public void onAdClosed() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): onAdClosed()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // onAdClosed, onAdLeftApplication and onAdOpened only forward to AdManager, and each is
        // gated on the border's visibility.
        if (mAdBorder.isVisible()) {
            AdManager.fireOnDismissAd(mModuleIdentifier);
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): onAdLeftApplication()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (mAdBorder.isVisible()) {
            AdManager.fireOnLeaveApplication(mModuleIdentifier);
        }
    }

    @Override
    public void onAdOpened() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "AdBackendAdMob("+mModuleIdentifier+"): onAdOpened()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (mAdBorder.isVisible()) {
            AdManager.fireOnPresentAd(mModuleIdentifier);
        }
    }

    // -- IActivityLifecycleListener ---------------------------------------------------------------

    @Override public void onCreate() {}

    @Override public void onStart() {}

    @Override public void onRestart() {}

    @Override
    public void onResume() {
        // Forwards activity resume and pause to the view, which is null before init and after
        // dispose.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override public void onStop() {}

    @Override public void onDestroy() {}

    // ---------------------------------------------------------------------------------------------

    private AdError mapErrorCode(int errorCode) {
        AdError error;

        // Maps the three known SDK codes; any other code, e.g.
        // AdRequest.ERROR_CODE_INTERNAL_ERROR, becomes AD_ERROR_UNKNOWN.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                error = AdError.AD_ERROR_INVALID_REQUEST;
            } break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR: {
                error = AdError.AD_ERROR_NETWORK;
            } break;

            case AdRequest.ERROR_CODE_NO_FILL: {
                error = AdError.AD_ERROR_NO_FILL;
            } break;

            default: {
                error = AdError.AD_ERROR_UNKNOWN;
            } break;
        }

        return error;
    }

    /**
     * Tries LEADERBOARD, then FULL_BANNER, then BANNER. A larger size needs its identifier
     * configured, enough width in dp, and a height of at most 20 percent of the usable height. The
     * usable area is the decor view size minus the border offsets, converted to dp with the
     * display density.
     */
    private AdSize getAdSize(boolean allowTabletSize, boolean allowLeaderboardSize, int borderSize, int borderX, int borderY) {
        DisplayMetrics dm = FrameworkWrapper.getDisplayMetrics();
        View view = FrameworkWrapper.getActivity().getWindow().getDecorView();

        float density = dm.density;
        // E.g. a 1536 x 2048 px decor view at density 2.0 with no offsets gives 768 x 1024 dp;
        // since 768 >= 728 and 1024 * 0.2 = 204.8 >= 90, LEADERBOARD is chosen if it is allowed.
        float dpWidth = (view.getWidth() - borderX) / density;
        float dpHeight = (view.getHeight() - borderY) / density;

        boolean useLeaderboard;
        boolean useFullBanner;

        // the ad may occupy at most 20 percent of the available height
        if (allowLeaderboardSize && dpWidth >= AdSize.LEADERBOARD.getWidth() && dpHeight * 0.2f >= AdSize.LEADERBOARD.getHeight()) {
            useLeaderboard = true;
        }
        else {
            useLeaderboard = false;
        }

        // Checked only after leaderboard is rejected; e.g. 600 x 960 dp passes FULL_BANNER (600 >=
        // 468 and 192 >= 60) but fails LEADERBOARD on width, since 600 < 728.
        if (!useLeaderboard && allowTabletSize && dpWidth >= AdSize.FULL_BANNER.getWidth() && dpHeight * 0.2f >= AdSize.FULL_BANNER.getHeight()) {
            useFullBanner = true;
        }
        else {
            useFullBanner = false;
        }

        // BANNER is the fallback and has no size check, so a screen narrower than 320 dp still
        // gets it.
        AdSize result = AdSize.BANNER;

        if (useLeaderboard) {
            result = AdSize.LEADERBOARD;
        }
        else if (useFullBanner) {
            result = AdSize.FULL_BANNER;
        }

        return result;
    }
}
