/*
 * Shares one GameHelper sign-in session among several listeners and tears it down when the last
 * one leaves. getInstance creates the singleton on first use. It reads the manifest to pick which
 * clients to request, and it registers with PluginRegistry for activity results and lifecycle
 * events, which it forwards to the helper. Callers attach with attachClient and get the helper
 * plus every later GameHelper callback, fanned out in attach order. When the last listener
 * detaches, everything is disposed and the singleton is cleared, so the next getInstance starts
 * over.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.games.Games;
import com.google.games.GameHelper;
import com.google.games.GameHelper.GameHelperListener;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayServicesWrapper implements GameHelperListener, IActivityLifecycleListener, IActivityResultListener {

	// make singleton
	static GooglePlayServicesWrapper instance = null;

	/**
	 * Null once disposed; the lifecycle and activity-result forwarding check for that.
	 */
	GameHelper game_helper = null;

	List<GameHelperListener> listeners = new ArrayList<GameHelperListener>();

	/**
	 * Request codes handed out by PluginRegistry and passed to GameHelper; they are also needed
	 * later to unregister.
	 */
	int handleErrorResultCode = 0;
	int unusedResultCode = 0;


	private GooglePlayServicesWrapper() {
	}

	public static GooglePlayServicesWrapper getInstance() {
		if(instance == null) {
			instance = new GooglePlayServicesWrapper();
			instance.init();
		}
		return instance;
	}

	private void init() {
		// first see if we have any game or appstate IDs in our manifest
		// if yes - we need to enable them
		Activity activity = Application.getInstance();

		PackageManager pm = activity.getPackageManager();
		ApplicationInfo ai;
		// Bit mask of requested clients: 1 for games and 4 for app state, so both IDs present
		// gives 5. If the package lookup fails it stays 0.
		int requestedClients = 0;
		try {
			ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if ((metaData != null) && checkIfAppIdExists(metaData, "com.google.android.gms.games.APP_ID")) {
				// games client
				requestedClients |= 1;
			}
			if ((metaData != null) && checkIfAppIdExists(metaData, "com.google.android.gms.appstate.APP_ID")) {
				// appstate client
				requestedClients |= 4;
			}
		} catch (PackageManager.NameNotFoundException e1) {
		}

		// Two separate registrations give this listener two distinct request codes, and both are
		// routed to onActivityResult.
		handleErrorResultCode = PluginRegistry.registerActivityResultListener(this);
		unusedResultCode = PluginRegistry.registerActivityResultListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);

		game_helper = new GameHelper(activity, requestedClients, handleErrorResultCode, unusedResultCode);
		game_helper.setup(this);
		// onStart is called here directly; the lifecycle listener only forwards starts that happen
		// later.
		game_helper.onStart(activity);
	}

	private boolean checkIfAppIdExists(Bundle metaData, String appId) {
		String data = metaData.getString(appId);
		// An empty string counts as absent.
		return data != null && !data.equals("");
	}

	private void dispose() {
		if (game_helper != null) {
			game_helper.onStop();
			game_helper = null;
		}

		PluginRegistry.unregisterActivityLifecycleListener(this);

		PluginRegistry.unregisterActivityResultListener(handleErrorResultCode);
		PluginRegistry.unregisterActivityResultListener(unusedResultCode);

		// Clearing the singleton makes the next getInstance build and start a new helper.
		instance = null;
	}

	// -------------------------------------------------------------------------------

	public int getHandleErrorResultCode() {
		return handleErrorResultCode;
	}

	public int getUnusedResultCode() {
		return unusedResultCode;
	}

	// -------------------------------------------------------------------------------

	public GameHelper attachClient(GameHelperListener listener) {
		// A listener that attaches after sign-in gets the success callback at once, instead of
		// waiting for an event that has already happened.
		if (game_helper.isSignedIn()) {
			listener.onSignInSucceeded();
		}
		listeners.add(listener);
		return game_helper;
	}

	public void detachClient(GameHelperListener listener) {
		listeners.remove(listener);
		// Reference counting: the last detach stops the helper and unregisters from
		// PluginRegistry.
		if (listeners.size() == 0) {
			dispose();
		}
	}

	// -------------------------------------------------------------------------------

	// Listener implementation for GameHelper
	@Override
	public void onSignInSucceeded() {
		// Listeners hear of success before the popups are placed at bottom centre.
		for (GameHelperListener listener : listeners) {
			listener.onSignInSucceeded();
		}

		Games.setGravityForPopups(game_helper.getApiClient(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	@Override
	public void onSignInFailed() {
		for (GameHelperListener listener : listeners) {
			listener.onSignInFailed();
		}
	}

	@Override
	public void onSignOut() {
		for (GameHelperListener listener : listeners) {
			listener.onSignOut();
		}
	}

	@Override
	public void onClosedUI() {
		for (GameHelperListener listener : listeners) {
			listener.onClosedUI();
		}
	}


	// -------------------------------------------------------------------------------

	//IActivityLifecycleListener implementation
	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
		if (game_helper != null) {
			game_helper.onStart(Application.getInstance());
		}
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
		if (game_helper != null) {
			game_helper.onStop();
		}
	}

	@Override
	public void onDestroy() {
	}

	// -------------------------------------------------------------------------------

	// Implementation of IActivityResultListener
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (game_helper != null) {
			game_helper.onActivityResult(requestCode, responseCode, intent);
		}
	}
}
