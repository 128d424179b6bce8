/*
 * Connects the app's virtual-currency layer to the SponsorPay SDK. init runs on the UI thread: it
 * reads the settings map, starts SponsorPay with the application id, the per-install id from
 * Utility.getUuid and the security token, and only when credentials come back does it register for
 * activity results and currency updates and set mHasValidData. requestOffers opens the offer wall
 * with the request code that registration returned. When that activity returns, onActivityResult
 * asks for a currency update and reports the wall as closed. Rounded positive coin deltas are
 * passed to VirtualCurrencyManager, and dispose undoes both registrations.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;

public class VirtualCurrencyBackendSponsorpay implements IActivityResultListener, SponsorpayCurrencyUpdateListener, VirtualCurrencyBackend {

	private final static String LOG_TAG = "VirtualCurrencyBackend-Sponsorpay";
	
	private final static String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	private final static String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	private final static String BACKEND_KEY_CURRENCY_NAME = "sponsorpay.currency.name";
	private final static String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
	
	private String mModuleIdentifier;
	private boolean mEnableDebugLogs;
	
	/**
	 * Set only in init after SponsorPay.start returns credentials; it gates the offer wall and the
	 * unregistering in dispose.
	 */
	private boolean mHasValidData;
	
	/**
	 * Token from SponsorPay.start, passed to the offer wall intent and returned by getCredentials;
	 * it stays null when start was not called or returned null.
	 */
	private String mCredentials;
	private String mCurrencyName;
	/**
	 * Code handed out by PluginRegistry; it launches the offer wall, matches its result in
	 * onActivityResult and undoes the registration in dispose.
	 */
	private int mCurrencyRequestCode;

	/**
	 * All field writes happen in the posted runnable, so the values become visible only after the
	 * UI thread has run it; the currency name may stay null when the key is missing.
	 */
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
		
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier = moduleIdentifier;
				
				VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
				
				VirtualCurrencyBackendSponsorpay.this.mHasValidData = false;
				
				String applicationId = Utility.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, "");
				String applicationSecret = Utility.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, backendData, "");
				VirtualCurrencyBackendSponsorpay.this.mCurrencyName = Utility.getStringProperty(BACKEND_KEY_CURRENCY_NAME, backendData, null);
				
				// The id and secret default to "" instead of null, so length checks can tell
				// whether they are missing without a null test.
				if(applicationId.length() > 0 && applicationSecret.length() > 0) {
					VirtualCurrencyBackendSponsorpay.this.mCredentials = SponsorPay.start(
							applicationId, 
							Utility.getUuid(), 
							applicationSecret, 
							activity);
					// Registration happens only when start produced credentials, so dispose
					// unregisters only when this block has run.
					if(VirtualCurrencyBackendSponsorpay.this.mCredentials != null) {
						VirtualCurrencyBackendSponsorpay.this.mCurrencyRequestCode = PluginRegistry.registerActivityResultListener(VirtualCurrencyBackendSponsorpay.this);
						SponsorpayManager.sharedInstance().registerCurrencyUpdateListener(VirtualCurrencyBackendSponsorpay.this);
						
						SPVirtualCurrencyConnector.shouldShowToastNotification(false);
						
						if(VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs) {
							SponsorPayLogger.enableLogging(true);
						}
						
						VirtualCurrencyBackendSponsorpay.this.mHasValidData = true;
					}
				}
				
				if(VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): init()");
					Log.i(LOG_TAG, "    Application ID: "+applicationId);
					// Only whether a secret is set is logged, shown as asterisks; the token itself
					// is never written to the log.
					Log.i(LOG_TAG, "    Application Secret: "+(applicationSecret.length() > 0 ? "****" : ""));
					Log.i(LOG_TAG, "    Currency Name: "+VirtualCurrencyBackendSponsorpay.this.mCurrencyName);
					Log.i(LOG_TAG, "    Credentials: "+VirtualCurrencyBackendSponsorpay.this.mCredentials);
					Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
				}
				
				if(VirtualCurrencyBackendSponsorpay.this.mHasValidData == false) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): init()");
					Log.i(LOG_TAG, "    ERROR initializing the plugin");
					if(applicationId.length() == 0) {
						Log.i(LOG_TAG, "    Missing application identifier, use "+BACKEND_KEY_APPLICATION_IDENTIFIER+" to specifiy a correct identifier");
					}
					if(applicationSecret.length() == 0) {
						Log.i(LOG_TAG, "    Missing application name, use "+BACKEND_KEY_SECURITY_TOKEN+" to specifiy a correct identifier");
					}
					// This line also appears when the id or secret is missing, because start is
					// then skipped and the credentials remain unset.
					if(VirtualCurrencyBackendSponsorpay.this.mCredentials == null) {
						Log.i(LOG_TAG, "    Could not create sponsorpay credential token.");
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
				if(VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): dispose()");
					Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
				}
				
				// Without valid data nothing was registered, so there is nothing to remove.
				if(VirtualCurrencyBackendSponsorpay.this.mHasValidData) {
					SponsorpayManager.sharedInstance().unregisterCurrencyUpdateListener(VirtualCurrencyBackendSponsorpay.this);
					PluginRegistry.unregisterActivityResultListener(VirtualCurrencyBackendSponsorpay.this.mCurrencyRequestCode);
				}

			}
		});
	}

	@Override
	public void requestOffers() {
		
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): requestOffers()");
					Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
				}
				
				// Without a working SDK the wall is reported closed at once, so listeners get the
				// same close event they would get after a real offer wall.
				if(VirtualCurrencyBackendSponsorpay.this.mHasValidData == false) {
					VirtualCurrencyManager.fireOnOfferwallClosed(VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier);
					
				}
				else {
					Context context = activity.getApplicationContext();
					Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(
							mCredentials, 
							context, 
							Boolean.valueOf(false),
							mCurrencyName,
							null);
					// The registered request code lets onActivityResult recognise the result of
					// this activity among results meant for other plugins.
					activity.startActivityForResult(offerWallIntent, mCurrencyRequestCode);
				}
			}
		});
	}

	@Override
	public void requestCurrencyUpdate() {
		
		final Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs) {
					Log.i(LOG_TAG,
							"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): requestCurrencyUpdate()");
					Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
				}
				SponsorpayManager.sharedInstance().requestCurrencyUpdate();
			}
		});
	}

	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response) {
		if(mEnableDebugLogs) {	
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): onSPCurrencyDeltaReceived()");
			Log.i(LOG_TAG, "    Coins: "+response.getDeltaOfCoins());
			Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
		}
		
		// The delta is a double rounded to the nearest int: 2.5 gives 3, while 0.4 gives 0 and is
		// not reported; negative deltas are also dropped.
		int earnedCoins = (int)Math.round(response.getDeltaOfCoins());
		if(earnedCoins > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier, earnedCoins);
		}

	}

	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
		if(mEnableDebugLogs) {
			Log.i(LOG_TAG,
					"VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): onSPCurrencyServerError()");
			Log.i(LOG_TAG, "    Error: "+response.getErrorMessage());
			Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
		}
	}
	
	/**
	 * Only a warning is logged off the UI thread; the value is still returned, possibly before
	 * init's runnable has set it.
	 */
	@Override
	public String getCredentials() {
		
		if(mEnableDebugLogs) {
			if(Utility.isRunningOnMainThread() == false) {			
				Log.w(LOG_TAG,
						"VirtualCurrencyBackendSuperSonic("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+"): getCredentials()");
				Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
			}
		}
		
		return mCredentials;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(VirtualCurrencyBackendSponsorpay.this.mEnableDebugLogs) {
			Log.i(LOG_TAG, "VirtualCurrencyBackendSponsorpay("+VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier+") : onActivityResult()");
			Log.i(LOG_TAG, "    Request Code: " + requestCode);
			Log.i(LOG_TAG, "    Result Code: " + resultCode);
			Log.i(LOG_TAG, "    Data: "+data);	
			Log.i(LOG_TAG, "    Thread: "+Utility.getThreadInfo());
		}
		
		// Results with other request codes are ignored; a matching one requests a fresh balance
		// and then fires the offer-wall-closed event.
		if(requestCode == mCurrencyRequestCode) {
			requestCurrencyUpdate();
			VirtualCurrencyManager.fireOnOfferwallClosed(VirtualCurrencyBackendSponsorpay.this.mModuleIdentifier);			
		}
		
	}

	
}
