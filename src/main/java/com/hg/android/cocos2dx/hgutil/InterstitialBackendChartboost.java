/*
 * Wraps the Chartboost SDK as an interstitial backend. Every call from the interstitial manager
 * except isInterstitialReady is posted to the UI thread, and SDK delegate callbacks are turned
 * into InterstitialManager events tagged with the module identifier. init must run first: it
 * starts the SDK, installs this object as delegate, and registers for activity lifecycle and back
 * key forwarding, which dispose removes again. A pending-request flag ties an asynchronous cache
 * result to the request that started it.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

public class InterstitialBackendChartboost extends ChartboostDelegate implements IActivityLifecycleListener, IBackkeyListener, InterstitialBackend {
    final static String LOG_TAG = "IntersititialBackend-Chartboost";

	/**
	 * Keys looked up in the backend data passed to init; a missing key yields null, which is
	 * passed straight to Chartboost.startWithAppId.
	 */
	public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "chartboost.application.identifier";
	public static final String BACKEND_KEY_APPLICATION_SIGNATURE = "chartboost.application.signature";

	/**
	 * Set inside init's UI-thread runnable and passed with every InterstitialManager event, so
	 * until that runnable has run the events and log lines carry null.
	 */
	private String moduleIdentifier;
	private boolean mEnableDebugLogs;

	@Override
	public void init(final String moduleId, final HashMap<String, String> backendData) {
		Activity activity = Application.getInstance();
		// All setup runs later on the UI thread, so init returns before the SDK is started or the
		// fields are assigned.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				moduleIdentifier = moduleId;
				String applicationIdentifier = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
				String applicationSignature = Utility.getStringProperty(BACKEND_KEY_APPLICATION_SIGNATURE, backendData, null);
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendChartboost: init(" + moduleId + ")");
					Log.i(LOG_TAG, "    Identifier: " + applicationIdentifier);
					Log.i(LOG_TAG, "    Signature: [hidden]");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				// The delegate is set right after start so cache, display, click and dismiss
				// callbacks reach this object.
				Chartboost.startWithAppId(Application.getInstance(), applicationIdentifier,
						applicationSignature);
			    Chartboost.setDelegate(InterstitialBackendChartboost.this);
				// onCreate and onStart are called directly once here. Later lifecycle transitions
				// reach Chartboost through the listener methods below, which are registered only
				// after this.
				Chartboost.onCreate(Application.getInstance());
				Chartboost.onStart(Application.getInstance());

				PluginRegistry.registerActivityLifecycleListener(InterstitialBackendChartboost.this);
				PluginRegistry.registerBackkeyListener(InterstitialBackendChartboost.this);
			}
		});
	}

	@Override
	public void dispose() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendChartboost: dispose()");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// Listeners are removed before onDestroy, so no lifecycle or back key call is
				// forwarded to the SDK after it is torn down.
				PluginRegistry.unregisterActivityLifecycleListener(InterstitialBackendChartboost.this);
				PluginRegistry.unregisterBackkeyListener(InterstitialBackendChartboost.this);
				Chartboost.onDestroy(Application.getInstance());
			}
		});
	}

	@Override
	public void requestInterstitial() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendChartboost: requestInterstitial(" + moduleIdentifier + ")");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// The same "Game Screen" location is used in hasInterstitial, cacheInterstitial
				// and showInterstitial, so a cached ad is found only if all three strings match.
				if (Chartboost.hasInterstitial("Game Screen")) {
					InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
				} else {
					// will result in the delegate call back didCacheInterstitial() or didFailToLoadInterstitial()
					Chartboost.cacheInterstitial("Game Screen");
					// Marks that the manager is waiting for a result. The delegate callbacks fire
					// received or failed events only while this is set.
					hasPendingCacheRequest = true;
				}
			}
		});
	}

	@Override
	public boolean isInterstitialReady() {
		// Unlike the other entry points this runs on the calling thread and asks the SDK directly.
		boolean hasInterstitialsReady = Chartboost.hasInterstitial("Game Screen");
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendChartboost: isInterstitialReady(" + moduleIdentifier + ")" + hasInterstitialsReady);
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		return hasInterstitialsReady;
	}

	@Override
	public void showInterstitial() {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, "InterstitialBackendChartboost: showInterstitial(" + moduleIdentifier + ")");
					Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				if (Chartboost.hasInterstitial("Game Screen")) {
					Chartboost.showInterstitial("Game Screen");
				} else {
					// With nothing cached, a dismissed event is fired so the caller's show flow
					// still reaches an end.
					InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
				}
			}
		});
	}

	// IActivityLifecycleListener
	@Override
	public void onCreate() {
	}

	/**
	 * Each lifecycle callback forwards to the matching Chartboost call with the current activity;
	 * onCreate and onRestart do nothing.
	 */
	@Override
	public void onStart() {
		Chartboost.onStart(Application.getInstance());
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
		Chartboost.onResume(Application.getInstance());
	}

	@Override
	public void onPause() {
		Chartboost.onPause(Application.getInstance());
	}

	@Override
	public void onStop() {
		Chartboost.onStop(Application.getInstance());
	}

	@Override
	public void onDestroy() {
		Chartboost.onDestroy(Application.getInstance());
	}

	// IBackkeyListener
	@Override
	public boolean onBackPressed() {
		// The SDK's result is returned unchanged to the back key dispatcher.
		return Chartboost.onBackPressed();
	}
	
	/**
	 * True from a cacheInterstitial issued by requestInterstitial until the first cache success or
	 * failure callback clears it.
	 */
	private boolean hasPendingCacheRequest;

	@Override
	public void didCacheInterstitial(String location) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendChartboost: didCacheInterstitial(" + moduleIdentifier + ")");
		}

		// The flag is cleared before firing, so a second cache callback for the same request fires
		// nothing. Cache results that no request asked for are ignored.
		if (hasPendingCacheRequest) {
			hasPendingCacheRequest = false;
			InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
		}
	}

	@Override
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendChartboost: didFailToLoadInterstitial(" + moduleIdentifier + ", " + error.name() + ")");
		}

		if (hasPendingCacheRequest) {
			hasPendingCacheRequest = false;
			// Every load failure is reported as no fill, whatever CBImpressionError the SDK gives.
			InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
		}
	}

	@Override
	public void didClickInterstitial(String location) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendChartboost: didClickInterstitial(" + moduleIdentifier + ")");
		}

		// A click is reported to the manager as leaving the application.
		InterstitialManager.fireOnLeaveApplication(moduleIdentifier);
	}
	
	@Override
	public void didDismissInterstitial(String location) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendChartboost: didDismissInterstitial(" + moduleIdentifier + ")");
		}

		// Fired on every dismissal, with no check of the pending flag.
		InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
	}

	@Override
	public void didDisplayInterstitial(String location) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendChartboost: didDisplayInterstitial(" + moduleIdentifier + ")");
		}

		InterstitialManager.fireOnPresentInterstitial(moduleIdentifier);
	}
}
