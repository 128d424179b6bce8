/*
 * Connects the game's generic social-gaming backend interface to Google Play Games services. Each
 * public operation posts a Runnable to the UI thread, checks sign-in through the GameHelper, then
 * hands the work to an achievement, score, request or quest helper; results and failures are
 * reported through SocialGamingManager's static fire methods. init must run first, because it
 * creates the helpers, takes four activity-result codes, registers for lifecycle events and
 * obtains the GameHelper; dispose undoes those steps. The request and quest update listeners are
 * static, so every instance shares them; they are registered with the Games API on sign-in and
 * unregistered on stop, or when the last request helper is removed. Avatar images come either from
 * the Play ImageManager or from a background download, and both paths re-encode them as PNG bytes
 * before passing them on.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.QuestHelper.UpdateListener;
import com.hg.android.cocos2dx.hgutil.SocialGamingManager.ImageRequestType;
import com.hg.android.cocos2dx.hgutil.SocialGamingRequest.RequestType;
import com.hg.android.cocos2dx.hgutil.SocialGamingScore.Context;
import com.hg.android.cocos2dx.hgutil.SocialGamingScore.Timescope;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance fills four callback roles: sign-in events from GameHelper, activity lifecycle, the
 * backend API and activity results. init registers the same object for each of them.
 */
public class SocialGamingBackendGooglePlay implements GameHelper.GameHelperListener, IActivityLifecycleListener, SocialGamingBackend, IActivityResultListener {
	
	public static final String LOG_TAG = "SocialGamingBackend-GooglePlay";
	public static final String BACKEND_KEY_MAP_LEADERBOARD = "googleplay.map.leaderboard.";
	public static final String BACKEND_KEY_MAP_ACHIEVEMENT = "googleplay.map.achievement.";
	/**
	 * Read by getPopupGravity. The values "left" and "right" are recognised here; any other value
	 * centres the popup horizontally.
	 */
	public static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL = "googleplay.popup.gravity.horizontal";
	/**
	 * Read by getPopupGravity. The values "top" and "bottom" are recognised here; any other value
	 * centres the popup vertically.
	 */
	public static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL = "googleplay.popup.gravity.vertical";
	
	/**
	 * Fetches an image from a plain URL stream off the UI thread. It hands the result to the same
	 * LoadAvatarListener that ImageManager uses, so both loading paths end in one PNG-encoding
	 * step.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private Uri mImageUrl;
		private Bitmap mBitmap;
		private LoadAvatarListener mListener;
		
		public DownloadImageTask(LoadAvatarListener listener) {
			mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only the first argument is read; requestImage passes exactly one URL.
			String imageUrl = urls[0];
			// Kept so that onPostExecute can report a URI, which matches the ImageManager callback
			// signature the listener implements.
			mImageUrl = Uri.parse(imageUrl);
			// try-with-resources closes the stream even when decoding throws.
			try (InputStream in = new URL(imageUrl).openStream()) {
				mBitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mBitmap;
		}
		
		/**
		 * Runs on the UI thread after the download. When decoding failed, the wrapped bitmap is
		 * null, so the listener's null check sends null bytes. The requested-drawable flag is
		 * passed as true in every case.
		 */
		protected void onPostExecute(Bitmap result) {
			mListener.onImageLoaded(mImageUrl, new BitmapDrawable(Application.getInstance().getResources(), mBitmap), true);
		}
	}
	
	/**
	 * Remembers which module, object and request type an asynchronous image belongs to, so the
	 * result can be routed back to SocialGamingManager. The outer avatarListeners list holds it
	 * until onImageLoaded runs.
	 */
	private class LoadAvatarListener implements ImageManager.OnImageLoadedListener {
		private String mModuleIdentifier;
		private String mObjectIdentifier;
		private SocialGamingManager.ImageRequestType mRequestType;
		
		public LoadAvatarListener(String moduleId, String playerId,
								  SocialGamingManager.ImageRequestType requestType) {
			mModuleIdentifier = moduleId;
			mObjectIdentifier = playerId;
			mRequestType = requestType;
		}
		
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable,
				boolean isRequestedDrawable) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onImageLoaded()");
				Log.i(LOG_TAG,"    URI: " + uri);
				Log.i(LOG_TAG,"    Drawable: " + drawable);
				Log.i(LOG_TAG,"    Is requested drawable: " + isRequestedDrawable);
				Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			}
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Both loaders are expected to deliver a BitmapDrawable. The cast result is then
			// checked for null along with its bitmap.
			BitmapDrawable bitmap = (BitmapDrawable) drawable;
			// PNG is lossless, so the quality value 100 has no effect on the output. If the
			// drawable or its bitmap is null, or compression fails, the else branch still fires
			// the event with null data, so the caller always gets a completion.
			if (bitmap != null && bitmap.getBitmap() != null && bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bout))   {
				SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, bout.toByteArray());
			} else {
				SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, null);
			}
			
			// Each listener removes itself once its image arrives, which releases the reference
			// that requestImage added.
			avatarListeners.remove(this);
		}
	}
	
	/**
	 * Forwards the single Games request callback to every attached RequestHelper. One instance is
	 * shared statically by all backend instances.
	 */
	private class RequestReceivedListener implements OnRequestReceivedListener {
		
		private ArrayList<RequestHelper> mAttachedListeners;
		
		public RequestReceivedListener() {
			mAttachedListeners = new ArrayList<RequestHelper>();
		}
		
		public void attachListener(RequestHelper requestHelper) {
			// Null helpers and duplicates are skipped, so each helper is notified at most once per
			// event.
			if (!mAttachedListeners.contains(requestHelper) && requestHelper != null) {
				mAttachedListeners.add(requestHelper);
			}
		}
		
		public void removeListener(RequestHelper requestHelper) {
			mAttachedListeners.remove(requestHelper);
		}
		
		/**
		 * dispose uses this count to decide whether to unregister the shared listeners from the
		 * Games API.
		 */
		public int getListenerCount() {
			return mAttachedListeners.size();
		}
		
		@Override
		public void onRequestReceived(GameRequest request) {
			// Null requests are dropped before any logging or forwarding.
			if (request != null) {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG,"SocialGamingBackendGooglePlay(): onRequestReceived");
					Log.i(LOG_TAG,"    RequestID: " + request.getRequestId());
					Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
				}
				
				for (RequestHelper requestHelper : mAttachedListeners) {
					requestHelper.onRequestReceived(request);
				}
			}
		}
		
		@Override
		public void onRequestRemoved(String requestId) {
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG,"SocialGamingBackendGooglePlay(): onRequestRemoved");
				Log.i(LOG_TAG,"    RequestID: " + requestId);
				Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			}
			
			// Removal ids are forwarded to every attached helper without a null check.
			for (RequestHelper requestHelper : mAttachedListeners) {
				requestHelper.onRequestRemoved(requestId);
			}
		}
	}
	
	/* Listeners */
	private ArrayList<LoadAvatarListener> avatarListeners; 
	/**
	 * Created by the first init call and kept for later instances; dispose only detaches helpers
	 * from it.
	 */
	private static RequestReceivedListener sRequestListener;
	/**
	 * The quest counterpart of sRequestListener. Its registration state lives in the static
	 * UpdateListener.isAttached field rather than in this class.
	 */
	private static UpdateListener sQuestUpdateListener;
	
	/**
	 * True while sRequestListener is registered with the Games API. attachGameListeners and
	 * detachGameListeners check it so that each registration and unregistration happens only once.
	 */
	private static boolean sRequestListenerAttached;
	
	/* GooglePlay Services Helpers */
	private GameHelper helper;
	/**
	 * These four helpers are created in init and are null before it runs. Each receives this
	 * backend as its first argument.
	 */
	private AchievementHelper achievementHelper;
	private ScoreHelper	scoreHelper;
	private RequestHelper requestHelper;
	private QuestHelper	questHelper;
	
	/* Information about the plugin */
	private String mModuleIdentifier;
	/**
	 * init sets this to true. Besides logging, it turns on the thread check in assertUIThread and
	 * is passed to every helper.
	 */
	private boolean mEnableDebugLogs;
	/**
	 * Gravity bit mask built by getPopupGravity. It is applied to the API client on each
	 * successful sign-in.
	 */
	private int mPopupGravity;
	/**
	 * Codes handed out by PluginRegistry in init. onActivityResult compares incoming codes against
	 * these four values to find the matching helper.
	 */
	private int mSendRequestRequestCode;
	private int mShowRequestInboxRequestCode;
	private int mShowQuestsRequestCode;
	private int mShowQuestRequestCode;
	
	/**
	 * Needs both the helper and its API client to be non-null, so this returns false before init
	 * has run and after dispose.
	 */
	public boolean isAuthorized() {
		if (helper != null && helper.getApiClient() != null) {
			return helper.isSignedIn();
		} else {
			return false;
		}
	}
	
	public GoogleApiClient getApiClient() {
		if (helper != null) {
			return helper.getApiClient();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when no helper is attached; otherwise returns whatever the GameHelper currently
	 * holds.
	 */
	public ArrayList<GameRequest> getGameRequests() {
		if (helper != null) {
			return helper.getRequests();
		} else {
			return null;
		}
	}
	
	public String getModuleIdentifier() {
		return mModuleIdentifier;
	}
	
	public int getSendRequestRequestCode() {
		return mSendRequestRequestCode;
	}
	
	public int getShowRequestInboxRequestCode() {
		return mShowRequestInboxRequestCode;
	}
	
	public int getShowQuestsRequestCode() {
		return mShowQuestsRequestCode;
	}
	
	/**
	 * A null player is ignored. A player without an icon URI is announced with an empty icon
	 * string.
	 */
	public void createNativePlayer(Player currentPlayer) {
		if (currentPlayer != null) {
			Uri iconUrl = currentPlayer.getIconImageUri();
	    	String iconString = "";
	    	if (iconUrl != null) {
	    		iconString = iconUrl.toString();
	    	}
	    	SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, currentPlayer.getPlayerId(), currentPlayer.getDisplayName(), iconString);
		}
	}
	
	/**
	 * The check only runs while debug logging is on. With logging off, calls from other threads
	 * are not detected.
	 */
	public void assertUIThread() {
		if (mEnableDebugLogs) {
			if (!Utility.isRunningOnMainThread()) {
				throw new IllegalStateException("This method must be called from the main UI thread.");
			}
		}
	}
	
	/* Extension API :: Lifecycle */
	
	@Override
	public void onCreate() {}
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onRestart() {}
	
	@Override
	public void onResume() {}
	
	@Override
	public void onPause() {}
	
	/**
	 * The shared Games listeners are unregistered here. Only the next onSignInSucceeded registers
	 * them again.
	 */
	@Override
	public void onStop() {
		detachGameListeners();
	}
	
	@Override
	public void onDestroy() {}
	
	/* Extension API :: SocialGamingBackend */
	
	@Override
	public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
		// All setup is posted to the UI thread, so the fields may still be unset when init
		// returns. Later backend calls are queued the same way, so they run after this setup.
		Application.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// Debug logging is switched on unconditionally; backendData has no say in it.
	        	mEnableDebugLogs = true;
	        	mPopupGravity = 0;
	        	// The list must exist before requestImage adds listeners to it.
	        	avatarListeners = new ArrayList<LoadAvatarListener>();
	        	
	        	mModuleIdentifier = moduleIdentifier;
	        	
	        	mPopupGravity = getPopupGravity(backendData);
		    	// The helpers are built before the result codes are registered, since
		    	// onActivityResult hands results to them.
		    	achievementHelper = new AchievementHelper(SocialGamingBackendGooglePlay.this, backendData, mEnableDebugLogs);
		    	scoreHelper = new ScoreHelper(SocialGamingBackendGooglePlay.this, backendData, mEnableDebugLogs);
		    	requestHelper = new RequestHelper(SocialGamingBackendGooglePlay.this, mEnableDebugLogs);
		    	questHelper = new QuestHelper(SocialGamingBackendGooglePlay.this, mEnableDebugLogs);
		    	
		    	// Four codes are requested, one for each external UI this backend can open.
		    	// onActivityResult distinguishes them by value.
		    	mSendRequestRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
		    	mShowRequestInboxRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
		    	mShowQuestsRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
		    	mShowQuestRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
		    	
		    	PluginRegistry.registerActivityLifecycleListener(SocialGamingBackendGooglePlay.this);
	        	
	    		// The wrapper returns the GameHelper used for sign-in state and the API client.
	    		// This object is passed in so that it receives that helper's sign-in callbacks.
	    		helper = GooglePlayServicesWrapper.getInstance().attachClient(SocialGamingBackendGooglePlay.this);
	    		
	    		if (mEnableDebugLogs) {
	    			Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): init()");
	    			Log.i(LOG_TAG,"    PopupGravity: " + mPopupGravity);
	    			Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
	    		}
	    		
	    		// Instantiate the request listeners (static) if its the first time these are created
	    		if (sRequestListener == null) {
	    			sRequestListener = new RequestReceivedListener();
	    			// The flag is reset together with creation, so a new listener is never treated
	    			// as already registered.
	    			sRequestListenerAttached = false;
	    		}
	    		if (sQuestUpdateListener == null) {
	    			sQuestUpdateListener = new UpdateListener(mEnableDebugLogs);
	    			// Same as the request listener: a newly created quest listener starts
	    			// unregistered.
	    			UpdateListener.isAttached = false;
	    		}
	    		
	    		// Activate the request listener for the request helper
	    		sRequestListener.attachListener(requestHelper);
	    		
	    		// Activate the quest update listener for the quest helper
	    		sQuestUpdateListener.attachListener(questHelper);
	    	}
		});	
	}

	@Override
	public void dispose() {
		// Cleanup also runs on the UI thread. Helpers are removed from the shared listeners before
		// the decision whether to detach from the Games API.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): dispose()");
					Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
				}
				
				// Disable the request helper and the quest helper
				sRequestListener.removeListener(requestHelper);
				// Only the request listener's count decides detaching, so the quest listener is
				// unregistered together with the request listener.
				sQuestUpdateListener.removeListener(questHelper);
				
				// If no helper is listening anymore then detach entirely.
				if (sRequestListener.getListenerCount() == 0) {
					// The last request helper has left, so both shared Games listeners are
					// unregistered.
					detachGameListeners();
				}
				
				// Releases the four codes so that PluginRegistry no longer sends their results
				// here.
				PluginRegistry.unregisterActivityResultListener(mSendRequestRequestCode);
				PluginRegistry.unregisterActivityResultListener(mShowRequestInboxRequestCode);
				PluginRegistry.unregisterActivityResultListener(mShowQuestsRequestCode);
				PluginRegistry.unregisterActivityResultListener(mShowQuestRequestCode);
				PluginRegistry.unregisterActivityLifecycleListener(SocialGamingBackendGooglePlay.this);
				
	    		// After helper is cleared, isAuthorized returns false and getApiClient returns
	    		// null. Later calls then fail at once or do nothing.
	    		GooglePlayServicesWrapper.getInstance().detachClient(SocialGamingBackendGooglePlay.this);
	    		helper = null;
			}
		});
	}

	@Override
	public void login() {
		// With no helper (before init or after dispose), failure is reported at once. Otherwise
		// the outcome arrives later through onSignInSucceeded or onSignInFailed.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): login()");
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Helper: " + helper);
		    	}
				
				if (helper != null) {
			    	helper.beginUserInitiatedSignIn();
				} else {
					SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
				}
			}
		});
	}

	@Override
	public void logout() {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): logout()");
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				// Sign-out is requested only while signed in. When not signed in, no logout event
				// is fired.
				if (isAuthorized()) {
					helper.signOut();
				}
			}
		});
	}

	@Override
	public void requestImage(final String objectIdentifier, final ImageRequestType requestType, final String imageUrl) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): requestAvatar()");
			    	Log.i(LOG_TAG,"    PlayerIdentifier: " + objectIdentifier);
			    	Log.i(LOG_TAG,"    ImageURL: " + imageUrl);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
		    	}
				
				LoadAvatarListener listener = new LoadAvatarListener(mModuleIdentifier, objectIdentifier, requestType);
				// The listener stays referenced here until its own onImageLoaded removes it.
				avatarListeners.add(listener);
				if (imageUrl.startsWith("content://")) {
					ImageManager.create(Application.getInstance()).loadImage(listener, Uri.parse(imageUrl));
				} else {
					DownloadImageTask downloadTask = new DownloadImageTask(listener);
					// AsyncTask.execute must be called from the UI thread, and this Runnable runs
					// there.
					downloadTask.execute(imageUrl);
				}
			}
		});
	}
	
	@Override
	public void unlockAchievement(final String achievementId, final boolean forceSend) {
		// When not signed in, the failure event fires at once instead of the call reaching the
		// achievement helper.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): unlockAchievement()");
			    	Log.i(LOG_TAG,"    AchievementId: "+achievementId);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					achievementHelper.unlockAchievement(achievementId);
				} else {
	    			SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, achievementId);
	    		}
			}
		});
	}

	@Override
	public void setAchievementProgress(final String achievementId, final int steps, final int totalSteps, final boolean forceSend) {
		// steps and totalSteps are passed through unchanged. Signed-out calls fail the same way as
		// unlockAchievement.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): setAchievementProgress()");
			    	Log.i(LOG_TAG,"    AchievementId: "+achievementId);
			    	Log.i(LOG_TAG,"    Steps: "+steps);
			    	Log.i(LOG_TAG,"    Total Steps: "+totalSteps);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					achievementHelper.setAchievementProgress(achievementId, steps, totalSteps);
				} else {
	    			SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, achievementId);
	    		}
			}
		});
	}

	@Override
	public void showAchievements() {
		// Unlike the submit and request methods, nothing is reported when the player is not signed
		// in.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showAchievements()");
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}

				if (isAuthorized()) {
					achievementHelper.showAchievements();
				}
			}
		});
	}
	
	@Override
	public void requestAchievements() {
		// When not signed in, failure is reported so the caller is not left waiting for an
		// achievement list.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): requestAchievements()");
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					achievementHelper.requestAchievements();
				} else {
    				SocialGamingManager.fireOnFailedToReceiveAchievements(mModuleIdentifier);
    			}
			}
		});
	}

	@Override
	public void sendScore(final String boardId, final long score) {
		// When not signed in, the failure event carries both the board id and the score that was
		// not sent.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): sendScore()");
			    	Log.i(LOG_TAG,"    Leaderboard: "+boardId);
			    	Log.i(LOG_TAG,"    Score: "+score);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					scoreHelper.sendScore(boardId, score);
				} else {
    				SocialGamingManager.fireOnFailedToSubmitScore(mModuleIdentifier, boardId, score);
    			}
			}
		});
	}
	
	@Override
	public void requestScores(final String leaderboardId, final Context context, final Timescope timeScope, final boolean includePlayer) {
		// All four query parameters are passed unchanged to the score helper. When not signed in,
		// a failure event is fired for the board.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): requestScores()");
			    	Log.i(LOG_TAG,"    Leaderboard: "+leaderboardId);
			    	Log.i(LOG_TAG,"    Leaderboard Context: "+context);
			    	Log.i(LOG_TAG,"    Leaderboard Timescope: "+timeScope);
			    	Log.i(LOG_TAG,"    Include Player: "+includePlayer);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					scoreHelper.requestScores(leaderboardId, context, timeScope, includePlayer);
				} else {
    				SocialGamingManager.fireOnFailedToReceiveScores(mModuleIdentifier, leaderboardId);
    			}
			}
		});
	}

	@Override
	public void showLeaderboard(final String boardId, final Context boardContext, final Timescope timeScope) {
		// When not signed in, nothing is shown and no event is fired.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showLeaderboard()");
			    	Log.i(LOG_TAG,"    Leaderboard: "+boardId);
			    	Log.i(LOG_TAG,"    Leaderboard Context: "+boardContext);
			    	Log.i(LOG_TAG,"    Leaderboard Timescope: "+timeScope);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					scoreHelper.showLeaderboard(boardId, boardContext, timeScope);
				}
			}
		});
	}
	
	@Override
	public void showRequests() {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
					if (mEnableDebugLogs) {
				    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showRequests()");
				    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
				    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
			    	}
					if (isAuthorized()) {
						requestHelper.showRequests();
					}
				}
			}
		});
	}
	
	@Override
	public void sendRequest(final RequestType requestType, final byte[] requestData, final byte[] iconData, final String description) {
		// The log shows every type other than GIFT as TYPE_WISH. When not signed in, nothing is
		// sent and no failure event is fired.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): sendRequest()");
			    	Log.i(LOG_TAG,"    RequestType: "+((requestType == RequestType.GIFT)?"TYPE_GIFT":"TYPE_WISH"));
			    	Log.i(LOG_TAG,"    Data Size: "+((requestData!=null)?requestData.length:0));
			    	Log.i(LOG_TAG,"    Description: "+description);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				if (isAuthorized()) {
					requestHelper.sendRequest(requestType, requestData, iconData, description);
				}
			}
		});
	}
	
	@Override
	public void getRequests(final boolean queryInbox) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): getRequests()");
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					requestHelper.getRequests(queryInbox);
				}
			}
		});
	}
	
	@Override
	public void acceptRequest(final String requestIdentifier) {
		// The request id is passed to the request helper only while signed in; otherwise the call
		// is dropped without an event.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): acceptRequest()");
			    	Log.i(LOG_TAG,"    Request Id: "+requestIdentifier);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					requestHelper.acceptRequest(requestIdentifier);
				}
			}
		});
	}
	
	@Override
	public void dismissRequest(final String requestIdentifier) {
		// Like acceptRequest, a signed-out call is dropped without an event.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): dismissRequest()");
			    	Log.i(LOG_TAG,"    Request Id: "+requestIdentifier);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					requestHelper.dismissRequest(requestIdentifier);
				}
			}
		});
	}
	
	@Override
	public void showQuests(final String questIdentifier) {
		// The quest id is passed through unchanged; the helper decides how to treat it.
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): showQuest()");
			    	Log.i(LOG_TAG,"    Quest Id: "+questIdentifier);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					questHelper.showQuests(questIdentifier);
				}
			}
		});
	}
	
	@Override
	public void loadQuests() {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): getQuests()");
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					questHelper.loadQuests();
				}
			}
		});
	}
	
	@Override
	public void acceptQuest(final String questId) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): acceptQuest()");
			    	Log.i(LOG_TAG,"    Quest Id: "+questId);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					questHelper.acceptQuest(questId);
				}
			}
		});
	}
	
	@Override
	public void claimQuest(final String questId, final String milestoneId) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): claimQuest()");
			    	Log.i(LOG_TAG,"    Quest Id: "+questId);
			    	Log.i(LOG_TAG,"    Milestone Id: "+milestoneId);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					questHelper.claimQuest(questId, milestoneId);
				}
			}
		});
	}
	
	@Override
	public void sendQuestEvent(final String eventId, final int increment) {
		Application.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEnableDebugLogs) {
			    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): sendQuestEvent()");
			    	Log.i(LOG_TAG,"    Event Id: "+eventId);
			    	Log.i(LOG_TAG,"    Increment: "+increment);
			    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
			    	Log.i(LOG_TAG,"    Authorized: " + isAuthorized());
		    	}
				
				if (isAuthorized()) {
					questHelper.sendQuestEvent(eventId, increment);
				}
			}
		});
	}
	
	/* Interfaces :: IActivityResultListener */
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each code goes to the helper whose UI produced it. Both quest codes end in the same
		// onQuestsUIClosed handler.
		if (requestCode == mSendRequestRequestCode && requestHelper != null) {
			requestHelper.onSendRequestUIClosed(resultCode, data);
		} else if (requestCode == mShowRequestInboxRequestCode && requestHelper != null) {
			requestHelper.onRequestInboxClosed(resultCode, data);
		} else if (requestCode == mShowQuestsRequestCode && questHelper != null) {
			questHelper.onQuestsUIClosed(resultCode, data);
		} else if (requestCode == mShowQuestRequestCode && questHelper != null) {
			questHelper.onQuestsUIClosed(resultCode, data);
		}
		// Every result reaches this call, including codes that matched none of the four above, so
		// the helper can react to the result code.
		helper.checkForSignOut(resultCode);
	}
	
	/* Interfaces :: GameHelperListener */
	
    @Override
    public void onSignInSucceeded() {
    	if (mEnableDebugLogs) {
	    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onSignInSucceeded()");
    	}
    	
    	// Gravity is applied to the connected client on every sign-in, using the mask computed in
    	// init.
    	Games.setGravityForPopups(helper.getApiClient(),mPopupGravity);
    	attachGameListeners();
    	// The achievement cache is reset on every successful sign-in.
    	achievementHelper.clearAchievementCache();
    	
    	String playerId = Games.Players.getCurrentPlayerId(helper.getApiClient());
    	String playerName = Games.Players.getCurrentPlayer(helper.getApiClient()).getDisplayName();
    	// The current player is fetched again for the icon. A missing icon URI is sent as an empty
    	// string.
    	Uri iconUrl = Games.Players.getCurrentPlayer(helper.getApiClient()).getIconImageUri();
    	String iconString = "";
    	if (iconUrl != null) {
    		iconString = iconUrl.toString();
    	}
    	
    	if (mEnableDebugLogs) {
	    	Log.i(LOG_TAG,"    PlayerID: "+playerId);
	    	Log.i(LOG_TAG,"    PlayerName: "+playerName);
	    	Log.i(LOG_TAG,"    Avatar URL: "+iconUrl);
	    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
    	}
    	
    	// Fired before fireOnLogin, so the player has been announced by the time login is
    	// reported.
    	SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, playerId, playerName, iconString);
    	
    	// Get requests if any
    	requestHelper.onRequestsSelected(helper.getRequests(), true);
    	
    	// Login is reported after pending requests have already been handed to the request helper.
    	SocialGamingManager.fireOnLogin(mModuleIdentifier, playerId);
    	
    	// Get quest if any
    	questHelper.onQuestSelected(helper.getQuest());
    	// The quest held by the GameHelper is cleared right after being passed to the quest
    	// helper.
    	helper.clearQuest();
    }

    @Override
    public void onSignInFailed() {
    	if (mEnableDebugLogs) {
	    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onSignInFailed()");
	    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
    	}
    	// Reported the same way as a login attempt made with no helper.
    	SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
    }

    @Override
    public void onSignOut() {
    	if (mEnableDebugLogs) {
	    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onSignOut()");
	    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
    	}
    	// Fired for every sign-out the GameHelper reports, including one that logout() requested.
    	SocialGamingManager.fireOnLogout(mModuleIdentifier);
    }
    
    @Override
    public void onClosedUI() {
    	if (mEnableDebugLogs) {
	    	Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): onClosedUI()");
	    	Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
    	}
    	// Passes the GameHelper's UI-closed callback on to SocialGamingManager for this module.
    	SocialGamingManager.fireOnSocialGamingUIClosed(mModuleIdentifier);
    }
    
    /* Private Methods */
    
    private int getPopupGravity(HashMap<String,String> backendData) {
    	// Matching is exact and case-sensitive. The defaults "center" and "top" give
    	// CENTER_HORIZONTAL | TOP, while "right" with "middle" gives RIGHT | CENTER_VERTICAL.
    	int gravity = 0;
    	String popupGravityHoriz = Utility.getStringProperty(
    			BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, backendData, "center");
    	String popupGravityVert = Utility.getStringProperty(
    			BACKEND_KEY_POPUP_GRAVITY_VERTICAL, backendData, "top");
    	
    	if ("left".equals(popupGravityHoriz)) {
    		gravity |= Gravity.LEFT;
    	} else if ("right".equals(popupGravityHoriz)) {
    		gravity |= Gravity.RIGHT;
    	} else {
    		// Any other value, including the default "center", centres the popup horizontally.
    		gravity |= Gravity.CENTER_HORIZONTAL;
    	}
    	
    	if ("top".equals(popupGravityVert)) {
    		gravity |= Gravity.TOP;
    	} else if ("bottom".equals(popupGravityVert)) {
    		gravity |= Gravity.BOTTOM;
    	} else {
    		// Any other value, such as "center", centres the popup vertically.
    		gravity |= Gravity.CENTER_VERTICAL;
    	}
    	
    	return gravity;
    }
    
    /* Attach and detach GoogleApiClient Listeners */
    
    private void attachGameListeners() {
    	// The static flags make repeated sign-ins, from any instance, register each shared
    	// listener with the Games API at most once.
    	assertUIThread();
    	
    	// Only attach listeners if they are not registered yet
    	if (!sRequestListenerAttached && sRequestListener != null) {
    		if (mEnableDebugLogs) {
    			Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): attach Request Listener");
    			Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
	    	}
    		// Registered through this instance's API client; there is one request listener for all
    		// backend instances.
    		Games.Requests.registerRequestListener(getApiClient(), sRequestListener);
    		sRequestListenerAttached = true;
    	}
    	
    	if (!UpdateListener.isAttached && sQuestUpdateListener != null) {
    		if (mEnableDebugLogs) {
    			Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): attach Quest Listener");
    			Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
	    	}
    		// The static flag on UpdateListener records that the quest listener is now registered.
    		Games.Quests.registerQuestUpdateListener(getApiClient(), sQuestUpdateListener);
    		UpdateListener.isAttached = true;
    	}
    }
    
    private void detachGameListeners() {
    	// The same flags guard unregistration, so calling this from onStop and from dispose does
    	// not unregister twice.
    	assertUIThread();
    	
    	// Only remove listeners if they are registered
    	if (sRequestListenerAttached && sRequestListener != null) {
    		if (mEnableDebugLogs) {
    			Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): detach Request Listener");
    			Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
	    	}
    		// Unregistration takes only the client, because one request listener at a time is
    		// registered with it.
    		Games.Requests.unregisterRequestListener(getApiClient());
    		sRequestListenerAttached = false;
    	}
    	
    	if (UpdateListener.isAttached && sQuestUpdateListener != null) {
    		if (mEnableDebugLogs) {
    			Log.i(LOG_TAG,"SocialGamingBackendGooglePlay("+mModuleIdentifier+"): detach Quest Listener");
    			Log.i(LOG_TAG,"    Thread: "+Thread.currentThread().getName()+"/"+Thread.currentThread().getId());
	    	}
    		Games.Quests.unregisterQuestUpdateListener(getApiClient());
    		// Clearing the flag lets the next sign-in register the quest listener again.
    		UpdateListener.isAttached = false;
    	}
    }
}
