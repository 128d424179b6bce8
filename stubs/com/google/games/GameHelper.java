package com.google.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;

/**
 * Stand-in for the games services' sign-in helper (a game's server and sign-in, not rebuilt).
 * Signing in connects the client when the app requests the games client (flag 1), else fails; it
 * opens no screen. A player who signed in is signed in again at each onStart until signing out.
 * The listener is told on the main thread.
 */
public class GameHelper {

	/** The program's SignInListener, under the name that this helper gives it. */
	public interface GameHelperListener extends SignInListener {
	}

	/** Result code of a games screen after the player signed out on it. */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;

	private final int mRequestedClients;
	private final int mScreenRequestCode;
	private final GoogleApiClient mClient;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private GameHelperListener mListener;
	private boolean mSignInWanted;

	/**
	 * signInRequestCode would carry the answer of a sign-in screen, which this helper never opens;
	 * screenRequestCode is the one under which the games screens are opened.
	 */
	public GameHelper(Activity activity, int requestedClients, int signInRequestCode, int screenRequestCode) {
		mRequestedClients = requestedClients;
		mScreenRequestCode = screenRequestCode;
		mClient = new GoogleApiClient(activity);
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void onStart(Activity activity) {
		if (mSignInWanted && !isSignedIn())
			connect();
	}

	public void onStop() {
		mClient.disconnect();
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if ((mRequestedClients & 1) == 0) {
			mMainHandler.post(() -> mListener.onSignInFailed());
			return;
		}
		mSignInWanted = true;
		connect();
	}

	private void connect() {
		mClient.connect();
		mMainHandler.post(() -> {
			if (mClient.isConnected())
				mListener.onSignInSucceeded();
		});
	}

	public void signOut() {
		mSignInWanted = false;
		mClient.disconnect();
		mMainHandler.post(() -> mListener.onSignOut());
	}

	public void checkForSignOut(int resultCode) {
		if (resultCode == RESULT_RECONNECT_REQUIRED && isSignedIn())
			signOut();
	}

	/** A games screen closed: the listener is told, and a sign-out on it is carried out. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == mScreenRequestCode)
			mMainHandler.post(() -> mListener.onClosedUI());
		checkForSignOut(resultCode);
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	/**
	 * The requests and the quest that a notification launched the game with. This service sends
	 * no notifications, so there are none.
	 */
	public ArrayList<GameRequest> getRequests() {
		return null;
	}

	public Quest getQuest() {
		return null;
	}

	public void clearQuest() {
	}
}
