/*
 * Static helpers for the Android host app: typed reads from a string-to-string settings map with
 * fallback defaults, a per-install identifier kept in shared preferences, and UI actions (store
 * rating page, an in-app web dialog, the system share chooser) started through the Application
 * singleton. Every typed getter goes through getStringProperty, so a missing key falls back to the
 * caller's default. The thread helpers tell whether the caller is on the main looper, and other
 * classes use them in debug logs.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class Utility {
	
	/**
	 * Returns defaultValue only when the key is absent or maps to null; an empty string is
	 * returned as it is.
	 */
	static public String getStringProperty(String propertyName, HashMap<String, String> data, String defaultValue) {
		String retValue = data.get(propertyName);
		if(retValue == null) {
			retValue = defaultValue;
		}
		return retValue;
	}
	
	/**
	 * A missing key, or text that Integer.parseInt rejects (for example "12.5" or ""), gives
	 * defaultValue; "42" gives 42.
	 */
	static public int getIntegerProperty(String propertyName, HashMap<String, String> data, int defaultValue) {
		int retValue = defaultValue;
		String property = getStringProperty(propertyName, data, null);
		if(property != null) {
			try {
				retValue = Integer.parseInt(property);
			} catch(NumberFormatException e) {
				retValue = defaultValue;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Works like getIntegerProperty but uses Float.parseFloat: "1.5" gives 1.5f, and "abc" gives
	 * defaultValue.
	 */
	static public float getFloatProperty(String propertyName, HashMap<String, String> data, float defaultValue) {
		float retValue = defaultValue;
		String property = getStringProperty(propertyName, data, null);
		if(property != null) {
			try {
				retValue = Float.parseFloat(property);
			} catch(NumberFormatException e) {
				retValue = defaultValue;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so a present value such
	 * as "yes" or "1" gives false rather than defaultValue; the default is used only when the key
	 * is missing.
	 */
	static public boolean getBooleanProperty(String propertyName, HashMap<String, String> data, boolean defaultValue) {
		boolean retValue = defaultValue;
		String property = getStringProperty(propertyName, data, null);
		if(property != null) {
			try {
				retValue = Boolean.parseBoolean(property);
			} catch(NumberFormatException e) {
				retValue = defaultValue;
			}
		}
		
		return retValue;
	}
	
	/**
	 * The first call creates a random UUID and stores it under "UniqueIdent" in the private
	 * "options" preferences, so later calls and later launches return the same string; commit
	 * writes synchronously before the value is returned.
	 */
	static public String getUuid() {
		
		SharedPreferences prefs = Application.getInstance().getSharedPreferences("options", Application.MODE_PRIVATE);
		String idString = prefs.getString("UniqueIdent", null);
		if(idString == null) {
			idString = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("UniqueIdent", idString);
			editor.commit();
		}
		
		return idString;
		
	}
	
	static public void openRateMe() {
		Application instance = Application.getInstance();
		ApplicationInfo info = instance.getApplicationInfo();
		// The market scheme needs an installed store app; when none can handle it, startActivity
		// throws ActivityNotFoundException, which is only logged.
		Uri RateMeURL = Uri.parse("market://details?id=" + info.packageName);
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, RateMeURL);
		try {
			instance.startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Log.e("Utility", "No app opens " + RateMeURL, e);
		}
	}
	
	static public void openWebViewForUrl(final String title, final String url, final String closeButton) {
		final Activity activity = Application.getInstance();
		// The dialog and WebView are built inside runOnUiThread, so this can be called from any
		// thread and the dialog appears asynchronously.
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				
				alert.setTitle(title);
				
				WebView wv = new WebView(activity);
				wv.loadUrl(url);
				// Loading the new URL in the same view and returning true keeps followed links
				// inside the dialog rather than passing them to another app.
				wv.setWebViewClient(new WebViewClient() {
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        view.loadUrl(url);
				        return true;
				    }
				});
				
				alert.setView(wv);
				alert.setNegativeButton(closeButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}
	
	static public void share(String text, String secondaryText, String imagePath) {
		// With all three arguments null, no intent is sent and the chooser is not shown.
		if(text == null && secondaryText == null && imagePath == null) {
			return;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if(imagePath != null) {
			File file = new File(imagePath);
			
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			shareIntent.setType("text/plain");
		}
		// text becomes the subject extra and secondaryText the body extra; either may be absent.
		if(text != null) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
		}
		if(secondaryText != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, secondaryText);
		}
		Application.getInstance().startActivity(Intent.createChooser(shareIntent, null));
	}
	
	/**
	 * Off the main thread the result is name and id joined by a slash, for example "Thread-3/17".
	 */
	static public String getThreadInfo() {
		return Utility.isRunningOnMainThread()
				? "UI Thread"
				: Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
	}

	
	static public boolean isRunningOnMainThread() {
	    // myLooper is null on a thread without a looper, so equals returns false there.
	    return Looper.getMainLooper().equals(Looper.myLooper());
	}
	
}
