/*
 * Connects a named virtual-currency module to the SuperSonic offer wall. init, dispose,
 * requestOffers and requestCurrencyUpdate each post their work through runOnUiThread, so the
 * fields are written on the UI thread. init reads its settings from backendData. Only when an
 * application identifier, a name and a non-empty user identifier are present and publisher
 * creation succeeds does it keep the publisher, register for lifecycle and currency callbacks and
 * set mHasValidData, which the other requests check. requestOffers opens the wall with this object
 * as listener; its close is reported to VirtualCurrencyManager and followed by a currency poll,
 * and positive currency amounts are forwarded there too.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyBackendSupersonic implements
		IActivityLifecycleListener, SuperSonicCurrencyUpdateListener,
		VirtualCurrencyBackend, OnOfferWallListener {

	/**
	 * Keys looked up in the backendData map given to init; each is read with false as its default.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
	public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";

	/**
	 * Required keys: if either is absent, init leaves the backend without valid data.
	 */
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";

	private static final String LOG_TAG = "VirtualCurrencyBackend-Supersonic";

	private String mModuleIdentifier;
	private String mApplicationName;
	private String mApplicationIdentifier;
	/**
	 * Set true only at the end of init's successful path. While it is false, dispose and
	 * requestCurrencyUpdate skip their SDK calls and requestOffers reports an immediate close
	 * instead.
	 */
	private boolean mHasValidData;
	private boolean mEnableDebugLogs;
	private boolean mEnableTestMode;
	/**
	 * Marks a wall opened by requestOffers as still open; whichever of onOWAdClosed or onResume
	 * sees it first clears it.
	 */
	private boolean mOfferWallIsVisible;

	/**
	 * Null unless init created a publisher; onResume and onPause check it before forwarding.
	 */
	private SSAPublisher mAdsAgent;

	@Override
	public void init(final String moduleIdentifier,
			final HashMap<String, String> backendData) {
		Activity activity = Application.getInstance();
		// When init is called off the UI thread, it returns before any field below is set, so a
		// call made right after it may still see the defaults.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mModuleIdentifier = moduleIdentifier;
				mEnableDebugLogs = Utility.getBooleanProperty(
						BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
				mHasValidData = false;
				mApplicationIdentifier = Utility.getStringProperty(
						BACKEND_KEY_APPLICATION_IDENTIFIER, backendData,
						null);
				mApplicationName = Utility.getStringProperty(
						BACKEND_KEY_APPLICATION_NAME, backendData, null);
				mEnableTestMode = Utility.getBooleanProperty(
						BACKEND_KEY_ENABLE_TESTMODE, backendData, false);
				mOfferWallIsVisible = false;
				// getUserIdentifier reads mEnableTestMode, so the test-mode line above must run
				// first; in test mode the fixed sample identifier always passes the length check.
				if (mApplicationIdentifier != null
						&& mApplicationName != null
						&& getUserIdentifier().length() > 0) {
					// Any exception while creating the publisher or registering leaves
					// mHasValidData false and mAdsAgent null, which the error log below reports.
					try {
						mAdsAgent = SuperSonicManager.sharedInstance()
								.createPublisher();
						PluginRegistry
								.registerActivityLifecycleListener(VirtualCurrencyBackendSupersonic.this);
						SuperSonicManager.sharedInstance()
								.registerCurrencyUpdateListener(
										VirtualCurrencyBackendSupersonic.this);
						if (mEnableDebugLogs) {
							SuperSonicManager.sharedInstance()
									.enableDebugLogs();
						}
						// Reached only if every call above returned normally.
						mHasValidData = true;
					} catch (Exception e) {
						mAdsAgent = null;
					}
				}
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSupersonic("
									+ mModuleIdentifier + "): init()");
					Log.i(LOG_TAG, "    Application ID: "
							+ mApplicationIdentifier);
					Log.i(LOG_TAG, "    Application Name: "
							+ mApplicationName);
					Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
					Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
					Log.i(LOG_TAG,
							"    Thread: " + Utility.getThreadInfo());
				}
				// Every missing cause gets its own line, so several can appear. With the name
				// absent, for example, the publisher line is logged as well, because no publisher
				// was created.
				if (!mHasValidData) {
					Log.e(LOG_TAG,
							"VirtualCurrencyBackendSuperSonic("
									+ mModuleIdentifier + "): init()");
					Log.e(LOG_TAG, "    ERROR initializing the plugin");
					if (mApplicationIdentifier == null) {
						Log.e(LOG_TAG,
								"    Missing application identifier, use "
										+ BACKEND_KEY_APPLICATION_IDENTIFIER
										+ " to specifiy a correct identifier");
					}
					if (mApplicationName == null) {
						Log.e(LOG_TAG,
								"    Missing application name, use "
										+ BACKEND_KEY_APPLICATION_NAME
										+ " to specifiy a correct identifier");
					}
					if (getUserIdentifier().length() == 0) {
						Log.e(LOG_TAG,
								"    Missing user identifier, there was an error creating or retrieving the user identifier");
					}
					if (mAdsAgent == null) {
						Log.e(LOG_TAG,
								"    There was an error initializing the SuperSonic ad publisher");
					}
				}
			}
		});
	}

	@Override
	public void dispose() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic("
							+ mModuleIdentifier + "): dispose()");
					Log.i(LOG_TAG,
							"    Thread: " + Utility.getThreadInfo());
				}
				// Only undoes the registrations that a successful init() made.
				if (mHasValidData) {
					SuperSonicManager.sharedInstance().releasePublisher();
					PluginRegistry
							.unregisterActivityLifecycleListener(VirtualCurrencyBackendSupersonic.this);
					SuperSonicManager.sharedInstance()
							.unregisterCurrencyUpdateListener(VirtualCurrencyBackendSupersonic.this);
				}
			}
		});
	}

	@Override
	public void requestOffers() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSupersonic("
									+ mModuleIdentifier + "): requestOffers()");
					Log.i(LOG_TAG,
							"    Thread: " + Utility.getThreadInfo());
				}
				// Without valid data no wall opens, so the closed event is sent at once and the
				// caller still gets a close.
				if (!mHasValidData) {
					VirtualCurrencyManager
							.fireOnOfferwallClosed(mModuleIdentifier);
				} else {
					// Add offerWall extra parameters
					Map<String, String> extraParameters = null;
					// Outside test mode the extra parameters are passed as null.
					if (mEnableTestMode) {
						extraParameters = new HashMap<String, String>();
						extraParameters.put("demoCampaigns", "1");
					}
					// Raised before the wall is shown, so the first of onOWAdClosed or onResume
					// afterwards reports the close.
					mOfferWallIsVisible = true;
					mAdsAgent.showOfferWall(mApplicationIdentifier,
							getUserIdentifier(), extraParameters,
							VirtualCurrencyBackendSupersonic.this);
				}
			}
		});
	}

	@Override
	public void requestCurrencyUpdate() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic("
							+ mModuleIdentifier + "): requestCurrencyUpdate()");
					Log.i(LOG_TAG,
							"    Thread: " + Utility.getThreadInfo());
				}
				// Without valid data the request is dropped and no currency callback follows.
				if (mHasValidData) {
					SuperSonicManager.sharedInstance()
							.requestCurrencyUpdate();
				}
			}
		});
	}

	/**
	 * Test mode returns the fixed sample identifier, otherwise Utility.getUuid(); the thread
	 * warning is logged only when debug logs are on. Before init's UI-thread task runs,
	 * mEnableTestMode is still false.
	 */
	@Override
	public String getUserIdentifier() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic("
					+ mModuleIdentifier + "): getUserIdentifier()");
			Log.w(LOG_TAG,
					"    WARNING: Method should be called on the main UI thread");
		}
		return mEnableTestMode ? "SampleStudio" : Utility.getUuid();
	}

	/**
	 * Returns null when the name key was absent or init's task has not run yet.
	 */
	@Override
	public String getApplicationName() {
		if (mEnableDebugLogs && !Utility.isRunningOnMainThread()) {
			Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic("
					+ mModuleIdentifier + "): getApplicationName()");
			Log.w(LOG_TAG,
					"    WARNING: Method should be called on the main UI thread");
		}
		return mApplicationName;
	}

	@Override
	public void onReceivedCurrency(final int amount) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSupersonic(" + mModuleIdentifier
							+ "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + amount);
			Log.i(LOG_TAG,
					"    Thread: " + Utility.getThreadInfo());
		}
		if (amount > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier,
					amount);
		}
	}

	/**
	 * Lifecycle steps other than resume and pause need no action.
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

	/**
	 * Returning to the activity while the wall is still flagged open is treated as its close, with
	 * the same reset, event and poll as onOWAdClosed.
	 */
	@Override
	public void onResume() {
		if (mAdsAgent != null) {
			mAdsAgent.onResume(Application.getInstance());
		}
		if (mOfferWallIsVisible) {
			mOfferWallIsVisible = false;
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
			SuperSonicManager.sharedInstance().requestCurrencyUpdate();
		}
	}

	@Override
	public void onPause() {
		// Pause is forwarded only when init created a publisher.
		if (mAdsAgent != null) {
			mAdsAgent.onPause(Application.getInstance());
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onOWShowSuccess() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSupersonic(" + mModuleIdentifier
							+ "): onOWShowSuccess()");
			Log.i(LOG_TAG,
					"    Thread: " + Utility.getThreadInfo());
		}
	}

	/**
	 * A failed show only logs and leaves mOfferWallIsVisible true, so the next onOWAdClosed or
	 * onResume still reports a close.
	 */
	@Override
	public void onOWShowFail(final String description) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSupersonic(" + mModuleIdentifier
							+ "): onOWShowFail()");
			Log.i(LOG_TAG, "    Description: " + description);
			Log.i(LOG_TAG,
					"    Thread: " + Utility.getThreadInfo());
		}
	}

	/**
	 * Credits are only logged and false is returned; nothing goes to VirtualCurrencyManager here,
	 * because currency changes reach it through onReceivedCurrency.
	 */
	@Override
	public boolean onOWAdCredited(final int credits, final int totalCredits,
			final boolean totalCreditsFlag) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSupersonic(" + mModuleIdentifier
							+ "): onOWAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + credits);
			Log.i(LOG_TAG, "    TotalCredits: " + totalCredits);
			Log.i(LOG_TAG, "    TotalCreditsFlag: " + totalCreditsFlag);
			Log.i(LOG_TAG,
					"    Thread: " + Utility.getThreadInfo());
		}
		return false;
	}

	@Override
	public void onGetOWCreditsFailed(final String message) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSupersonic(" + mModuleIdentifier
							+ "): onGetOWCreditsFailed()");
			Log.i(LOG_TAG, "    Message: " + message);
			Log.i(LOG_TAG,
					"    Thread: " + Utility.getThreadInfo());
		}
	}

	@Override
	public void onOWGeneric(final String firstValue, final String secondValue) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSupersonic("
					+ mModuleIdentifier + "): onOWGeneric()");
			Log.i(LOG_TAG, "    Arg0: " + firstValue);
			Log.i(LOG_TAG, "    Arg1: " + secondValue);
			Log.i(LOG_TAG,
					"    Thread: " + Utility.getThreadInfo());
		}
	}

	@Override
	public void onOWAdClosed() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSupersonic(" + mModuleIdentifier
							+ "): onOWAdClosed()");
		}
		// The close fires once per wall: here or from onResume, whichever comes first clears the
		// flag, and currency is then polled to pick up credits earned inside it.
		if (mOfferWallIsVisible) {
			mOfferWallIsVisible = false;
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
			SuperSonicManager.sharedInstance().requestCurrencyUpdate();
		}
	}

}
