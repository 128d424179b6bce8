/*
 * Implements the interstitial backend with SponsorPay's rewarded video offers. init checks the app
 * id and security token, gets an activity request code from the plugin registry, and starts the
 * SDK on the UI thread to get the credentials string. requestInterstitial asks for an offer
 * intent, which arrives through the brand engage callbacks and marks the backend ready.
 * showInterstitial launches it for a result. A finished engagement triggers a currency update, and
 * a positive coin delta is reported as a rewarded-interstitial result.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;

public class InterstitialBackendSponsorpay implements IActivityResultListener, InterstitialBackend, SponsorpayCurrencyUpdateListener, SPBrandEngageRequestListener {
    static String LOG_TAG = "IntersititialBackend-Sponsorpay";

	/**
	 * Backend data keys. The id and token are required, and debug logs default to false when the
	 * key is absent.
	 */
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	private static final String BACKEND_KEY_DEBUG_LOGS = "sponsorpay.debug.logs";
	
	/**
	 * Non-null only between onSPBrandEngageOffersAvailable and the next request, error, no-offer
	 * callback or activity result; isInterstitialReady reads it directly.
	 */
	private Intent interstitialIntent;
	/**
	 * Code handed out by the plugin registry; it is used both to launch the offer activity and to
	 * pick out its result in onActivityResult.
	 */
	private int interstitialRequestCode;
    private String moduleIdentifier;
    private boolean mEnableDebugLogs;
    /**
     * Result of SponsorPay.start, assigned on the UI thread, so it is null until init's runnable
     * has run.
     */
    private String credentials;

	@Override
	public void init(final String moduleId, final HashMap<String, String> backendData) {
		// Read before anything else so the init logging below already follows the configured
		// setting.
		mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: init(" + moduleId + ")");
		}
		final String appId = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, null);
		final String securityToken = Utility.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, backendData, null);
		// Validation runs on the calling thread and throws before any listener is registered or
		// the SDK is started.
		if (appId == null) {
			throw new IllegalArgumentException("InterstitialBackendSponsorpay: Invalid application identifier. " +
					"Use "+BACKEND_KEY_APPLICATION_IDENTIFIER +" to set a valid identifier");
		}
		if (securityToken == null) {
			throw new IllegalArgumentException("InterstitialBackendSponsorpay: Invalid security token. " +
					"Use "+BACKEND_KEY_SECURITY_TOKEN +" to set a valid token");
		}
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: ApplicationID : " + appId);
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: Security Token: [hidden]");

			SponsorPayLogger.enableLogging(true);
		}

		// initialize Sponsorpay integration
		moduleIdentifier = moduleId;
		interstitialRequestCode = PluginRegistry.registerActivityResultListener(this);
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The SDK is started with a per-install UUID as the user id, and the returned
				// credentials are kept for offer requests.
				credentials = SponsorPay.start(appId, Utility.getUuid(), securityToken, activity);
				SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
			}
		});
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: dispose(" + moduleIdentifier + ")");
		}
		// Undoes both registrations. The currency listener is only registered after a finished
		// engagement, but it is removed here in every case.
		SponsorpayManager.sharedInstance().unregisterCurrencyUpdateListener(this);
		PluginRegistry.unregisterActivityResultListener(interstitialRequestCode);
	}
	
	@Override
	public void requestInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: requestInterstitial(" + moduleIdentifier + ")");
		}
		// Clearing first makes isInterstitialReady return false until a new offer arrives.
		interstitialIntent = null;

		final String currencyName = null;
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A false return reports no fill at once. On true, the outcome comes later through
				// onSPBrandEngageOffersAvailable, onSPBrandEngageOffersNotAvailable or
				// onSPBrandEngageError. A null currency name is passed.
				if (false == SponsorPayPublisher.getIntentForMBEActivity(credentials,
						Application.getInstance(), InterstitialBackendSponsorpay.this, currencyName, null, InterstitialBackendSponsorpay.this)) {
					InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
				}
			}
		});
	}

	@Override
	public boolean isInterstitialReady() {
		boolean isReady = null != interstitialIntent;
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: isInterstitialReady(" + moduleIdentifier + "): " + isReady);
		}

		return isReady;
	}

	@Override
	public void showInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: showInterstitial(" + moduleIdentifier + ")");
		}

		if (interstitialIntent != null) {
			final Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The result returns through onActivityResult, matched by the same request
					// code.
					activity.startActivityForResult(interstitialIntent, interstitialRequestCode);
				}
			});
		} else {
			// With no offer intent, a dismissed event is fired so the show flow still ends.
			InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
		}
	}

	@Override
	public void onSPBrandEngageError(String message) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: onSPBrandEngageError(" + moduleIdentifier + "): " + message);
		}

		interstitialIntent = null;
		// Errors are reported as no fill, like the not-available case.
		InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
	}

	@Override
	public void onSPBrandEngageOffersAvailable(Intent intent) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: onSPBrandEngageOffersAvailable(" + moduleIdentifier + ")");
		}

		interstitialIntent = intent;
		InterstitialManager.fireOnInterstitialReceived(moduleIdentifier);
	}

	@Override
	public void onSPBrandEngageOffersNotAvailable() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: onSPBrandEngageOffersNotAvailable(" + moduleIdentifier + ")");
		}

		interstitialIntent = null;
		InterstitialManager.fireOnFailedToReceiveInterstitial(moduleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
	}

	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse currencyUpdateInfo) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: onSPCurrencyDeltaReceived(" + moduleIdentifier + "): " + currencyUpdateInfo.getDeltaOfCoins());
		}

		// Only a positive delta fires a reward, cast to int. For example, a delta of 5 fires the
		// reward event with 5, while 0 or a negative delta fires nothing.
		if (currencyUpdateInfo.getDeltaOfCoins() > 0) {
			InterstitialManager.fireOnRewardedInterstitialFinished(moduleIdentifier, (int)currencyUpdateInfo.getDeltaOfCoins());
		}
	}

	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse errorInfo) {
		if (mEnableDebugLogs) {
			// Server errors are only logged; no manager event follows, so no reward is reported.
			Log.i(LOG_TAG, "InterstitialBackendSponsorpay: onSPCurrencyServerError(" + moduleIdentifier + "): " + errorInfo.getErrorMessage());
		}
	}

	@Override
	public String getCredentials() {
		// Hands out the credentials from SponsorPay.start; null if init's UI runnable has not run
		// yet.
		return credentials;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored, since the registry may route several
		// listeners' results here.
		if (requestCode == interstitialRequestCode) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "InterstitialBackendSponsorpay(" + moduleIdentifier + ") : onActivityResult("+requestCode+", "+resultCode+", "+data+")");
			}

			// The intent is used up once shown, so a new requestInterstitial is needed before the
			// next show.
			interstitialIntent = null;

			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String status = extras.getString("ENGAGEMENT_STATUS");
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "InterstitialBackendSponsorpay(" + moduleIdentifier + ") : Engagement Status: "+status);
					}

					// Only the CLOSE_FINISHED status starts the currency check that can lead to a
					// reward; any other status, missing extras or null data skip it.
					if ("CLOSE_FINISHED".equals(status)) {
						// brand engage activity completed finished successfully
						// request a currency update, the result will determine if the user can be rewarded
						SponsorpayManager.sharedInstance().registerCurrencyUpdateListener(this);
						SponsorpayManager.sharedInstance().requestCurrencyUpdate();
					}
				}
			}
			// Fired for every result with this request code, whatever the status or data.
			InterstitialManager.fireOnInterstitialDismissed(moduleIdentifier);
		}
	}
}
