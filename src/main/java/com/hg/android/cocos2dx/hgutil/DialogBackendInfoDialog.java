/*
 * Shows an alert dialog whose title, message and two button labels come from backend properties,
 * and reports which button was used through DialogManager.fireOnDialogButtonPressed. init and
 * requestDialog both post their work to the UI thread of the application activity. Because of
 * this, settings read in init are in place before a later requested dialog is built, as long as
 * init was called first. The policy button fires 0 and then opens the policy URL, either in a web
 * view or through an ACTION_VIEW intent. The back button and cancelling the dialog both fire 1.
 * The dialog ID appears only in the debug log and does not change the dialog.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.hg.android.cocos2dx.Application;

import java.util.HashMap;

// info dialog with a back button and a button that opens the policy URL
public class DialogBackendInfoDialog implements DialogBackend
{
	private static final String LOG_TAG = "DialogBackend-Info";

	/**
	 * Turns on the Log.i tracing in every method; off unless the property is set.
	 */
	private static final String BACKEND_KEY_DEBUG_LOGS = "info.debug.logs";
	// properties
	private static final String BACKEND_KEY_TITLE = "info.title";
	private static final String BACKEND_KEY_MESSAGE = "info.message";
	private static final String BACKEND_KEY_POLICY_BUTTON = "info.policy.button";
	private static final String BACKEND_KEY_BACK_BUTTON = "info.back.button";
	private static final String BACKEND_KEY_USE_WEBVIEW = "info.use.webview";
	private static final String BACKEND_KEY_POLICY_URL = "info.policy.url";

	// values
	private boolean mEnableLogs;
	/**
	 * Set from the identifier passed to init and sent with every button callback.
	 */
	private String mModuleIdentifier;
	private String dialogTitle;
	private String dialogMessage;
	private String dialogPolicyButton;
	private String dialogBackButton;

	private boolean dialogUseWebView;
	/**
	 * Parsed once in init; both the web view path and the intent path use this value.
	 */
	private Uri policyURL;

	@Override
	public void init(final String backendIdentifier, final HashMap<String, String> backendData)
	{
		Activity activity = Application.getInstance();
		// Missing properties fall back to empty strings and false. The fields are written on the
		// UI thread, where requestDialog and the click handlers also read them.
		activity.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						mEnableLogs = Utility.getBooleanProperty(BACKEND_KEY_DEBUG_LOGS, backendData, false);
						
						mModuleIdentifier = backendIdentifier;
						dialogTitle = Utility.getStringProperty(BACKEND_KEY_TITLE, backendData, "");
						dialogMessage = Utility.getStringProperty(BACKEND_KEY_MESSAGE, backendData, "");
						dialogBackButton = Utility.getStringProperty(BACKEND_KEY_BACK_BUTTON, backendData, "");
						dialogPolicyButton = Utility.getStringProperty(BACKEND_KEY_POLICY_BUTTON, backendData, "");
						dialogUseWebView = Utility.getBooleanProperty(BACKEND_KEY_USE_WEBVIEW, backendData, false);

						final String policyURLString = Utility.getStringProperty(BACKEND_KEY_POLICY_URL, backendData, "");
						policyURL = Uri.parse(policyURLString);

						if (mEnableLogs)
						{
							Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
							Log.i(LOG_TAG, "    Title: " + dialogTitle);
							Log.i(LOG_TAG, "    Message: " + dialogMessage);
							Log.i(LOG_TAG, "    Back Button: " + dialogBackButton);
							Log.i(LOG_TAG, "    Policy Button: " + dialogPolicyButton);
							Log.i(LOG_TAG, "    Policy URL: " + policyURL);
							Log.i(LOG_TAG, "    Use Webview: " + dialogUseWebView);

							Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
						}
					}
				}
		);
	}

	@Override
	public void dispose()
	{
		// Only logs; no setting is cleared, so the stored values stay as they were.
		if (mEnableLogs)
		{
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
	}

	@Override
	public void requestDialog(final int dialogID)
	{
		Activity activity = Application.getInstance();
		activity.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						if (mEnableLogs)
						{
							Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): requestDialog()");
							Log.i(LOG_TAG, "    RequestType: " + dialogID);
							Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
						}

						// The application activity is the dialog context, so the dialog is shown
						// over that activity.
						AlertDialog.Builder dialog = new AlertDialog.Builder(Application.getInstance());
						dialog.setTitle(dialogTitle);
						dialog.setMessage(dialogMessage);

						// The positive button carries the back label and the negative button the
						// policy label.
						dialog.setPositiveButton(dialogBackButton,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onBackClicked();
							}
						});

						dialog.setNegativeButton(dialogPolicyButton,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onPolicyClicked();
							}
						});

						// Cancelling, for example with the back key, is reported the same way as
						// the back button.
						dialog.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										onBackClicked();
									}
								}
						);

						dialog.create();
						dialog.show();
					}
				}
		);
	}

	private void onPolicyClicked()
	{
		if (mEnableLogs)
		{
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onPolicyClicked()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		// fire result
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 0);

		if(dialogUseWebView)
		{
			// Passes the policy label, the URL as a string and the back label on to the web view
			// helper.
			Utility.openWebViewForUrl(dialogPolicyButton, policyURL.toString(), dialogBackButton);
		}
		else
		{
			Activity activity = Application.getInstance();
			// ACTION_VIEW hands the URL to whichever app handles it. With no such app, nothing
			// opens.
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, policyURL));
			} catch (ActivityNotFoundException e) {
				Log.e(LOG_TAG, "No app opens " + policyURL, e);
			}
		}
	}

	/**
	 * Shared by the back button and the cancel listener, so both report button index 1.
	 */
	private void onBackClicked()
	{
		if (mEnableLogs)
		{
			Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onBackClicked()");
			Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		// fire result
		DialogManager.fireOnDialogButtonPressed(mModuleIdentifier, 1);
	}
}
