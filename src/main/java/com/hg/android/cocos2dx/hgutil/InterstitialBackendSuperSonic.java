package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.HashMap;

/**
 * A SuperSonicAds backend for the {@link InterstitialManager}.
 * 
 */
public class InterstitialBackendSuperSonic implements IActivityLifecycleListener, InterstitialBackend, SuperSonicCurrencyUpdateListener, OnRewardedVideoListener {

	/**
	 * Flag to enable SuperSonicAds testmode. Type: Boolean Default: false
	 */
	public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";

	/**
	 * General flag to enable debug logs. Type: Boolean
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";

	/**
	 * Identifier of the SuperSonicAds application. Type: String Default: null
	 */
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";

	/**
	 * Name of the SuperSonicAds application. Type: String Default: null
	 */
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";

	/**
	 * The log tag for this class.
	 */
	private static final String LOG_TAG = "InterstitialBackend-Supersonic";

	/**
	 * The application identifier from SuperSonicAds.
	 */
	private String mApplicationIdentifier;

	/**
	 * The application name from SuperSonicAds.
	 */
	private String mApplicationName;

	/**
	 * The SuperSonicAds service.
	 */
	private SSAPublisher mAdsAgent;

	/**
	 * The interstitial module identifier.
	 */
	private String mModuleIdentifier;

	/**
	 * Flag indicating whether there is a valid configuration and we can show an
	 * interstitial.
	 */
	private boolean mHasValidData;

	/**
	 * Flag to help us detect if we were shown an interstitial and then returned
	 * from it.
	 */
	private boolean mInterstitialDisplayed;

	/**
	 * Flag set to true if there is an offer ready to be completed.
	 */
	private volatile boolean mHasOffersReady;

	/**
	 * The amount of credits from the first offer.
	 */
	private int mFirstAdCredits;

	/**
	 * Flag set to true to enable test ads from SuperSonicAds.
	 */
	private boolean mEnableTestMode;

	/**
	 * Flag set to true to enable debug log.
	 */
	private boolean mEnableDebugLogs;

	/**
	 * All work is posted to the UI thread, so this returns before any field is set. Until the
	 * runnable runs, mHasValidData and mHasOffersReady keep their default false.
	 */
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// store base data
				mModuleIdentifier = moduleIdentifier;
				mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

				// validity and ad state data
				mHasValidData = false;
				// Reset the show and offer state so a repeated init starts with no offer and no
				// pending dismissal. Only the onRV* callbacks set the offer fields again.
				mInterstitialDisplayed = false;
				mHasOffersReady = false;
				mFirstAdCredits = 0;

				// backend specific data
				mApplicationIdentifier = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
				// Test mode must be read before getUserIdentifier() is called below, because the
				// user id depends on it: a fixed id in test mode, Utility.getUuid() otherwise.
				mEnableTestMode = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, backendData, false);
				mApplicationName = Utility.getStringProperty(BACKEND_KEY_APPLICATION_NAME, backendData, null);

				// check if we have all necessary data
				// data ok, try to create the ads agent
				if (mApplicationIdentifier != null && mApplicationName != null && getUserIdentifier().length() > 0) {
					// Any exception from creating the publisher or registering listeners leaves
					// mHasValidData false. Every later request then fails and every show becomes
					// an immediate dismissal.
					try {
						// initialize the ad agent
						mAdsAgent = SuperSonicManager.sharedInstance().createPublisher();

						// init the rewarded video with test offers if in test
						// mode
						HashMap<String, String> privParams = null;

						// Demo campaigns are requested only in test mode; otherwise null private
						// params are passed.
						if (mEnableTestMode) {
							privParams = new HashMap<String, String>();
							privParams.put("demoCampaigns", "1");
						}

						// This object becomes the rewarded video listener, so onRVInitSuccess,
						// onRVInitFail and onRVNoMoreOffers decide mHasOffersReady and
						// mFirstAdCredits.
						mAdsAgent.initRewardedVideo(mApplicationIdentifier, getUserIdentifier(), privParams, InterstitialBackendSuperSonic.this);

						// register for activity resume call
						PluginRegistry.registerActivityLifecycleListener(InterstitialBackendSuperSonic.this);

						// register for currency update
						SuperSonicManager.sharedInstance().registerCurrencyUpdateListener(InterstitialBackendSuperSonic.this);

						// enable debug logs
						if (mEnableDebugLogs) {
							SuperSonicManager.sharedInstance().enableDebugLogs();
						}

						// Set last, so it is true only when every step above completed without an
						// exception.
						mHasValidData = true;
					} catch (Exception e) {
						// there was an error creating the ad agent, handle it
						// gracefully
						mAdsAgent = null;
					}
				}

				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): init()");
					Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
					Log.i(LOG_TAG, "    Application Name: " + mApplicationName);
					Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
					Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}

				// Errors are logged whether or not debug logs are enabled.
				if (!mHasValidData) {
					Log.e(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): init()");
					Log.e(LOG_TAG, "    ERROR initializing the plugin");
					if (mApplicationIdentifier == null || mApplicationIdentifier.length() == 0) {
						Log.e(LOG_TAG, "    Missing application identifier, use supersonic.application.identifier to specifiy a correct identifier");
					}
					if (mApplicationName == null || mApplicationName.length() == 0) {
						Log.e(LOG_TAG, "    Missing application name, use supersonic.application.name to specifiy a correct identifier");
					}
					if (getUserIdentifier().length() == 0) {
						Log.e(LOG_TAG, "    Missing user identifier, there was an error creating or retrieving the user identifier");
					}
					if (mAdsAgent == null) {
						Log.e(LOG_TAG, "    There was an error initializing the SuperSonic ad publisher");
					}
				}
			}
		});
	}

	@Override
	public void dispose() {
		// Release and unregister only when init succeeded, since only then were the publisher, the
		// lifecycle listener and the currency update listener set up.
		Application.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): dispose()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}

				// only release if first creation was ok
				if (mHasValidData) {
					// release the ad agent and unregister
					SuperSonicManager.sharedInstance().releasePublisher();
					PluginRegistry.unregisterActivityLifecycleListener(InterstitialBackendSuperSonic.this);
					SuperSonicManager.sharedInstance().unregisterCurrencyUpdateListener(InterstitialBackendSuperSonic.this);
				}
			}
		});
	}

	@Override
	public void requestInterstitial() {
		// No load is started here. The answer comes at once from the state cached by the rewarded
		// video callbacks.
		Application.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): requestInterstitial()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}

				// notify the game that we received an interstitial
				if (mHasValidData && mHasOffersReady && mFirstAdCredits > 0) {
					// Credits are always above 0 on this path, so the C# side gets the rewarded
					// message and never the plain-received fallback.
					InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, mFirstAdCredits);
				} else {
					// Invalid config, no offer and zero credits are all reported as
					// INTERSTITIAL_ERROR_UNKNOWN.
					InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread, not posted. mHasOffersReady is volatile, so a write from a
	 * callback is visible here. mHasValidData is not consulted.
	 */
	@Override
	public boolean isInterstitialReady() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): isInterstitialReady()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// return the has offer flag
		return mHasOffersReady;
	}

	@Override
	public void showInterstitial() {
		Application.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): showInterstitial()");
					Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
				}

				// we have no valid data - pretend to notify dismissal
				if (!mHasValidData) {
					// Without valid data the caller still gets a closing event, so it does not
					// wait for a video that never opens.
					InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
				}
				// show the interstitial
				else {
					mAdsAgent.showRewardedVideo();
					// onResume consumes this flag to send the dismissal and a currency update
					// after returning from the video.
					mInterstitialDisplayed = true;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		// do nothing
	}

	@Override
	public void onStart() {
		// do nothing
	}

	@Override
	public void onRestart() {
		// do nothing
	}

	@Override
	public void onResume() {
		if (mInterstitialDisplayed) {
			// Cleared before firing, so a later resume without a new show sends nothing.
			mInterstitialDisplayed = false;
			// if we showed an interstitial and returned from it -> send
			// dismissal event
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);

			// force a currency update
			SuperSonicManager.sharedInstance().requestCurrencyUpdate();
		}
	}

	@Override
	public void onPause() {
		// do nothing
	}

	@Override
	public void onStop() {
		// do nothing
	}

	@Override
	public void onDestroy() {
		// do nothing
	}

	@Override
	public void onReceivedCurrency(int creditsIncrease) {
		// received currency update
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + creditsIncrease);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// if we received any credits -> send event
		if (creditsIncrease > 0) {
			// Zero or negative amounts send no event.
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, creditsIncrease);
		}
	}

	@Override
	public void onRVInitSuccess(AdUnitsReady ret) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitSuccess()");
			Log.i(LOG_TAG, "    Available Ads: " + ret.getNumOfAdUnits());
			Log.i(LOG_TAG, "    Total Credits: " + ret.getTotalNumberCredits());
			Log.i(LOG_TAG, "    TFirst Ad Credits: " + ret.getFirstCampaignCredits());
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// check the ready offers and get the credits
		int ads = 0;
		int credits = 0;
		// Both values arrive as strings. If either parse fails, the condition below fails and the
		// offer is cleared. For example, ads "3" with credits "abc" sets ads to 0; an unparsable
		// ads value leaves credits at 0.
		try {
			ads = Integer.parseInt(ret.getNumOfAdUnits());
			credits = Integer.parseInt(ret.getFirstCampaignCredits());
		} catch (NumberFormatException nfe) {
			ads = 0;
		}

		// update the flags
		if (ads > 0 && credits > 0) {
			// Both counts must be positive. For example, 2 ad units with 50 first-campaign credits
			// gives an offer worth 50.
			mHasOffersReady = true;
			mFirstAdCredits = credits;
		} else {
			mHasOffersReady = false;
			mFirstAdCredits = 0;
		}
	}

	@Override
	public void onRVInitFail(String description) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitFail()");
			Log.i(LOG_TAG, "    Description: " + description);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// something went wrong
		mHasOffersReady = false;
		mFirstAdCredits = 0;
	}

	@Override
	public void onRVNoMoreOffers() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVNoMoreOffers()");
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// there are no more offers
		mHasOffersReady = false;
		mFirstAdCredits = 0;
	}

	/**
	 * Credits are not forwarded from here. The requested currency update arrives in
	 * onReceivedCurrency, which sends the finished event.
	 */
	@Override
	public void onRVAdCredited(int credits) {
		// do not handle this event but look for responses to
		// SuperSonicManager.sharedInstance().requestCurrencyUpdate();
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + credits);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// request a currency update
		SuperSonicManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public void onRVAdClosed() {
		// ad has closed - so do we
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdClosed()");
		}
		
		// Sent without touching mInterstitialDisplayed; onResume sends its own dismissal when that
		// flag is set.
		InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
	}

	@Override
	public void onRVGeneric(String firstValue, String secondValue) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVGeneric()");
			Log.i(LOG_TAG, "    Arg0: " + firstValue);
			Log.i(LOG_TAG, "    Arg1: " + secondValue);
			Log.i(LOG_TAG, "    Thread: " + Utility.getThreadInfo());
		}

		// we do not handle these generic events
	}

	/**
	 * init requires a non-empty result, so an empty UUID prevents initialization.
	 */
	@Override
	public String getUserIdentifier() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}

		// return the user identifier
		return mEnableTestMode ? "DemoStudio" : Utility.getUuid();
	}

	/**
	 * Null before the init runnable has run or when the name is not configured.
	 */
	@Override
	public String getApplicationName() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}

		// return the app name
		return mApplicationName;
	}

}
