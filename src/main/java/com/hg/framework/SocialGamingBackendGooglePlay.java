package com.hg.framework;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The {@link SocialGamingBackend} implementation for the Google Play social gaming solution.
 * 
 */
@SuppressWarnings("deprecation")
public class SocialGamingBackendGooglePlay implements SocialGamingBackend,
        GameHelper.GameHelperListener, IActivityResultListener {

    /**
     * Backend-specific settings that can be optionally set to enable debug logging in this class.
     *
     * @type Boolean
     * @default false
     */
    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";

    /**
     * Backend-specific settings that can be set to alter the horizontal placement of the popup UI.
     *
     * @type String
     * @default "center"
     * @possible_values "left", "center", "right"
     */
    public static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL = "googleplay.popup.gravity.horizontal";

    /**
     * Backend-specific settings that can be set to alter the vertical placement of the popup UI.
     *
     * @type String
     * @default "top"
     * @possible_values "top", "center", "bottom"
     */
    public static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL = "googleplay.popup.gravity.vertical";

    /**
     * Key prefix that can be used to set specific identifiers for the achievements that are supported by the backend.
     */
    public static final String BACKEND_KEY_MAP_ACHIEVEMENT = "googleplay.map.achievement.";

    /**
     * Key prefix that can be used to set specific identifiers for the leaderboards that are supported by the backend.
     */
    public static final String BACKEND_KEY_MAP_LEADERBOARD = "googleplay.map.leaderboard.";

    /**
     * The log tag to use with all outputs of this backend implementation
     */
    public static final String LOG_TAG = "SocialGamingBackend-GooglePlay";

    // base data
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
    private final int mPopupGravity;
    private final HashMap<String, String> mBackendData;
    private int mSendRequestRequestCode;   // Activity result request codes to handle Intent results
    private int mShowRequestInboxRequestCode;    // Activity result request codes to handle Intent results
    private int mShowQuestsRequestCode;
    private int mShowQuestRequestCode;

    private GameHelper mGameHelper;

    private AchievementHelper achievementHelper;
    private ScoreHelper scoreHelper;
    private RequestHelper requestHelper;
    private QuestHelper questHelper;

    private ArrayList<LoadAvatarListener> avatarListeners;

    // Shared across all backend instances so that only one callback is registered
    private static RequestReceivedListener sRequestListener;
    private static boolean sRequestListenerAttached = false;

    private static QuestHelper.UpdateListener sQuestUpdateListener;

    /**
     * Constructs a Google Play social gaming backend instance.
     *
     * @param moduleIdentifier
     *            The unique identifier for this backend instance
     * @param backendData
     *            The backend-specific settings
     */
    public SocialGamingBackendGooglePlay(String moduleIdentifier,
                                         HashMap<String, String> backendData) {
        super();

        // Set base data
        mModuleIdentifier = moduleIdentifier;
        // Debug logging is off unless the backend data sets the key to true. It also switches on
        // the UI-thread assertion.
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        // Gravity is resolved once here. Changing the backend data later has no effect on popups.
        mPopupGravity = getPopupGravity(backendData);

        mBackendData = backendData;
    }

    @Override
    public void init() {
        avatarListeners = new ArrayList<LoadAvatarListener>();

        // The helpers are created in init, not in the constructor. Until init runs they are null,
        // and onActivityResult checks for that.
        achievementHelper = new AchievementHelper(this, mBackendData, mEnableDebugLogs);
        scoreHelper = new ScoreHelper(this, mBackendData, mEnableDebugLogs);
        requestHelper = new RequestHelper(this, mEnableDebugLogs);
        questHelper = new QuestHelper(this, mEnableDebugLogs);

        // Register for activity results
        mSendRequestRequestCode = PluginRegistry.registerActivityResultListener(this);
        mShowRequestInboxRequestCode = PluginRegistry.registerActivityResultListener(this);
        mShowQuestsRequestCode = PluginRegistry.registerActivityResultListener(this);
        mShowQuestRequestCode = PluginRegistry.registerActivityResultListener(this);

        // Get the GameHelper instance
        mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    PopupGravity: " + mPopupGravity);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Ensure we only use a single instance of the request listener throughout the app's lifetime
        if (sRequestListener == null) { // First time
            sRequestListener = new RequestReceivedListener();
            // A fresh shared listener has never been registered with Play Games, so its attached
            // flag starts out false.
            sRequestListenerAttached = false;
        }

        // Ensure we only use a single instance of the quest listener throughout the app's lifetime
        if (sQuestUpdateListener == null) { // First time
            sQuestUpdateListener = new QuestHelper.UpdateListener(mEnableDebugLogs);
            QuestHelper.UpdateListener.isAttached = false;
        }

        // attachListener ignores null and duplicate helpers, so calling init twice does not
        // deliver requests twice.
        sRequestListener.attachListener(requestHelper);
        sQuestUpdateListener.attachListener(questHelper);
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Must run before the count check, or the last disposing instance would still count itself
        // and skip the detach.
        sRequestListener.removeListener(requestHelper);
        sQuestUpdateListener.removeListener(questHelper);
        // The request listener's helper count decides when both the request and the quest
        // listeners are detached. Detaching happens only after the last instance's helper is
        // removed.
        if (sRequestListener.getListenerCount() == 0) {
            // Remove backend as listener for request and quest updates
            detachGameListeners();
        }

        // Unregister from receiving activity results
        PluginRegistry.unregisterActivityResultListener(mSendRequestRequestCode);
        PluginRegistry.unregisterActivityResultListener(mShowRequestInboxRequestCode);
        PluginRegistry.unregisterActivityResultListener(mShowQuestsRequestCode);
        PluginRegistry.unregisterActivityResultListener(mShowQuestRequestCode);

        // Cut connection to the game helper
        GooglePlayServicesWrapper.getInstance().detachClient(this);
        mGameHelper = null;
    }

    @Override
    public void login() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): login()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Helper: " + mGameHelper);
        }

        // Perform login request via the game helper
        if (mGameHelper != null) {
            mGameHelper.beginUserInitiatedSignIn();
        } else {
            SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
        }
    }

    @Override
    public void logout() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): logout()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        // When not signed in, nothing is called and no logout callback fires.
        if (isAuthorized()) {
            mGameHelper.signOut();
        }
    }

    @Override
    public void requestImage(final String objectIdentifier, SocialGamingManager.ImageRequestType requestType, String imageUrl) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): requestAvatar()");
            Log.i(LOG_TAG, "    PlayerIdentifier: " + objectIdentifier);
            Log.i(LOG_TAG, "    ImageURL: " + imageUrl);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        LoadAvatarListener listener = new LoadAvatarListener(mModuleIdentifier, objectIdentifier, requestType);
        // The list keeps each listener reachable until its onImageLoaded removes it.
        avatarListeners.add(listener);

        // Content URIs are loaded via the ImageManager, anything else is downloaded
        if (imageUrl.startsWith("content://")) {
            ImageManager.create(FrameworkWrapper.getActivity()).loadImage(listener, Uri.parse(imageUrl));
        } else {
            new DownloadImageTask(listener).execute(imageUrl);
        }
    }

    @Override
    public void unlockAchievement(String achievementId, boolean forceSend) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): unlockAchievement()");
            Log.i(LOG_TAG, "    AchievementId: " + achievementId);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        // The submit and request operations report a failure callback when not authorized. The
        // show* and quest operations below just return without any callback.
        if (isAuthorized()) {
            achievementHelper.unlockAchievement(achievementId);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, achievementId);
        }
    }

    @Override
    public void setAchievementProgress(String achievementId, int steps, int totalSteps, boolean forceSend) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): setAchievementProgress()");
            Log.i(LOG_TAG, "    AchievementId: " + achievementId);
            Log.i(LOG_TAG, "    Steps: " + steps);
            Log.i(LOG_TAG, "    Total Steps: " + totalSteps);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            achievementHelper.setAchievementProgress(achievementId, steps, totalSteps);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, achievementId);
        }
    }

    @Override
    public void showAchievements() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showAchievements()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            achievementHelper.showAchievements();
        }
    }

    @Override
    public void requestAchievements() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): requestAchievements()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            achievementHelper.requestAchievements();
        } else {
            SocialGamingManager.fireOnFailedToReceiveAchievements(mModuleIdentifier);
        }
    }

    @Override
    public void sendScore(final String boardId, final long score) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): sendScore()");
            Log.i(LOG_TAG, "    Leaderboard: " + boardId);
            Log.i(LOG_TAG, "    Score: " + score);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            scoreHelper.sendScore(boardId, score);
        } else {
            SocialGamingManager.fireOnFailedToSubmitScore(mModuleIdentifier, boardId, score);
        }
    }

    @Override
    public void requestScores(String leaderboardId, SocialGamingScore.Context context, SocialGamingScore.Timescope timeScope,
                              boolean includePlayer) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): requestScores()");
            Log.i(LOG_TAG, "    Leaderboard: " + leaderboardId);
            Log.i(LOG_TAG, "    Leaderboard Context: " + context);
            Log.i(LOG_TAG, "    Leaderboard Timescope: " + timeScope);
            Log.i(LOG_TAG, "    Include Player: " + includePlayer);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            scoreHelper.requestScores(leaderboardId, context, timeScope, includePlayer);
        } else {
            SocialGamingManager.fireOnFailedToReceiveScores(mModuleIdentifier, leaderboardId);
        }
    }

    @Override
    public void showLeaderboard(String boardId, SocialGamingScore.Context boardContext, SocialGamingScore.Timescope timeScope) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showLeaderboard()");
            Log.i(LOG_TAG, "    Leaderboard: " + boardId);
            Log.i(LOG_TAG, "    Leaderboard Context: " + boardContext);
            Log.i(LOG_TAG, "    Leaderboard Timescope: " + timeScope);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            scoreHelper.showLeaderboard(boardId, boardContext, timeScope);
        }
    }

    @Override
    public void showRequests() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showRequests()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            requestHelper.showRequests();
        }
    }

    @Override
    public void sendRequest(SocialGamingRequest.RequestType requestType, byte[] requestData, byte[] iconData, String text) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): sendRequest()");
            Log.i(LOG_TAG, "    RequestType: " + (requestType == SocialGamingRequest.RequestType.GIFT ? "TYPE_GIFT" : "TYPE_WISH"));
            Log.i(LOG_TAG, "    Data Size: " + (requestData != null ? requestData.length : 0));
            Log.i(LOG_TAG, "    Description: " + text);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            requestHelper.sendRequest(requestType, requestData, iconData, text);
        }
    }

    @Override
    public void getRequests(boolean queryInbox) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): getRequests()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            requestHelper.getRequests(queryInbox);
        }
    }

    @Override
    public void acceptRequest(String requestIdentifier) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): acceptRequest()");
            Log.i(LOG_TAG, "    Request Id: " + requestIdentifier);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            requestHelper.acceptRequest(requestIdentifier);
        }
    }

    @Override
    public void dismissRequest(String requestIdentifier) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): dismissRequest()");
            Log.i(LOG_TAG, "    Request Id: " + requestIdentifier);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            requestHelper.dismissRequest(requestIdentifier);
        }
    }

    @Override
    public void showQuests(String questIdentifier) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showQuest()");
            Log.i(LOG_TAG, "    Quest Id: " + questIdentifier);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            questHelper.showQuests(questIdentifier);
        }
    }

    @Override
    public void loadQuests() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): getQuests()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            questHelper.loadQuests();
        }
    }

    @Override
    public void acceptQuest(String questId) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): acceptQuest()");
            Log.i(LOG_TAG, "    Quest Id: " + questId);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            questHelper.acceptQuest(questId);
        }
    }

    @Override
    public void claimQuest(String questId, String milestoneId) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): claimQuest()");
            Log.i(LOG_TAG, "    Quest Id: " + questId);
            Log.i(LOG_TAG, "    Milestone Id: " + milestoneId);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            questHelper.claimQuest(questId, milestoneId);
        }
    }

    @Override
    public void sendQuestEvent(String eventId, int increment) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): sendQuestEvent()");
            Log.i(LOG_TAG, "    Event Id: " + eventId);
            Log.i(LOG_TAG, "    Increment: " + increment);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            Log.i(LOG_TAG, "    Authorized: " + isAuthorized());
        }
        if (isAuthorized()) {
            questHelper.sendQuestEvent(eventId, increment);
        }
    }

    /**
     * Gets a flag that indicates whether the user currently is ready to send and receive backend operations like achievements and leaderboard calls.
     *
     * @return true if the backend is authenticated
     */
    public boolean isAuthorized() {
        // False whenever there is no helper or no API client, so callers can use this as the
        // single guard before touching the Games API.
        return (mGameHelper != null && mGameHelper.getApiClient() != null) ? mGameHelper.isSignedIn() : false;
    }

    /**
     * Gets the current GoogleApiClient instance that is used to interact with the Google Play Services Game API.
     *
     * @return the current GoogleApiClient instance, or null if there is no game helper
     */
    public GoogleApiClient getApiClient() {
        return mGameHelper != null ? mGameHelper.getApiClient() : null;
    }

    /**
     * Gets a list of current requests
     *
     * @return the requests received from the backend
     */
    public ArrayList<GameRequest> getGameRequests() {
        // Null when there is no game helper. Callers must handle that separately from an empty
        // list.
        return mGameHelper != null ? mGameHelper.getRequests() : null;
    }

    /**
     * This method returns the unique identifier of this backend instance.
     *
     * @return The unique module identifier
     */
    public String getModuleIdentifier() {
        return mModuleIdentifier;
    }

    /**
     * Gets the request code used to initiate a request to the native send request UI. The request code may be compared to the requestCode of onActivityResult.
     *
     * @return the send request request code
     */
    public int getSendRequestRequestCode() {
        return mSendRequestRequestCode;
    }

    /**
     * Gets the request type for this operation, used to comparte the request code of onActivityResult.
     *
     * @return the request type for returning request inbox result
     */
    public int getShowRequestInboxRequestCode() {
        return mShowRequestInboxRequestCode;
    }

    /**
     * Gets the request type for this operation, used to comparte the request code of onActivityResult.
     *
     * @return the request type for returning quest inbox result
     */
    public int getShowQuestsRequestCode() {
        return mShowQuestsRequestCode;
    }

    /**
     * Creates a native player object for the backend and informs the {@link SocialGamingManager} using a callback.
     *
     * @param player
     *           the backend player information
     */
    public void createNativePlayer(Player player) {
        // A null player produces no callback at all.
        if (player != null) {
            Uri iconUrl = player.getIconImageUri();
            // A player without an icon is reported with an empty string rather than null.
            String iconString = "";
            if (iconUrl != null) {
                iconString = iconUrl.toString();
            }

            SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, player.getPlayerId(), player.getDisplayName(), iconString);
        }
    }

    /**
     * Constraint check for methods which MUST be called from UI thread only.
     */
    public void assertUIThread() {
        // The thread check only runs when debug logging is enabled. With logging off this method
        // never throws.
        if (mEnableDebugLogs && !(FrameworkWrapper.isRunningOnMainThread())) {
            throw new IllegalStateException("This method must be called from the main UI thread.");
        }
    }

    @Override
    public void onSignInSucceeded(GameHelper helper) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onSignInSucceeded()");
        }
        // Set desired gravity for Game popup UIs
        Games.setGravityForPopups(helper.getApiClient(), mPopupGravity);

        // Attach activity listeners
        attachGameListeners();

        // Ensure to clear achievement cache
        achievementHelper.clearAchievementCache();

        // Get infos on current player for internal framework storage
        String playerId = Games.Players.getCurrentPlayerId(helper.getApiClient());
        String playerName = Games.Players.getCurrentPlayer(helper.getApiClient()).getDisplayName();
        Uri iconUrl = Games.Players.getCurrentPlayer(helper.getApiClient()).getIconImageUri();
        // An empty string is passed on when the current player has no icon URI.
        String iconString = "";
        if (iconUrl != null) {
            iconString = iconUrl.toString();
        }

        // Debug
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "    PlayerID: " + playerId);
            Log.i(LOG_TAG, "    PlayerName: " + playerName);
            Log.i(LOG_TAG, "    Avatar URL: " + iconUrl);
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Forward results also to the internal framework functions
        SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, playerId, playerName, iconString);

        // We got requests as part of login, send them out
        requestHelper.onRequestsSelected(helper.getRequests(), true);

        // Notify about the successful login
        SocialGamingManager.fireOnLogin(mModuleIdentifier, playerId);

        // Forward the quest selected before login, if any
        questHelper.onQuestSelected(helper.getQuest());
        // Always clear quest data
        helper.clearQuest();
    }

    @Override
    public void onSignInFailed() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onSignInFailed()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
    }

    @Override
    public void onSignOut() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onSignOut()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        SocialGamingManager.fireOnLogout(mModuleIdentifier);
    }

    @Override
    public void onClosedUI() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onClosedUI()");
            Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        SocialGamingManager.fireOnSocialGamingUIClosed(mModuleIdentifier);
    }

    @Override
    public void onPlayServicesWillStop() {
        // Detach all listeners, even if we aren't sure the user is still connected
        detachGameListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle Activity result forwarding for request UI
        if (requestCode == mSendRequestRequestCode && requestHelper != null) {
            requestHelper.onSendRequestUIClosed(resultCode, data);
        } else if (requestCode == mShowRequestInboxRequestCode && requestHelper != null) {
            requestHelper.onRequestInboxClosed(resultCode, data);
        } else if (requestCode == mShowQuestsRequestCode && questHelper != null) {
            // Same result handler for quest as for quest UI
            questHelper.onQuestsUIClosed(resultCode, data);
        } else if (requestCode == mShowQuestRequestCode && questHelper != null) {
            questHelper.onQuestsUIClosed(resultCode, data);
        }

        // Let the game helper check whether the result signals a sign-out
        mGameHelper.checkForSignOut(resultCode);
     }

    /**
     * @param backendData The data set for this backend.
     * @return the gravity to use for PopupUI placement in GooglePlay.
     */
    private int getPopupGravity(HashMap<String, String> backendData) {
        // These initial values are always overwritten below, because each if/else chain ends in an
        // else.
        int gravity = 0;
        int hGravity = Gravity.NO_GRAVITY;
        int vGravity = Gravity.NO_GRAVITY;

        String popupGravityHoriz = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, backendData, "center");
        String popupGravityVert = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_VERTICAL, backendData, "top");

        // Any horizontal value other than "left" or "right", including a misspelling, ends up as
        // CENTER_HORIZONTAL.
        if ("left".equals(popupGravityHoriz)) {
            hGravity = Gravity.LEFT;
        } else if ("right".equals(popupGravityHoriz)) {
            hGravity = Gravity.RIGHT;
        } else {
            hGravity = Gravity.CENTER_HORIZONTAL;
        }

        // Any vertical value other than "top" or "bottom" falls back to CENTER_VERTICAL, not to
        // the "top" default. The default applies only when the key is absent.
        if ("top".equals(popupGravityVert)) {
            vGravity = Gravity.TOP;
        } else if ("bottom".equals(popupGravityVert)) {
            vGravity = Gravity.BOTTOM;
        } else {
            vGravity = Gravity.CENTER_VERTICAL;
        }

        // Combines one horizontal and one vertical flag. With the defaults "center"/"top" this is
        // CENTER_HORIZONTAL (0x01) | TOP (0x30) = 0x31; "left"/"bottom" gives LEFT (0x03) | BOTTOM
        // (0x50) = 0x53.
        gravity = hGravity | vGravity;

        return gravity;
    }

    private void attachGameListeners() {
        assertUIThread();

        // Attach callback for invitations and requests from other players, if callback does not exist already
        if (!sRequestListenerAttached && sRequestListener != null) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): attach Request Listener");
                Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            Games.Requests.registerRequestListener(getApiClient(), sRequestListener);
            sRequestListenerAttached = true;
        }

        // Attach callback for quest updates, if callback does not exist already
        if (!QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): attach Quest Listener");
                Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            Games.Quests.registerQuestUpdateListener(getApiClient(), sQuestUpdateListener);
            QuestHelper.UpdateListener.isAttached = true;
        }
    }

    private void detachGameListeners() {
        assertUIThread();

        // Detach callback for invitations and requests from other players, if callback has been attached
        if (sRequestListenerAttached && sRequestListener != null) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): detach Request Listener");
                Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            GoogleApiClient client = getApiClient();
            // Unregistering happens only on a connected client. The flag below is cleared either
            // way, so the next sign-in registers again.
            if (client != null && client.isConnected()) {
                Games.Requests.unregisterRequestListener(getApiClient());
            }
            sRequestListenerAttached = false;
        }

        // Detach callback for quest updates, if callback has been attached
        if (QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): detach Quest Listener");
                Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            GoogleApiClient client = getApiClient();
            if (client != null && client.isConnected()) {
                Games.Quests.unregisterQuestUpdateListener(getApiClient());
            }
            // Cleared even when the client was disconnected, for the same reason as the request
            // flag.
            QuestHelper.UpdateListener.isAttached = false;
        }
    }

    /**
     * LoadAvatarListener is an internal helper class that processes an avatar load operation and informs the framework about the result.
     */
    private class LoadAvatarListener implements ImageManager.OnImageLoadedListener {
        private SocialGamingManager.ImageRequestType mRequestType;
        private String mObjectIdentifier;
        private String mModuleIdentifier;

        public LoadAvatarListener(String moduleId,
                                  String playerId, SocialGamingManager.ImageRequestType requestType) {
            mModuleIdentifier = moduleId;
            mObjectIdentifier = playerId;
            mRequestType = requestType;
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onImageLoaded()");
                Log.i(LOG_TAG, "    URI: " + uri);
                Log.i(LOG_TAG, "    Drawable: " + drawable);
                Log.i(LOG_TAG, "    Is requested drawable: " + isRequestedDrawable);
                Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }

            // Condition the image into a byte array
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The cast requires a BitmapDrawable. A null drawable, a drawable without a bitmap
            // (a failed download), or a failed compression, still fires fireOnImageLoaded, but with
            // null data, so every request gets exactly one answer.
            BitmapDrawable bitmap = (BitmapDrawable) drawable;
            // Compress the image lossless (that's what PNG is for)
            if (bitmap != null && bitmap.getBitmap() != null && bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bout)) {
                SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, bout.toByteArray());
            } else {
                // Just forward image load is complete notification
                SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, null);
            }
            // Remove self from listeners
            avatarListeners.remove(this);
        }
    }

    /**
     * Forwards received and removed game requests to all attached request helpers.
     */
    @SuppressWarnings("unused")
    private class RequestReceivedListener implements OnRequestReceivedListener {

        /**
         * Holds one RequestHelper per initialized backend instance. It is only ever changed
         * through attachListener and removeListener.
         */
        private ArrayList<RequestHelper> mAttachedListeners = new ArrayList<RequestHelper>();

        public void attachListener(RequestHelper listener) {
            if (!mAttachedListeners.contains(listener) && listener != null) {
                mAttachedListeners.add(listener);
            }
        }

        public void removeListener(RequestHelper listener) {
            mAttachedListeners.remove(listener);
        }

        public int getListenerCount() {
            return mAttachedListeners.size();
        }

        @Override
        public void onRequestRemoved(String requestId) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(): onRequestRemoved");
                Log.i(LOG_TAG, "    RequestID: " + requestId);
                Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }

            // Forward to all attached request helpers
            for (RequestHelper requestHelper :  mAttachedListeners) {
                requestHelper.onRequestRemoved(requestId);
            }

        }

        @Override
        public void onRequestReceived(GameRequest request) {
            // Null requests are dropped here, so helpers never see them.
            if (request != null) {
                if (mEnableDebugLogs) {
                    Log.i(LOG_TAG, "SocialGamingBackendGooglePlay(): onRequestReceived");
                    Log.i(LOG_TAG, "    RequestID: " + request.getRequestId());
                    Log.i(LOG_TAG, "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }

                // Forward to all attached request helpers
                for (RequestHelper requestHelper : mAttachedListeners) {
                    requestHelper.onRequestReceived(request);
                }
            }
        }
    }

    /**
     * DownloadImageTask is an internal helper class that processes an avatar download operation and informs the avatar load listener about whether it succeeded.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private LoadAvatarListener mListener;
        private Uri mImageUrl;
        private Bitmap mBitmap;

        public DownloadImageTask(LoadAvatarListener listener) {
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. execute is always called with exactly one.
            String imageUrl = urls[0];
            mImageUrl = Uri.parse(imageUrl);
            // Runs on the AsyncTask background thread. Any failure, including a bad URL or I/O
            // error, leaves mBitmap null.
            try (InputStream in = new URL(imageUrl).openStream()) {
                mBitmap = BitmapFactory.decodeStream(in);
            }
            catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the UI thread, and it always reports the result as the
            // requested drawable.
            mListener.onImageLoaded(mImageUrl, new BitmapDrawable(FrameworkWrapper.getActivity().getResources(), mBitmap) , true);
        }
    }
}
