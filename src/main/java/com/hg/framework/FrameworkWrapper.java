package com.hg.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * This class encapsulates common operations that are utility functions around
 * the Android development framework.
 */
public class FrameworkWrapper
{
	//	The extra identifier for the notification data.
	public static final String EXTRA_NOTIFICATION = "com.hg.framework.NOTIFICATION_DATA";
	
	//	The extra identifier for the notification identifier (to avoid overriding existing notifications.
	public static final String EXTRA_NOTIFICATION_ID = "com.hg.framework.NOTIFICATION_IDENTIFIER";
	
	/**
	 * The name of the package this activity is in.
	 */
	private static String sPackageName = null;
		
	/**
	 * The cached version name of the application.
	 */
	private static String versionName = null;
	
	//	Whether the current device supports vibrations.
	private static boolean isVibraSupported = false;
	
	//	Whether we have already checked the device for vibra support.
	private static boolean hasCheckedVibraSupport = false;

	//	Return a reference to the current activity.
	public static Activity getActivity() {
		return com.hg.android.cocos2dx.Application.getInstance();
	}
	
	//	Return the asset manager to use.
	public static AssetManager getAssetManager() {
		return getActivity().getAssets();
	}
	
	/**
	 * Opens the asset with the given path and returns the according asset file
	 * descriptor to it.
	 * 
	 * @param path
	 *            The path of the asset to open.
	 * @return The opened asset file descriptor.
	 */
	public static AssetFileDescriptor openAssetFileDescriptor(String path) {
		AssetFileDescriptor afd = null;
		try {
			// Returns null when the asset cannot be opened, e.g. when it is missing or stored
			// compressed.
			afd = getActivity().getAssets().openFd(path);
		} catch (IOException e) {
		}
		return afd;
	}
	
	//	Get the name of this device.
	public static String getDeviceName() {
		return android.os.Build.MODEL;
	}
	
	//	Get the name of the vendor: e.g. HTC, LG or Samsung.
	public static String getVendorName() {
		return android.os.Build.MANUFACTURER;
	}
	
	//	Get the Android SDK version the target is running.
	public static int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	//	Get the total memory of this device.
	@SuppressLint("NewApi")
	public static long getMemorySize() {
		long memory = 0;

		// totalMem is only available from API 16 on.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE); 
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);
			memory = mi.totalMem;
		}
		else {
			//	API_LEVEL < 16 -> read from /proc/meminfo
		    RandomAccessFile reader = null;
		    try {
		        reader = new RandomAccessFile("/proc/meminfo", "r");
		        String load = reader.readLine();

		        //	Get the Number value from the string
		        int begin = load.lastIndexOf(" ");
		        int prior = load.lastIndexOf(" ", begin-1);
		        String value = load.substring(prior+1, begin);
		        memory = Long.parseLong(value) * 1024; // assume KB => Bytes
		    } catch (Exception ex) {
		        Log.e("Framework", "Failed to read memory size");
		    } finally {
		        try {
		            if(reader != null)
		            	reader.close();
		        } catch (IOException ex) {}
		    }
		}
	    
	    return memory;
	}
	
	//	Return the version number of the application.
	public static String getVersionNumber() {
		// Cached after the first lookup. "1.0.0" is used if the package cannot be found.
		if (versionName == null) {
			try {
				Activity activity = getActivity();
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "1.0.0";
			}
		}
		return versionName;
	}
	
	/**
	 * Return the currently set locale.
	 */
	public static String getCurrentLocale() {
		// Java's Locale still reports the old ISO 639 codes, which are mapped to the current ones
		// here. For example, "iw" with country "IL" gives "he_IL". A locale without a country
		// yields a trailing underscore, e.g. "en_".
		Locale locale = Locale.getDefault();
		String str_lang = locale.getLanguage();
		// ISO-639 deprecated country codes.
		if ("in".equals(str_lang)) // => id
			str_lang = "id";
		else if ("ji".equals(str_lang)) // => yi (Yiddish)
			str_lang = "yi";
		else if ("iw".equals(str_lang)) //	=> he (Hebrew)
			str_lang = "he"; 
		str_lang += "_" + locale.getCountry();
		return str_lang;
	}
	
	//	Check if vibra is supported.
	@SuppressLint("NewApi")
	public static boolean isVibraSupported() {
		// The flag is set before checking, so the result is computed once per process. A
		// permission granted later is not picked up.
		if (!hasCheckedVibraSupport) {
			hasCheckedVibraSupport = true;
			boolean hasVibraPermission = checkPermission("android.permission.VIBRATE");

			if (hasVibraPermission) {
				// hasVibrator() exists only from API 11. Older devices that hold the permission
				// are assumed to vibrate.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					if (v != null) {
						if (v.hasVibrator()) isVibraSupported = true;
					}
				} else {
					isVibraSupported = true;
				}
			}
		}
		return isVibraSupported;
	}
	
	//	Vibrate for the given duration.
	public static void vibrate(float duration) {
		if (!hasCheckedVibraSupport) isVibraSupported();
		if (isVibraSupported) {
			Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// duration is in seconds, so 0.25 vibrates for 250 ms.
			v.vibrate((long) (1000 * duration));
		}
	}
	
	//	Check if a permission is granted.
	public static boolean checkPermission(String permission) {
		int res = getActivity().checkCallingOrSelfPermission(permission);
        return (res==PackageManager.PERMISSION_GRANTED);
	}
	
	//	Retrieve the display metrics of the current Android window.
	@SuppressLint("NewApi")
	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Below API 17 the size excludes system decorations such as the navigation bar. From 17
		// on, getRealMetrics reports the full display, so values can differ between versions on
		// the same device.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		else
		{
			getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		}
		return metrics;
	}
	
	/**
	 * Add the given view to the main layout. Typically used to add overlay
	 * or Webviews.
	 * @param view The view to add to the game (and keep visible while running).
	 */
	public static void addView(View view) {
		com.hg.android.cocos2dx.Application.getInstance().getLayout().addView(view);
	}

	/**
	 * Removes the previously added view from the game again.
	 * @param view The view to remove.
	 */
	public static void removeView(View view) {
		com.hg.android.cocos2dx.Application.getInstance().getLayout().removeView(view);
	}

	/**
	 * Returns the package name of the current activity.
	 */
	public static String getPackageName() {
		if (sPackageName == null) 
			sPackageName = getActivity().getPackageName();
		return sPackageName;
	}
	
	/**
	 * Return a String identifying the thread the method is called from. If 
	 * it is the UI thread, simply returns "UI Thread". If it's called from 
	 * a different thread, it will use the thread ID and name.
	 */
	public static String getThreadInfo() {
		return isRunningOnMainThread() 
				? "UI Thread" 
				: Thread.currentThread().getName() + "/" + Thread.currentThread().getId();
	}
	
	/**
	 * Return whether the method is being called from the Android application thread.
	 */
	public static boolean isRunningOnMainThread() {
		// myLooper() is null on threads without a looper. Calling equals on the main looper keeps
		// that case false rather than failing.
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

	//	Open an external url in an external browser/app.
	public static void openURL(final String url) {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				boolean displayedActivity = false;
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					ComponentName componentName = intent.resolveActivity(com.hg.android.cocos2dx.Application.getInstance().getPackageManager());
					// A resolved component whose name contains "BrowserStub" is treated as having
					// no handler. That case and any exception fall through to the in-app web view.
					if (componentName != null && !componentName.toShortString().contains("BrowserStub")) {
						activity.startActivity(intent);
						displayedActivity = true;
					}
				}
				catch (Exception ex){
					// do not show dialog, just try next...
				}
				
				if(!displayedActivity) {
					//	Fall back to an in-app webview, closed with a localized "Ok" button.
					String canceltext = "Ok";
					try {
						canceltext = activity.getResources().getString(android.R.string.ok);
					} catch (Resources.NotFoundException e) {
					}
					openWebViewForUrl( null, url.toString(), canceltext);
				}
			}
		});
	}

	//	Open a dialog with a webview for the given url.
	public static void openWebViewForUrl(final String title, final String url, final String canceltext) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				if(title != null) {
					alert.setTitle(title);
				}
				
				WebView wv = new WebView(activity);
				wv.loadUrl(url);
				// Loading the URL here and returning true keeps followed links inside this WebView
				// instead of handing them to an external app.
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
			
				alert.setView(wv);
				alert.setNegativeButton(canceltext, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
	}
	
	public static void openRateMe(String rateMeURL) {
		String url = "";
		// A null or empty URL falls back to the store page for this package.
		if (rateMeURL != null && !rateMeURL.isEmpty()) {
			url = rateMeURL;
		} else {
			url = "market://details?id=" + FrameworkWrapper.getPackageName(); 
		}
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	//	Share some data (e.g. a screenshot) with other apps.
	public static void share(String subject, String text, String imagePath) {
		share(null, subject, text, imagePath);
	}
	
	//	Share some data (e.g. a screenshot) with other apps, using a native message callback.
	public static void share(INativeMessageReceiver receiver, String subject, String text, String imagePath) {
		
		// With subject, text and image all null, no chooser is shown and the receiver is never
		// called.
		if(subject != null || text != null || imagePath != null)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			
			if(imagePath != null)
			{
				File imageFileToShare = new File(imagePath);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
			}
			else
			{
				share.setType("text/plain");
			}
	
			if(subject != null)
			{
				share.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			
			if(text != null)
			{
				share.putExtra(Intent.EXTRA_TEXT, text);
			}
	
			ShareActivityCallback activityCallback = new ShareActivityCallback(receiver);
			activityCallback.startActivity(Intent.createChooser(share, null));
		}
	}
	
	//	Get a random uuid.
	public static String getRandomUUID() {
		return UUID.randomUUID().toString();
	}
	
	//	Get a random uuid identifying the current device and application installation.
	public static String getUniqueInstallationID() {
		SharedPreferences settings = FrameworkWrapper.getActivity().getSharedPreferences("options", Context.MODE_PRIVATE);
		String uniqueIdentifier = settings.getString("UniqueIdent", null);
		// Generated once and stored under "UniqueIdent" in the "options" preferences, so it lasts
		// until the app's data is cleared. commit writes synchronously, so the value is stored
		// before returning.
		if(uniqueIdentifier == null) {
			uniqueIdentifier = getRandomUUID();
			SharedPreferences.Editor e = settings.edit();
			e.putString("UniqueIdent", uniqueIdentifier);
			e.commit();
		}
		return uniqueIdentifier;
	}
	
	private static class ShareActivityCallback implements IActivityResultListener {

		/**
		 * Registration happens as the field is initialized, before the constructor body runs, so
		 * every ShareActivityCallback owns its own request code. The code is released only when a
		 * result arrives.
		 */
		private int mShareRequestCode = PluginRegistry.registerActivityResultListener(this);
		private INativeMessageReceiver mShareReceiver;

		public ShareActivityCallback(INativeMessageReceiver receiver) {
			mShareReceiver = receiver;
		}

		public void startActivity(Intent intent) {
			getActivity().startActivityForResult(intent,  mShareRequestCode);

		}

		/**
		 * The finished callback fires whatever resultCode is, so a cancelled share is reported
		 * like a completed one.
		 */
		public void onActivityResult (int requestCode, int resultCode, Intent data) {
			PluginRegistry.unregisterActivityResultListener(mShareRequestCode);
			if (mShareReceiver != null) {
				NativeMessageHandler.fireNativeCallback(mShareReceiver, FrameworkCallbackMethods.CALLBACK_ON_SHARE_FINISHED.ordinal(), "");
			}
		}
	}
	
	/**
	 * The ordinals are sent to native code as callback identifiers. Reordering or inserting
	 * constants changes the numbers the native side receives.
	 */
	private enum FrameworkCallbackMethods
	{
		CALLBACK_ON_SHARE_FINISHED,
		CALLBACK_ON_SAVE_TO_GALLERY_FINISHED,
	}
	
	
	// Stuff for accessing msgbox dialog box 
	//-----------------------------------------------------------------------------------
	
	private enum CallbackMethods
	{
		/**
		 * Sent by ordinal, so this constant must stay first, with value 0.
		 */
		CALLBACK_FIRE_ON_MESSAGEBOX_BUTTON_CLICKED,
	}
	
	public static void displaySystemDialog ( final INativeMessageReceiver callbackObject, 
			final String title, 
			final String message, 
			final String defaultButtonText, 
			final String cancelButtonText ){
		Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(com.hg.android.cocos2dx.Application.getInstance());
				dialog.setTitle(title);
				dialog.setMessage(message);
				// The positive button reports index 1 and the negative button reports index 0.
				dialog.setPositiveButton(defaultButtonText, new DialogInterface.OnClickListener() 
		        {
			        public void onClick(DialogInterface dialog, int whichButton) 
			        {
			        	onDialogButtonClicked(callbackObject, 1);
			        }		        
				});
				if (cancelButtonText!=null) {
					dialog.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() 
		        		{
		        			public void onClick(DialogInterface dialog, int which) 
		        			{
		        				onDialogButtonClicked(callbackObject, 0);
		        			}
					});
				}
				// Dismissing with back reports 0 when there is a cancel button and 1 otherwise, so
				// a one-button dialog always reports its only button.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) 
					{
						onDialogButtonClicked(callbackObject, (cancelButtonText==null) ? 1:0);
					}
					
				});
				dialog.create();
				dialog.show();
			}
		});
	}

	
	private static void onDialogButtonClicked (INativeMessageReceiver callbackObject, int buttonIndex)
	{
		NativeMessageHandler.fireNativeCallback ( 
			callbackObject,  
			CallbackMethods.CALLBACK_FIRE_ON_MESSAGEBOX_BUTTON_CLICKED.ordinal(), 
			"", 
			new String[] {String.valueOf(buttonIndex)} );
		
	}
	
	//	Retrieve a property value from the given data.
	public static String getStringProperty(String property, HashMap<String, String> data, String fallback) {
		String ret = null;
		if (ret == null) {
			// data must not be null. A missing key, or one mapped to null, gives the fallback.
			ret = data.get(property);
		}
		if (ret == null) {
			ret = fallback; 
		}
		return ret;
	}
	
	//	Retrieve a property value from the given data.
	public static int getIntegerProperty(String property, HashMap<String, String> data, int fallback) {
		int ret = fallback;
		String valueString = getStringProperty(property, data, null);
		if (valueString != null) {
			try {
				// A value that does not parse, such as "12.5", leaves the fallback in place.
				ret = Integer.parseInt(valueString);
			} catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	//	Retrieve a property value from the given data.
	public static long getLongProperty(String property, HashMap<String, String> data, long fallback) {
		long ret = fallback;
		String valueString = getStringProperty(property, data, null);
		if (valueString != null) {
			try {
				ret = Long.parseLong(valueString);
			} catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	//	Retrieve a property value from the given data.
	public static float getFloatProperty(String property, HashMap<String, String> data, float fallback) {
		float ret = fallback;
		String valueString = getStringProperty(property, data, null);
		if (valueString != null) {
			try {
				ret = Float.parseFloat(valueString);
			} catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	//	Retrieve a property value from the given data.
	public static boolean getBooleanProperty(String property, HashMap<String, String> data, boolean fallback) {
		boolean ret = fallback;
		String valueString = getStringProperty(property, data, null);
		if (valueString != null) {
			try {
				// parseBoolean never throws. Any present value other than "true", ignoring case,
				// yields false rather than the fallback.
				ret = Boolean.parseBoolean(valueString);
			} catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	/**
	 * If the given condition is false, throws an exception containing the given
	 * message.
	 * 
	 * @param condition The condition to assert.
	 * @param message Any message appropriate for creating the exception.
	 */
	public static void hgAssert(boolean condition, String message) {
		if (!condition) {
			throw new RuntimeException(message);
		}
	}
	
	//	Set whether the current screen should stay on (true) or if it may be turned off (false) while the app is running.
	public static void setKeepScreenOn(final boolean enable) {
		Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// View changes must happen on the UI thread, so the flag is set inside
				// runOnUiThread.
				com.hg.android.cocos2dx.Application.getInstance().getLayout().setKeepScreenOn(enable);
			}
		});
	}
	
	//	Get the external storage directory.
	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	//	Update the device gallery with a new file path.
	public static void updateDeviceGallery(String filePath) {
		File file = new File(filePath);
		getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
	
	//	Format a timestamp to a locale-specific date representation (short, numeric).
	public static String formatTimestampToLocalizedDate(long millisecondsSinceEpoch) {
		// Uses the device's default locale and time zone.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millisecondsSinceEpoch));
	}
    
	//	Format a timestamp to a locale-specific date representation (long, time/date).
	public static String formatTimestampToLocalizedDateLong(long millisecondsSinceEpoch) {
    	return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(millisecondsSinceEpoch));
	}
	
	//	Schedule a notification on the device.
	public static void scheduleNotification(final String title, final String message, final String soundName, 
											final String iconName, final boolean displayBadge, final int delayInSec) {
		Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The identifier is the message's hash code, so scheduling the same message again
				// reuses the same broadcast request code, and FLAG_UPDATE_CURRENT replaces the
				// earlier alarm instead of adding a second one. A null message always uses 0.
				int notificationIdentifier = 0;
				if(message != null) {
					notificationIdentifier = message.hashCode();
				}
				Context context = com.hg.android.cocos2dx.Application.getInstance();
				String activityClass = com.hg.android.cocos2dx.Application.getInstance().getComponentName().flattenToString();
				
				// getIdentifier returns 0 for an unknown name, in which case the application icon
				// is used.
				int notificationIcon = 0;
				if(iconName != null)
				{
					notificationIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
				}
				if(notificationIcon == 0) {
					notificationIcon = context.getApplicationInfo().icon;
				}
				
				Intent applicationIntent = new Intent(Intent.ACTION_MAIN);
				applicationIntent.setComponent(ComponentName.unflattenFromString(activityClass));
				applicationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT; 
		        // All notifications share request code 0 here, so every one opens the launcher
		        // activity through the same pending intent.
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, applicationIntent, intentFlag);

				android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context)
			    .setContentTitle(title)
			    .setContentText(message)
			    .setSmallIcon(notificationIcon)
			    .setAutoCancel(true)
			    .setContentIntent(contentIntent);
				
				if(soundName == null || soundName.equals("")) {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
				} else {
					// soundName is a raw resource name without extension. A custom sound replaces
					// only the default sound, and the lights stay default.
					mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
					mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				}
				
				// The time shown uses the wall clock, while the alarm below uses elapsed real
				// time. delayInSec * 1000 is computed in int, so delays must stay under 2,147,483
				// seconds (about 24.8 days) to give a positive offset.
				mBuilder.setWhen(System.currentTimeMillis()+delayInSec*1000);
				
				Notification notification = mBuilder.build();

				Intent notificationIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
				notificationIntent.putExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, notificationIdentifier);
				notificationIntent.putExtra(FrameworkWrapper.EXTRA_NOTIFICATION, notification);
				PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context, notificationIdentifier,
				        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// ELAPSED_REALTIME_WAKEUP ignores changes to the wall clock and wakes the device
				// when due. For example, delayInSec 60 fires 60,000 ms after now.
				long futureInMillis = SystemClock.elapsedRealtime() + delayInSec*1000;
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingNotificationIntent); 				
			
				//check if the alarm id is in the prefs already to prevent double adding
				String newId = notificationIdentifier + ";";
				SharedPreferences sharedPref = com.hg.android.cocos2dx.Application.getInstance().getPreferences(Context.MODE_PRIVATE);
				String _defaultValue = "";
				String savedAlarmIds = sharedPref.getString("alarm", _defaultValue);
				if (!(";" + savedAlarmIds).contains(";" + newId)) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("alarm", savedAlarmIds + newId);
					editor.commit();
				}

			}
		});
	}
	
	//	Unschedule all notifications on the device.
	public static void removeAllNotifications() {
		Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				Context c = com.hg.android.cocos2dx.Application.getInstance();
				NotificationManager nMgr = (NotificationManager) c.getSystemService( Context.NOTIFICATION_SERVICE);            
				nMgr.cancelAll();
				
				AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				//and unregister alarms as well
				//we have to get the list of alarms from the shared prefs
				//data is numbers, separated by ;
				SharedPreferences sharedPref = com.hg.android.cocos2dx.Application.getInstance().getPreferences(Context.MODE_PRIVATE);
				String _defaultValue = "";
				String savedAlarmIds = sharedPref.getString("alarm", _defaultValue);
				// Negative hash codes parse back because they are stored with their minus sign. An
				// empty preference splits into one empty entry, which the length check skips.
				String [] curAlarms = savedAlarmIds.split(";");
				int curAlarmId;
				int notificationIdentifier;
				
				for (int i = 0; i < curAlarms.length;i++) {
					try {
						if (curAlarms[i].length() != 0) {
							curAlarmId = Integer.parseInt(curAlarms[i]);
												
							//create Pending notification
							notificationIdentifier = curAlarmId;
							// The intent is rebuilt with the same component and request code as in
							// scheduleNotification. Extras take no part in PendingIntent matching,
							// so this yields the scheduled alarm's pending intent, and cancelling
							// it removes that alarm.
							Intent alarmIntent = new Intent(activity.getApplicationContext(), NotificationReceiver.class);
							PendingIntent intent = PendingIntent.getBroadcast(activity, notificationIdentifier, alarmIntent, 0);
							intent.cancel();
							alarmManager.cancel(intent);
						}
					}
					catch (java.lang.NumberFormatException e)
					{
						//entries that are not valid identifiers are logged and skipped
						Log.e("cc", "Error Unscheduling alarm: " + curAlarms[i]);
					}
					
				}
				
				//then clear the sharedprefs
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("alarm", "");
				editor.commit();				
			}
		});
	}
}
