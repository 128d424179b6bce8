/*
 * Sends analytics calls to Google Analytics through one Tracker that init creates. Most methods
 * post their work as a Runnable to the application activity's UI thread, so tracker use and the
 * timing maps are touched on that thread in posting order. resumeSession, pauseSession and
 * trackEcommerceEvent run on the caller's thread instead. A timed event stores a start time in
 * mTimings, and optionally an action and label in mTimingParameters, under one key. endTimedEvent
 * removes both entries and sends a timing hit with the elapsed milliseconds. Every sending method
 * dereferences mTracker, so init's runnable must have run first.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.hg.android.cocos2dx.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics backend using the Google Analytics (non-iOS-version) SDK.
 *
 */

public class AnalyticsBackendGoogle implements AnalyticsBackend
{

	/**
	 * Holds the action and label given to logTimedEventWithParameters until endTimedEvent uses
	 * them as the timing variable and label.
	 */
	static class EventParameters
	{
		public EventParameters(String action, String label)
		{
			eventAction = action;
			eventLabel = label;
		}

		public String eventAction;
		public String eventLabel;
	}

	public static final String LOG_TAG = "AnalyticsBackend-Google";
	/**
	 * Key in backendData whose value becomes the tracker ID passed to newTracker; init's runnable
	 * throws when it is absent.
	 */
	private static final String BACKEND_KEY_APPLICATION_ID = "google.application.identifier";
	/**
	 * Key read as a boolean, default false, that turns on verbose SDK logging and this class's own
	 * Log.i and Log.w output.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "google.debug.logs";

	private String mModuleIdentifier;
	/**
	 * Start times from System.currentTimeMillis, keyed by the event ID of logTimedEvent or the
	 * category of logTimedEventWithParameters; starting the same key again overwrites the earlier
	 * time.
	 */
	public HashMap<String, Long> mTimings = new HashMap<String, Long>();
	/**
	 * Filled only by logTimedEventWithParameters and shares its keys with mTimings; an entry stays
	 * until endTimedEvent or dispose removes it, even if a plain logTimedEvent later restarts the
	 * same key.
	 */
	public HashMap<String, EventParameters> mTimingParameters = new HashMap<String, AnalyticsBackendGoogle.EventParameters>();

	private Tracker mTracker;
	/**
	 * Written inside init's posted runnable, so a method running on another thread before that
	 * runnable runs reads false and logs nothing.
	 */
	boolean mEnableDebugLogs = false;

		@Override
		public void init(final String moduleIdentifier, final HashMap<String, String> backendData)
		{
			Activity activity = Application.getInstance();
			// The tracker is created on the UI thread, the same thread the posted send calls use;
			// init returns before the tracker exists.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mEnableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
					mModuleIdentifier = moduleIdentifier;

					String applicationId = Utility.getStringProperty(BACKEND_KEY_APPLICATION_ID, backendData, null);
					// Thrown inside the runnable on the UI thread, so init's caller never sees it.
					if (applicationId == null) {
						throw new RuntimeException("Google Analytics requires an application identifier. "
								+ "Make sure you have put the " + BACKEND_KEY_APPLICATION_ID
								+ " key into the backend data");
					}

					GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getInstance());

					if (mEnableDebugLogs) {
						analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
					}

					mTracker = analytics.newTracker(applicationId);

					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): init()");
						Log.i(LOG_TAG, "    ApplicationID: " + applicationId);
						Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
					}
				}
			});
		}

		@Override
		public void dispose()
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): dispose()");
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}
					// Runs after any runnables posted earlier, so sends queued before dispose
					// still find the tracker.
					mTracker = null;
					
					mTimings.clear();
					mTimingParameters.clear();
				}
			});
		}

		@Override
		public void resumeSession()
		{
			// Only logs; nothing is passed to the SDK for session handling.
			if (mEnableDebugLogs)
			{
				Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): resumeSession()");
				Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			}
		}

		@Override
		public void pauseSession()
		{
			if (mEnableDebugLogs)
			{
				Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): pauseSession()");
				Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			}
		}

		@Override
		public void logEvent(final String eventID)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, "AnalyticsBackendGoogle(" + mModuleIdentifier + "): logEvent()");
						Log.i(LOG_TAG, "    Event ID: " + eventID);
						Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/"
								+ Thread.currentThread().getId());
					}

					// With no separate action given, the event ID fills both category and action.
					mTracker.send(new HitBuilders.EventBuilder().setCategory(eventID).setAction(eventID).build());
				}
			});
		}

		@Override
		public void logEventWithValue(final String eventID, final int eventValue)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEventWithValue()");
						Log.i(LOG_TAG, "    Event ID: "+eventID);
						Log.i(LOG_TAG, "    Event Value: "+eventValue);
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}

					// Same category and action as logEvent, with the integer attached as the event
					// value.
					mTracker.send(new HitBuilders.EventBuilder().setCategory(eventID).setAction(eventID).setValue(eventValue).build());
				}
			});
		}

		@Override
		public void logEventWithParameters(final String eventCategory, final String eventAction, final String eventLabel)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEventWithParameters()");
						Log.i(LOG_TAG, "    Event Category: "+eventCategory);
						Log.i(LOG_TAG, "    Event Action: "+eventAction);
						Log.i(LOG_TAG, "    Event Label: "+eventLabel);
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}

					// The interface's three strings map in order to category, action and label.
					mTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).setLabel(eventLabel).build());
				}
			});
		}

		@Override
		public void logEventWithParametersAndValue(final String eventCategory, final String eventAction,
				final String eventLabel, final int eventValue)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logEventWithParametersAndValue()");
						Log.i(LOG_TAG, "    Event Category: "+eventCategory);
						Log.i(LOG_TAG, "    Event Action: "+eventAction);
						Log.i(LOG_TAG, "    Event Label: "+eventLabel);
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}

					mTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction)
							.setLabel(eventLabel).setValue(eventValue).build());
				}
			});
		}

		@Override
		public void logTimedEvent(final String eventID)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logTimedEvent()");
						Log.i(LOG_TAG, "    Event ID: "+eventID);
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}

					// Only records the start; no hit is sent until endTimedEvent is called with
					// the same event ID.
					mTimings.put(eventID, System.currentTimeMillis());
				}
			});
		}

		@Override
		public void logTimedEventWithParameters(final String eventCategory, final String eventAction, final String eventLabel)
		{

			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): logTimedEventWithParameters()");
						Log.i(LOG_TAG, "    Event Category: "+eventCategory);
						Log.i(LOG_TAG, "    Event Action: "+eventAction);
						Log.i(LOG_TAG, "    Event Label: "+eventLabel);
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}

					// Keyed by category, so endTimedEvent must be given the category for the entry
					// to match.
					mTimings.put(eventCategory, System.currentTimeMillis());
					mTimingParameters.put(eventCategory, new EventParameters(eventAction, eventLabel));
				}
			});
		}

		@Override
		public void endTimedEvent(final String eventID)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					// Both entries are removed before the checks, so an unmatched or repeated end
					// leaves no stale state behind.
					Long startTime = mTimings.remove(eventID);
					EventParameters parameters = mTimingParameters.remove(eventID);

					// An end without a recorded start sends nothing and only warns when debug logs
					// are on.
					if (startTime == null)
					{
						if (mEnableDebugLogs)
						{
							Log.w(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): endTimedEvent()");
							Log.w(LOG_TAG, "    Event ID: "+eventID+" not found");
						}
					}
					else
					{
						if (mEnableDebugLogs)
						{
							Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): endTimedEvent()");
							Log.i(LOG_TAG, "    Event ID: "+eventID);
							// Events started with logTimedEvent() have no parameters
							if (parameters != null)
							{
								Log.i(LOG_TAG, "    Event Action: "+parameters.eventAction);
								Log.i(LOG_TAG, "    Event Label: "+parameters.eventLabel);
							}
							// Integer division truncates for the log only, for example 2500 ms
							// shows as 2s, while the hit carries full milliseconds.
							Log.i(LOG_TAG,"    Time: "+((System.currentTimeMillis()-startTime)/1000)+"s");
							Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
						}

						// Without stored parameters the event ID serves as both category and
						// variable; a start at 1000 ms ended at 3500 ms sends the value 2500.
						if (parameters == null) {
							mTracker.send(new HitBuilders.TimingBuilder().setCategory(eventID).setVariable(eventID).setValue(System.currentTimeMillis() - startTime)
									.build());
						} else {
							// The category given at start, which is also the lookup key, stays the
							// timing category, and the stored action becomes the variable.
							mTracker.send(new HitBuilders.TimingBuilder().setCategory(eventID).setVariable(parameters.eventAction)
									.setLabel(parameters.eventLabel).setValue(System.currentTimeMillis() - startTime).build());
						}
					}
				}
			});
		}

		@Override
		public void enterView(final String viewName)
		{
			Activity activity = Application.getInstance();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEnableDebugLogs)
					{
						Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): enterView()");
						Log.i(LOG_TAG, "    View: "+viewName);
						Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
					}

					// The screen name is set only for this one hit and reset to null afterwards,
					// so later event hits do not carry it.
					mTracker.setScreenName(viewName);
					mTracker.send(new HitBuilders.AppViewBuilder().build());
					mTracker.setScreenName(null);
				}
			});
		}

		@Override
		public void trackEcommerceEvent(String orderID, String store, double price, String itemID,
				String itemName, String currency, int count)
		{
			// Unlike the other sending methods this one is not posted, so it runs on the caller's
			// thread right away.
			if (mEnableDebugLogs)
			{
				Log.i(LOG_TAG, "AnalyticsBackendGoogle("+mModuleIdentifier+"): trackEcommerceEvent()");
				Log.i(LOG_TAG, "    OrderID: "+orderID);
				Log.i(LOG_TAG, "    Store: "+store);
				Log.i(LOG_TAG, "    Price: "+price);
				Log.i(LOG_TAG, "    Currency: "+currency);
				Log.i(LOG_TAG, "    Quantity: "+count);
				Log.i(LOG_TAG, "    Item: "+itemID);
				Log.i(LOG_TAG, "    Name: "+itemName);
				Log.i(LOG_TAG, "    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			}

			// Build and send the Ecommerce Transaction.
			Map<String, String> params = new HitBuilders.TransactionBuilder().setTransactionId(orderID).setAffiliation(store).setRevenue(price * count)
					.setTax(0.0).setShipping(0.0).setCurrencyCode(currency).build();

			// The transaction hit carries total revenue as price times count, for example price
			// 2.0 and count 3 give 6.0, with zero tax and shipping.
			mTracker.send(params);

			// Build and send the Item
			params = new HitBuilders.ItemBuilder().setTransactionId(orderID).setName(itemName).setSku(itemID).setPrice(price)
					.setCurrencyCode(currency).setQuantity(count).build();

			// The item hit repeats the order ID so it links to the transaction above, and carries
			// the unit price with count as quantity.
			mTracker.send(params);

		}
	
}
