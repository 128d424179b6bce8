package com.hg.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Interstitial backend for AdColony that serves either a plain video ad or a V4VC rewarded ad,
 * chosen per module by BACKEND_KEY_USE_REWARDED_INTERSTITIAL. All instances share one process-wide
 * AdColony configuration.
 */
public class InterstitialBackendAdColony implements InterstitialBackend, IActivityLifecycleListener,
													AdColonyAdListener, AdColonyAdAvailabilityListener,
													AdColonyV4VCListener {

	/**
	 * The Application Identifier to use.
	 * required
	 */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "adcolony.application.identifier";
	
	/**
	 * The Zone Identifier to use.
	 * required
	 */
	public static final String BACKEND_KEY_ZONE_IDENTIFIER = "adcolony.zone.identifier";
	
	/**
	 * The Options for this Application. This includes versioning and store info.
	 * If not set, the options are created from the app version and the store name.
	 */
	public static final String BACKEND_KEY_CLIENT_OPTIONS = "adcolony.client.options";
	
	/**
	 * This key specifies the Store that is going to be used.
	 * Defaults to "google".
	 */
	public static final String BACKEND_KEY_STORE_NAME = "adcolony.store";

	/**
	 * If set to true, this backend will use an RewardedInterstitial for this interstitial.
	 */
	public static final String BACKEND_KEY_USE_REWARDED_INTERSTITIAL = "adcolony.use.rewarded.interstitial";

	/**
	 * If set to true will show a confirmation dialog when the V4VC reward starts.
	 */
	public static final String BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG = "adcolony.reward.show.confirm.dialog";

	/**
	 * If set to true will show an overlay upon completion of V4VC rewarded videos.
	 */
	public static final String BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG = "adcolony.reward.show.results.dialog";
	
	/**
	 * Set to true if debug logs should be printing out.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "adcolony.debug.logs";
	
    //--------------------------------------------------------------------------------------- 
    // Private Data Members
    //--------------------------------------------------------------------------------------- 
	private static final String LOG_TAG = "InterstitialBackend-AdColony";
	/**
	 * AdColony.configure runs once per process. The first module whose init() has both ids does
	 * it, and it passes every zone id collected so far.
	 */
	private static boolean isAdColonyConfigured;

	private final boolean mEnableDebugLogs;
	private AdColonyAd	  mInterstitial_ad;			// The ad being shown
	private boolean		  mAdsAvailable;			// True if Ads are generally available or not
	private boolean 	  mHasValidData;			// Hold the state of the data. true == valid data
	private String		  mApp_id;					// The AdColony Application Id as string
	private String		  mZone_id;					// The Zone Id as string
	private String		  mClient_options;			// The client options as String
	private String		  mStoreName;				// The Store Name this app is using
	private boolean		  mUseRewarded;				// Set to true if a Rewarded Interstitial should be used
	private boolean		  mRewardPending;			// true from showing this module's rewarded ad until its reward
	private boolean		  mShowConfirmDialog;		// true if a confirmation dialog should be shown
	private boolean 	  mShowResultsDialog;		// true if an overlay should be show with results
	private final String  mModuleIdentifier;
	private static final String DEFAULT_STORENAME = "google";
	/**
	 * Filled by the constructors of every module. Only zones added before the single configure
	 * call in init() are handed to AdColony, so all modules must be constructed before the first
	 * init().
	 */
	private static List<String> zoneIdsToConfigure;
	
	//--------------------------------------------------------------------------------------- 
	// Constructors
    //--------------------------------------------------------------------------------------- 
	public InterstitialBackendAdColony(String moduleIdentifier,
			HashMap<String, String> backendData) {

		// The constructor only reads the backend data. The ids are checked in init(), so a module
		// with missing ids is still created and registers its zone.
		mModuleIdentifier = moduleIdentifier;
		// If set to true prints out debug logs (Log Level Info)
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

		mApp_id = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		mZone_id = FrameworkWrapper.getStringProperty(BACKEND_KEY_ZONE_IDENTIFIER, backendData, null);
		mClient_options = FrameworkWrapper.getStringProperty(BACKEND_KEY_CLIENT_OPTIONS, backendData, null);
		mStoreName = FrameworkWrapper.getStringProperty(BACKEND_KEY_STORE_NAME, backendData, null);
		mUseRewarded = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_USE_REWARDED_INTERSTITIAL, backendData, false);
		mShowConfirmDialog = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_CONFIRM_DIALOG, backendData, false);
		mShowResultsDialog = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_REWARD_SHOW_RESULTS_DIALOG, backendData, false);
		
		if (zoneIdsToConfigure == null) {
			zoneIdsToConfigure = new ArrayList<String>();
		}

		// Several modules may share the same zone id; every zone id is collected only once
		// for the single AdColony configuration.
		if (!zoneIdsToConfigure.contains(mZone_id)) {
			zoneIdsToConfigure.add(mZone_id);
		}
	
	}

	
	//--------------------------------------------------------------------------------------- 
	// InterstitialBackend interfaces
    //--------------------------------------------------------------------------------------- 
	@Override
	public void init() {
		// Cleared first so that a module whose init() lacks an id stays inert.
		// requestInterstitial, isAdReady and showInterstitial all check this flag.
		mHasValidData = false;

		// The client options are passed manually by the backend data or need us to create them from existing data
		if (TextUtils.isEmpty(mClient_options)) {
			// Built from the app version and store name, e.g. versionName "2.3" and no store gives
			// "version:2.3,store:google".
			mClient_options = createClientOptions();
			if (mEnableDebugLogs) Log.i(LOG_TAG, "created Client Options: " + mClient_options);
		}

		// Only null counts as missing here. Listeners and lifecycle hooks are registered only when
		// both ids are set.
		if ((mApp_id != null) && (mZone_id != null)) {
			mHasValidData = true;

			if (!isAdColonyConfigured) {
				// This module's app id and client options are used for all collected zones.
				AdColony.configure(FrameworkWrapper.getActivity(), mClient_options, mApp_id, zoneIdsToConfigure.toArray(new String[zoneIdsToConfigure.size()]));
				isAdColonyConfigured = true;
				if (mEnableDebugLogs) {	Log.i(LOG_TAG, "AdColony configured with " + zoneIdsToConfigure.size() + " Zone Ids."); }
			}

			AdColony.addAdAvailabilityListener(this);
			AdColony.addV4VCListener(this);
			
			// Registered so AdColony is paused and resumed with the activity through
			// onPause/onResume.
			PluginRegistry.registerActivityLifecycleListener(this);
		}			

		if (mEnableDebugLogs){
			Log.i(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
			printAppInfo();
		}

		if (!mHasValidData) {
			Log.e(LOG_TAG, "InterstitialBackendAdColony(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG, "    ERROR initializing the plugin");
			if (mApp_id==null) {
				Log.e(LOG_TAG, "    Missing app id, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}
			if (mZone_id==null) {
				Log.e(LOG_TAG, "    Missing zone id, use " + BACKEND_KEY_ZONE_IDENTIFIER + " to specifiy a correct identifier");
			}	
		}
	}		

	@Override
	public void dispose() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: dispose()");
			printAppInfo();
		}
		
		mInterstitial_ad = null;
		AdColony.removeAdAvailabilityListener(this);
		AdColony.removeV4VCListener(this);
		PluginRegistry.unregisterActivityLifecycleListener(this);
	}

	
	@Override
	public void requestInterstitial() {
		// Stays false until AdColony reports availability for this zone through
		// onAdColonyAdAvailabilityChange, so requests fail until then.
		if (!mAdsAvailable) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
				Log.i(LOG_TAG, "No Ads for zone_id (" + mZone_id +") available");
				printAppInfo();
			}

			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		} else {
			if (mEnableDebugLogs){
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: requestInterstitial(" + mModuleIdentifier + ")");
				printAppInfo();
			}
			if (!mHasValidData) {
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
			} else {
				 // No load is awaited. The ad object is created and "received" is reported at
				 // once, and real readiness is checked later through isAdReady.
				 if (mUseRewarded) {
            		mInterstitial_ad = new AdColonyV4VCAd( mZone_id ).withListener( this );

            		if (mShowConfirmDialog) {
            			((AdColonyV4VCAd) mInterstitial_ad).withConfirmationDialog();
            		}

            		if (mShowResultsDialog) {
            			((AdColonyV4VCAd) mInterstitial_ad).withResultsDialog();
            		}

        			// The reward amount is reported when the ad is received, before it is shown.
        			InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, ((AdColonyV4VCAd) mInterstitial_ad).getRewardAmount());
        		} else {
            		mInterstitial_ad = new AdColonyVideoAd( mZone_id ).withListener( this );
            		InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
            	}
			}
		}
	}

	@Override
	public boolean isInterstitialReady() {
        boolean isAdReady = isAdReady();

		if (mEnableDebugLogs){
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: isInterstitialReady(" + mModuleIdentifier + ") -> " + isAdReady);
			printAppInfo();
		}
        
        return isAdReady;
	}

	private boolean isAdReady() {
		boolean isAdReady;

		if (mUseRewarded) {
	        // The casts depend on mUseRewarded matching the type created in requestInterstitial.
	        // mUseRewarded is set only in the constructor.
	        isAdReady =  mHasValidData && mInterstitial_ad!=null && ((AdColonyV4VCAd)mInterstitial_ad).isReady() && (mInterstitial_ad.getAvailableViews() > 0);
        } else {
        	isAdReady =  mHasValidData && mInterstitial_ad!=null && ((AdColonyVideoAd)mInterstitial_ad).isReady() && (mInterstitial_ad.getAvailableViews() > 0);
        }

        return isAdReady;
	}
	
	@Override
	public void showInterstitial() {
		if (mEnableDebugLogs){
			Log.i(LOG_TAG, " ");
			Log.i(LOG_TAG, "InterstitialBackendAdColony: showInterstitial(" + mModuleIdentifier + ")");
			printAppInfo();
		}


        // Every failure path reports a dismissal, so the caller's flow ends the same way as after
        // a shown ad. Rewarded ads also need remaining V4VC views for the zone.
        if (!mHasValidData || (mInterstitial_ad == null)
        					|| !isAdReady()
        					|| (mUseRewarded && AdColony.getRemainingV4VCForZone(mZone_id) <= 0) 	// No remaining Ad Views
        					|| (!(mInterstitial_ad.getAvailableViews() > 0))) {	// No available Views for this Ad
        	InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        } else {
        	if (mUseRewarded) {
        		mRewardPending = true;
        		((AdColonyV4VCAd)mInterstitial_ad).show();
        	} else {
        		((AdColonyVideoAd)mInterstitial_ad).show();
        	}
        	// Presentation is reported right after show() is called, not from an AdColony
        	// callback.
        	InterstitialManager.fireOnPresentInterstitial(mModuleIdentifier);
        }        
	}
	

	//---------------------------------------------------------------------
	// AdColonyAdAvailabilityListener interface
	//---------------------------------------------------------------------
	@Override
  	public void onAdColonyAdAvailabilityChange (boolean availability, String zone_id) {
		// mZone_id is non-null here because init() registers this listener only when both ids are
		// set.
		if (mZone_id.equals(zone_id)){  // compare the contents, not the String instances
  			mAdsAvailable = availability;
			if (mEnableDebugLogs){
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAvailabilityChange(" + mModuleIdentifier + ") -> " + availability);

				if (!availability) {
					Log.i(LOG_TAG, "No Ads for Zone_Id (" + zone_id + ") available");
				}
				printAppInfo();
			}
		}
   	}
    
    //---------------------------------------------------------------------
    // AdColonyAdListener interface
    //---------------------------------------------------------------------
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// A callback is accepted when it matches the held ad or when no ad is held. The null case
		// still fires the dismissal if onAdColonyV4VCReward already cleared the reference.
		if ((mInterstitial_ad==null) || mInterstitial_ad.equals(ad)) {
	    	if (mEnableDebugLogs) {
	    		Log.i(LOG_TAG, " ");
	    		Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdAttemptFinished(" + mModuleIdentifier + ")");
	    		printAppInfo();
				printAdInfo();
	    	}
	    	// Cleared so the next requestInterstitial builds a fresh ad object.
	    	mInterstitial_ad = null;
	        InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
		if ((mInterstitial_ad==null) || mInterstitial_ad.equals(ad)) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, " ");
				Log.i(LOG_TAG, "InterstitialBackendAdColony: onAdColonyAdStarted(" + mModuleIdentifier + ")");
				printAppInfo();
				printAdInfo();
			}
		}
    }

    //---------------------------------------------------------------------
    // AdColonyV4VCListener interface
    //---------------------------------------------------------------------
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
    	// Only the module that showed its rewarded ad reacts to the reward.
    	if (mUseRewarded && mRewardPending) {
    		mRewardPending = false;
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "InterstitialBackendAdColonyRewarded: onAdColonyV4VCReward(" + mModuleIdentifier + ")");
				Log.i(LOG_TAG, "Success:  " + reward.success());
				Log.i(LOG_TAG, "Reward:   " + reward.amount() + " " + reward.name());
				printAppInfo();
			}

			mInterstitial_ad = null;
			// An unsuccessful reward (a skipped or failed video) forwards no amount.
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, reward.success() ? reward.amount() : 0);
		}
    } 

	
	//--------------------------------------------------------------------------------------- 
	// Logging Helpers
    //--------------------------------------------------------------------------------------- 
	private void printAppInfo() {
		Log.i(LOG_TAG, "App Info");
		Log.i(LOG_TAG, "\tApp Id:              " + mApp_id);
		Log.i(LOG_TAG, "\tZone Id:             " + mZone_id);
		Log.i(LOG_TAG, "\tClient Options:      " + mClient_options);
		Log.i(LOG_TAG, "\tThread:              " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		Log.i(LOG_TAG, "\tmAdsAvailable:       " + mAdsAvailable);
		Log.i(LOG_TAG, "\tmHasValidData:       " + mHasValidData);
		Log.i(LOG_TAG, "\tmUseRewarded:        " + mUseRewarded);
		Log.i(LOG_TAG, "\tmShowConfirmDialog:  " + mShowConfirmDialog);
		Log.i(LOG_TAG, "\tmShowResultsDialog:  " + mShowResultsDialog);
	}

	private void printAdInfo() {
		// Reads the field once so the null check and the calls below use the same object.
		AdColonyAd ad = mInterstitial_ad;
		

		Log.i(LOG_TAG, "Ad Info");
		if (ad == null) {
			Log.i(LOG_TAG, "\tAd is null");
		} else {
			Log.i(LOG_TAG, "\tAd Shown:       " + ad.shown());
			Log.i(LOG_TAG, "\tAd Skipped:     " + ad.skipped());
			Log.i(LOG_TAG, "\tAd Canceled:    " + ad.canceled());
			Log.i(LOG_TAG, "\tAvailable Views:" + ad.getAvailableViews());
		}
	}

	//--------------------------------------------------------------------------------------- 
	// Private methods
    //--------------------------------------------------------------------------------------- 
	private String createClientOptions() {
		// Builds the "version:<versionName>,store:<storeName>" string used when no client options
		// were configured.
		Context ctx = FrameworkWrapper.getActivity();
		String clientOptions;


		if (TextUtils.isEmpty(mStoreName)) {
			// The default is stored back into mStoreName, so later calls see "google" as well.
			mStoreName = DEFAULT_STORENAME;
		}

		String version;
        try {

			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
        }  catch (PackageManager.NameNotFoundException e) {
        	// A lookup failure does not stop configuration. The version falls back to "1.0".
        	version = "1.0"; 
            Log.e(LOG_TAG, "Error retrieving the versionName", e);
        }
          
		// Create the option string from the app version and the store name
		clientOptions = String.format("version:%s,store:%s", version, mStoreName);

        return clientOptions;
	}


	//--------------------------------------------------------------------------------------- 
	// IActivityLifecycleListener interface
    //--------------------------------------------------------------------------------------- 
	@Override
	public void onCreate() {}

	@Override
	public void onStart() {} 

	@Override
	public void onRestart() {}

	@Override
	public void onResume() {
		// AdColony needs the current activity on resume.
		AdColony.resume(FrameworkWrapper.getActivity());
	}

	@Override
	public void onPause() {
		AdColony.pause();
	}

	@Override
	public void onStop() {} 

	@Override
	public void onDestroy() {}
}
