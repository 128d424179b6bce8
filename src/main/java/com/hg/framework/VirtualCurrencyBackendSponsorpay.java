/*
 * Adapts the SponsorPay offer wall to the framework's VirtualCurrencyBackend interface. The
 * constructor reads the app identifier, security token, currency name and debug flag from init
 * data, and refuses to build without the first two. init starts the SDK and, only when it returns
 * credentials, registers for activity results and currency updates. requestOffers opens the offer
 * wall under that request code; closing it requests a currency update and fires an
 * offerwall-closed event. Positive coin deltas are rounded and forwarded as currency updates, and
 * dispose removes the registrations under the same credential check.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;

import java.util.HashMap;

public class VirtualCurrencyBackendSponsorpay implements VirtualCurrencyBackend, IActivityResultListener, SponsorpayCurrencyUpdateListener {
	private static final String LOG_TAG = "VirtualCurrencyBackend-Sponsorpay";
	
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	private static final String BACKEND_KEY_CURRENCY_NAME = "sponsorpay.currency.name";
	
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mApplicationIdentifier;
	private final String mApplicationSecret;
	private final String mCurrencyName;
	
	/**
	 * Null until init succeeds, and it stays null if SponsorPay.start returns null; requestOffers
	 * and dispose use it to decide whether the SDK is usable.
	 */
	private String mCredentials;
	
	/**
	 * Stays 0 when init obtains no credentials.
	 */
	private int mCurrencyRequestCode;
	
	public VirtualCurrencyBackendSponsorpay(String moduleIdentifier, HashMap<String, String> initData) {
		this.mModuleIdentifier = moduleIdentifier;
		
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, initData, false);
		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, initData, null);
		mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, initData, null);
		mCurrencyName = FrameworkWrapper.getStringProperty(BACKEND_KEY_CURRENCY_NAME, initData, null);
		
		// The currency name is optional and may stay null. A missing id or token logs the reason,
		// whatever the debug flag, and aborts construction with IllegalArgumentException.
		if (mApplicationIdentifier == null || mApplicationSecret == null) {
			Log.i(LOG_TAG, "VirtualCurrencyBackend-Sponsorpay(" + this.mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    ERROR initializing the plugin");

			if (mApplicationIdentifier == null) {			
				Log.i(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}
			
			if (mApplicationSecret == null) {			
				Log.i(LOG_TAG, "    Missing security token, use " + BACKEND_KEY_SECURITY_TOKEN + " to specifiy a correct token");
			}
			
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Sponsorpay module: " + this.mModuleIdentifier);	
		}
	}

	@Override
	public void init() {
		// The installation id serves as the SponsorPay user id, so the same install maps to the
		// same user.
		final String userID = FrameworkWrapper.getUniqueInstallationID();
		
		mCredentials = SponsorPay.start(mApplicationIdentifier, userID, mApplicationSecret, FrameworkWrapper.getActivity());
		
		// Listeners are registered only when credentials exist, which is why dispose checks the
		// same field before unregistering. The SDK's toast is turned off, so currency changes
		// reach the app through the framework events instead.
		if (mCredentials != null) {
			mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(this);
			SponsorpayManager.sharedInstance().registerCurrencyUpdateListener(this);
			SPVirtualCurrencyConnector.shouldShowToastNotification(false);
		}
		
		if (mEnableDebugLogs == true) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    Application Secret: ***");
			Log.i(LOG_TAG, "    Currency Name: " + mCurrencyName);
			Log.i(LOG_TAG, "    Credentials: " + mCredentials);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public void dispose() {	
		if (mEnableDebugLogs == true) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		if (mCredentials != null) {
			SponsorpayManager.sharedInstance().unregisterCurrencyUpdateListener(this);
			PluginRegistry.unregisterActivityResultListener(mCurrencyRequestCode);
		}
	}

	@Override
	public void requestOffers() {
		if (mEnableDebugLogs == true) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + "): requestOffers()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Without credentials the wall is never shown, but the closed event still fires, so
		// callers get the same end signal as after a real visit.
		if (mCredentials == null) {
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		} else  {
			Activity activity = FrameworkWrapper.getActivity();
			Intent showOfferIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mCredentials, activity, false, mCurrencyName, null);
			
			activity.startActivityForResult(showOfferIntent, mCurrencyRequestCode);
		}
	}
	
	@Override
	public void requestCurrencyUpdate() {
		if (mEnableDebugLogs == true) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + "): requestCurrencyUpdate()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Delegates to the shared manager; answers arrive through the listener methods registered
		// in init.
		SponsorpayManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
		if (mEnableDebugLogs == true) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + "): onSPCurrencyServerError()");
			Log.i(LOG_TAG, "    Error: " + response.getErrorMessage());
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public String getCredentials() {
		if (mEnableDebugLogs == true) {
			if (!FrameworkWrapper.isRunningOnMainThread()) {
				Log.w(LOG_TAG, "VirtualCurrencyBackendSuperSonic(" + this.mModuleIdentifier + "): getCredentials()");
				Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
			}
		}
		
		return mCredentials;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the offer wall's request code is handled. Any close, whatever the result code or
		// data, requests a currency update before firing the closed event.
		if (requestCode == mCurrencyRequestCode) {
			if (mEnableDebugLogs == true) {
				Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + ") : onActivityResult()");
				Log.i(LOG_TAG, "    Request Code: " + requestCode);
				Log.i(LOG_TAG, "    Result Code: " + resultCode);
				Log.i(LOG_TAG, "    Data: " + data);
				Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			
			requestCurrencyUpdate();
			
			VirtualCurrencyManager.fireOnOfferwallClosed(mModuleIdentifier);
		}		
	}

	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
		if (mEnableDebugLogs == true) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay(" + this.mModuleIdentifier + "): onSPCurrencyDeltaReceived()");
			Log.i(LOG_TAG, "    Coins: " + response.getDeltaOfCoins());
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Rounds to the nearest int, so 2.5 becomes 3 and 0.4 becomes 0; zero or negative results
		// fire nothing.
		int coins = (int)Math.round(response.getDeltaOfCoins());
		
		if (coins > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(mModuleIdentifier, coins);			
		}
	}

}
