/*
 * Shows a rate-me prompt built from settings given at init, and reports the user's choice back
 * through DialogManager. init reads the title, message, button labels, debug flag and target URI
 * from backendData on the UI thread. requestDialog later builds an AlertDialog from those fields
 * on that same thread. Every way out of the dialog ends in onRatemeClicked: the positive button
 * sends button id 0 and opens the URI, while the negative button and cancel send id 1.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

public class DialogBackendRateme implements DialogBackend {

	private static final String LOG_TAG = "DialogBackend-Rateme";

	private static final String BACKEND_KEY_RATE_NOW_BUTTON = "rateme.rate.button";
	private static final String BACKEND_KEY_RATE_LATER_BUTTON = "rateme.later.button";
	private static final String BACKEND_KEY_MESSAGE = "rateme.message";
	private static final String BACKEND_KEY_TITLE = "rateme.title";
	private static final String BACKEND_KEY_DEBUG_LOGS = "rateme.debug.logs";
	private static final String BACKEND_KEY_RATE_URL = "rateme.url";

	private String dialogTitle;
	private String dialogMessage;
	private String rateMeNowButtonText;
	private String rateMeLaterButtonText;
	private boolean mEnableLogs;
	private String mModuleIdentifier;
	/**
	 * Target of the rate action: rateme.url as given, or the store details page for this app's own
	 * package when that key is missing.
	 */
	private Uri rateMeURL;

	//-----------------------------------------------------------------------------

	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
		Activity activity = Application.getInstance();
		// All setup runs inside this runnable, so the fields are not filled in when init returns;
		// requestDialog reads them on the UI thread as well.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEnableLogs = Utility.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);
				mModuleIdentifier = moduleIdentifier;

				dialogTitle = Utility.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
				dialogMessage = Utility.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
				rateMeNowButtonText = Utility.getStringProperty(BACKEND_KEY_RATE_NOW_BUTTON, backendData, "");
				rateMeLaterButtonText = Utility.getStringProperty(BACKEND_KEY_RATE_LATER_BUTTON, backendData, "");

				// A null default marks a missing key and selects the store fallback below.
				String rateURL = Utility.getStringProperty(BACKEND_KEY_RATE_URL, backendData, null);
				if (rateURL != null) {
					rateMeURL = Uri.parse(rateURL);
				} else {
					ApplicationInfo appinfo = Application.getInstance().getApplicationInfo();
					rateMeURL = Uri.parse("market://details?id=" + appinfo.packageName);
				}

				if (mEnableLogs) {
					Log.i(LOG_TAG, LOG_TAG + "("+mModuleIdentifier+"): init()");

					Log.i(LOG_TAG, "    Title: " + dialogTitle);
					Log.i(LOG_TAG, "    Message: " + dialogMessage);
					Log.i(LOG_TAG, "    Rate Now Button: " + rateMeNowButtonText);
					Log.i(LOG_TAG, "    Rate Later Button: " + rateMeLaterButtonText);
					Log.i(LOG_TAG, "    Rateme URL: " + rateMeURL);
					Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
				}
			}
		});
	}

	@Override
	public void dispose() {
		// Only logs; no fields are reset, so the loaded texts and URI stay in place.
		if (mEnableLogs) {
			Log.i(LOG_TAG, LOG_TAG + "("+mModuleIdentifier+"): dispose()");
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
		}
	}

	//-----------------------------------------------------------------------------

	@Override
	public void requestDialog(final int requestType) {
		Activity activity = Application.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableLogs) {
					Log.i(LOG_TAG, LOG_TAG + "("+mModuleIdentifier+"): requestDialog()");

					Log.i(LOG_TAG, "    RequestType: "+requestType);
					Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
				}

				AlertDialog.Builder dialog = new AlertDialog.Builder(Application.getInstance());

				dialog.setTitle(dialogTitle);
				dialog.setMessage(dialogMessage);

				dialog.setNegativeButton(rateMeLaterButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onRatemeClicked(false);
					}
				});

				dialog.setPositiveButton(rateMeNowButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onRatemeClicked(true);
					}
				});

				// Dismissing without pressing a button, e.g. with the back key, is reported the
				// same as the later button (id 1), so a dismissal still produces an answer.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onRatemeClicked(false);
					}
				});

				dialog.create();
				dialog.show();
			}
		});
	}

	/**
	 * A willRate of true sends button id 0 and then opens rateMeURL with ACTION_VIEW; false sends
	 * id 1 and nothing else.
	 */
	private void onRatemeClicked(boolean willRate) {
		if (mEnableLogs) {
			Log.i(LOG_TAG, LOG_TAG + "("+mModuleIdentifier+"): onRatemeClicked()");

			Log.i(LOG_TAG, "    Will rate: "+willRate);
			Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
		}

		if (willRate) {
			// Sent before the launch, so the caller hears of the choice even when no app can open
			// the URI; that case is logged and swallowed below.
			DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);
			try {
				Application.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, rateMeURL));
			} catch (ActivityNotFoundException e) {
				Log.e(LOG_TAG, "No app opens " + rateMeURL, e);
			}
		} else {
			DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
		}
	}

}
