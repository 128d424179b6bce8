package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class SocialGamingManager {

	/**
	 * The ordinal of each constant crosses the native boundary in both directions. requestImage
	 * turns an incoming int into a constant with values()[n], and fireOnImageLoaded sends
	 * ordinal() back out. Reordering or inserting constants therefore changes what every existing
	 * number means on both sides.
	 */
	public static enum ImageRequestType {
		/**
		 * Request to get a player's avatar image
		 */
		PLAYER_AVATAR,
		/**
		 * Request to get the icon image of a quest
		 */
		QUEST_ICON,
		/**
		 * Request to get the banner image of a quest
		 */
		QUEST_BANNER
	}

	/**
	 * Only the ordinal of each constant is sent, as the callback id passed to fireNativeCallback.
	 * Inserting, removing or reordering a constant shifts the id of every constant after it, so
	 * the receiver would dispatch those callbacks to the wrong handler.
	 */
	private static enum CallbackMethods {
		CALLBACK_FIRE_ON_LOGIN,
		CALLBACK_FIRE_ON_LOGIN_FAILED,
		CALLBACK_FIRE_ON_LOGOUT,
		CALLBACK_FIRE_ON_CREATE_PLAYER,
		CALLBACK_FIRE_ON_IMAGE_LOADED,
		CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED,
		CALLBACK_FIRE_ON_SCORE_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE,
		CALLBACK_FIRE_ON_SCORES_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES,
		CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
		CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED,
		CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,
		CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_SENT,
		CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_DISMISSED,
		CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST,
		CALLBACK_FIRE_ON_RECEIVED_REQUESTS,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS,
		CALLBACK_FIRE_ON_REQUEST_RECEIVED,
		CALLBACK_FIRE_ON_REQUEST_REMOVED,
		CALLBACK_FIRE_ON_REQUESTS_SELECTED,
		CALLBACK_FIRE_ON_QUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST,
		CALLBACK_FIRE_ON_QUEST_CLAIMED,
		CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST,
		CALLBACK_FIRE_ON_QUEST_RECEIVED,
		CALLBACK_FIRE_ON_QUESTS_LOADED,
		CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS,
		CALLBACK_FIRE_ON_QUEST_COMPLETED
	}

	/**
	 * Maps the caller-chosen backend identifier to its backend. Every dispatcher below looks the
	 * backend up here. An identifier that was never created, failed to create, or was already
	 * disposed is ignored without any callback.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends = new HashMap<String, SocialGamingBackend>();
	/**
	 * This stays null until configure runs. Every fire method passes it as is, so configure has to
	 * come before any backend can report back.
	 */
	private static INativeMessageReceiver sMessageReceiver = null;

	/**
	 * Configures the interaction with native code.
	 * @param messageReceiver The native receiver for main-to-native calls.
	 */
	public static void configure(INativeMessageReceiver messageReceiver) {
        // A later call replaces the receiver for all callbacks fired afterwards, including those
        // from backends created earlier.
        sMessageReceiver = messageReceiver;
    }

    /**
     * Called by native code when a new backend should be created.
     * The parameter must match the constructor specification of the implementing class.
     * @param backendIdentifier
     * 		An identifier used to match native to main thread calls.
     * @param backendClass
     * 		A string specifying the classes implementing the backend.
     * @param backendParameters
     * 		A map containing the necessary parameters for external backends.
     * @return True if the backend could be created without any errors.
     */
    public static boolean create(String backendIdentifier, String backendClass,
    		HashMap<String, String> backendParameters) {

		// A null here means reflection failed and the stack trace was already printed. In that
		// case nothing is registered and false is returned.
		SocialGamingBackend backend = createBackend(backendIdentifier, backendClass, backendParameters);
		boolean result = false;

		if (backend != null) {
			// HashMap.put replaces any backend already stored under the same identifier without
			// calling dispose on it. The replaced instance stops receiving calls through this
			// class.
			sBackends.put(backendIdentifier, backend);
			result = true;
		}

		return result;
    }

    /**
     * This is the pattern shared by every dispatcher below. The backend is looked up on the
     * calling thread at call time, and the work runs through Activity.runOnUiThread. That call
     * runs immediately when already on the UI thread; otherwise it posts to the UI queue, in call
     * order. The method returns before the backend has done anything, and results only come back
     * through the fire methods.
     */
    public static void init(final String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override public void run() {
	                backend.init();
				}
			});
    	}
    }

    public static void dispose(String backendIdentifier) {
    	// The entry is removed before dispose is scheduled, so later calls with this identifier
    	// find nothing and do nothing. Tasks posted earlier from another thread still run on this
    	// backend before its dispose task runs.
    	final SocialGamingBackend backend = sBackends.remove(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.dispose();
    			}
    		});
    	}
    }

    public static void login(String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.login();
    			}
    		});
    	}
    }

    public static void logout(String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.logout();
    			}
    		});
    	}
    }

    public static void requestImage(String backendIdentifier, final String objectIdentifier,
    		final int requestType, final String imageUrl) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    // The int is converted inside run, so an index outside 0..2 throws
                    // ArrayIndexOutOfBoundsException on the UI thread after this method has
                    // already returned. For example, 1 maps to QUEST_ICON.
                    backend.requestImage(objectIdentifier, ImageRequestType.values()[requestType], imageUrl);
    			}
    		});
    	}
    }

    public static void sendScore(String backendIdentifier, final String leaderboardIdentifier,
    		final long score) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.sendScore(leaderboardIdentifier, score);
    			}
    		});
    	}
    }

    public static void requestScores(String backendIdentifier, final String leaderboardIdentifier,
    		final int context, final int timescope, final boolean includePlayer) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    // context and timescope are ordinals of SocialGamingScore.Context and
                    // Timescope. The caller's numbering must follow those enums' declaration
                    // order, and an out-of-range value fails on the UI thread, not here.
                    backend.requestScores(leaderboardIdentifier,
                    		SocialGamingScore.Context.values()[context],
                    		SocialGamingScore.Timescope.values()[timescope],
                    		includePlayer);
    			}
    		});
    	}
    }

    public static void showLeaderboard(String backendIdentifier, final String leaderboardIdentifier,
    		final int context, final int timescope) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    // This uses the same ordinal mapping as requestScores. Both enums are indexed
                    // inside run.
                    backend.showLeaderboard(leaderboardIdentifier,
                    		SocialGamingScore.Context.values()[context],
                    		SocialGamingScore.Timescope.values()[timescope]);
    			}
    		});
    	}
    }

    public static void requestAchievements(String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.requestAchievements();
    			}
    		});
    	}
    }

    public static void unlockAchievement(String backendIdentifier, final String achievementIdentifier,
    		final boolean forceSend) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.unlockAchievement(achievementIdentifier, forceSend);
    			}
    		});
    	}
    }

    public static void setAchievementProgress(String backendIdentifier, final String achievementIdentifier,
    		final int steps, final int totalSteps, final boolean forceSend) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    // steps and totalSteps are passed through unchecked. Any range rule on them
                    // belongs to the backend.
                    backend.setAchievementProgress(achievementIdentifier, steps,
                    		totalSteps, forceSend);
    			}
    		});
    	}
    }

    public static void showAchievements(String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.showAchievements();
    			}
    		});
    	}
    }

    public static void showRequests(String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.showRequests();
    			}
    		});
    	}
    }

    public static void sendRequest(String backendIdentifier, final int requestType,
    		final byte[] requestData, final byte[] iconData, final String description) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    // requestType is an ordinal of SocialGamingRequest.RequestType, resolved on
                    // the UI thread. The two byte arrays are handed over as references and are not
                    // copied here.
                    backend.sendRequest(SocialGamingRequest.RequestType.values()[requestType],
                    		requestData, iconData, description);
    			}
    		});
    	}
    }

    public static void getRequests(String backendIdentifier, final boolean queryInbox) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.getRequests(queryInbox);
    			}
    		});
    	}
    }

    public static void acceptRequest(String backendIdentifier, final String requestIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.acceptRequest(requestIdentifier);
    			}
    		});
    	}
    }

    public static void dismissRequest(String backendIdentifier, final String requestIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.dismissRequest(requestIdentifier);
    			}
    		});
    	}
    }

    public static void showQuests(String backendIdentifier, final String questIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.showQuests(questIdentifier);
    			}
    		});
    	}
    }

    public static void loadQuests(String backendIdentifier) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.loadQuests();
    			}
    		});
    	}
    }

    public static void acceptQuest(String backendIdentifier, final String questId) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.acceptQuest(questId);
    			}
    		});
    	}
    }

    public static void claimQuest(String backendIdentifier, final String questId, final String milestoneId) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.claimQuest(questId, milestoneId);
    			}
    		});
    	}
    }

    public static void sendQuestEvent(String backendIdentifier, final String eventId, final int increment) {
    	final SocialGamingBackend backend = sBackends.get(backendIdentifier);
    	if (backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
                    backend.sendQuestEvent(eventId, increment);
    			}
    		});
    	}
    }

    private static SocialGamingBackend createBackend(String backendIdentifier, String backendClass,
    		HashMap<String, String> backendParameters) {
    	// This stays null on every caught failure, which is how create learns that the backend was
    	// not built.
    	SocialGamingBackend result = null;
    	try {
    		// Only the class name is resolved here. A class that exists but does not extend
    		// SocialGamingBackend is not rejected by this unchecked cast.
    		Class<? extends SocialGamingBackend> type = (Class<? extends SocialGamingBackend>) Class.forName(backendClass);
        	// getConstructor finds only a public constructor taking exactly (String, HashMap). A
        	// missing or non-public one ends in NoSuchMethodException.
        	Constructor<? extends SocialGamingBackend> ct = type.getConstructor(
        			new Class[] { String.class, HashMap.class });
			// The constructor receives the same identifier that is used as the map key, so the
			// backend can pass it back to the fire methods. An exception thrown inside the
			// constructor arrives wrapped in InvocationTargetException.
			result = ct.newInstance(new Object[] { backendIdentifier, backendParameters });

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

    	return result;
    }

    /**
     * Tell the main thread that login was successful.
     * @param backendIdentifier The unique identifier for the backend that called back.
     * @param playerIdentifier The unique identifier of the current player.
     */
	public static void fireOnLogin(String backendIdentifier, String playerIdentifier) {
		// The player identifier travels as the only string argument.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_LOGIN.ordinal(),
				backendIdentifier, new String[] { playerIdentifier });
	}

	/**
     * Tell the main thread that login failed.
     * @param backendIdentifier The unique identifier for the backend that called back.
     */
	public static void fireOnLoginFailed(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_LOGIN_FAILED.ordinal(),
				backendIdentifier);
	}

	/**
     * Tell the main thread that logout finished.
     * @param backendIdentifier The unique identifier for the backend that called back.
     */
	public static void fireOnLogout(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_LOGOUT.ordinal(),
				backendIdentifier);
	}

	/**
	 * Tell the main thread that a player object should be created.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param playerIdentifier The unique identifier of the current player.
	 * @param playerName The player's display name.
	 * @param avatarUri The URI of the player's avatar image.
	 */
	public static void fireOnCreatePlayer(String backendIdentifier, String playerIdentifier,
			String playerName, String avatarUri) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_CREATE_PLAYER.ordinal(),
				backendIdentifier, new String[] { playerIdentifier, playerName, avatarUri });
	}

	/**
	 * Called when an image is loaded.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param objectIdentifier The unique identifier of the object belonging to the image.
	 * @param objectType The type of object the image was loaded for.
	 * @param imageData The raw data of the loaded image.
	 */
	public static void fireOnImageLoaded(String backendIdentifier, String objectIdentifier,
			ImageRequestType objectType, byte[] imageData) {
		// The image type is sent as its ordinal in decimal text, so QUEST_BANNER arrives as "2".
		// The image bytes go as a separate argument rather than in the string array.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_IMAGE_LOADED.ordinal(),
				backendIdentifier, new String[] { objectIdentifier, String.valueOf(objectType.ordinal()) }, imageData);
	}

	/**
	 * Tell the main thread that the social gaming interface has been closed by the user.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 */
	public static void fireOnSocialGamingUIClosed(String backendIdentifier) {
		// null is passed where other callbacks pass a string array, because this event carries no
		// values.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(),
				backendIdentifier, null);
	}

	/**
	 * Tell the main thread that a score has been sent successfully.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param leaderboardIdentifier The identifier for the leaderboard the score was sent to.
	 * @param score The sent score.
	 */
	public static void fireOnScoreSubmitted(String backendIdentifier, String leaderboardIdentifier, long score) {
		// The score is sent as decimal text, so 1500 arrives as "1500". A negative long keeps its
		// minus sign.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_SCORE_SUBMITTED.ordinal(),
				backendIdentifier, new String[] { leaderboardIdentifier, String.valueOf(score) });
	}

	/**
	 * Tell the main thread that a score could not be sent.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param leaderboardIdentifier The identifier for the leaderboard the score was sent to.
	 * @param score The sent score.
	 */
	public static void fireOnFailedToSubmitScore(String backendIdentifier, String leaderboardIdentifier, long score) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE.ordinal(),
				backendIdentifier, new String[] { leaderboardIdentifier, String.valueOf(score) });
	}

	/**
	 * Tell the main thread that some scores have been received.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param leaderboardIdentifier The identifier for the leaderboard the scores are from.
	 * @param scoreList The loaded scores.
	 */
	public static void fireOnScoresReceived(String backendIdentifier, String leaderboardIdentifier,
			ArrayList<SocialGamingScore> scoreList) {
		// The layout is the leaderboard identifier first, then a player-identifier and score pair
		// for each entry. Three scores give 1 + 3 * 2 = 7 strings: [board, p0, s0, p1, s1, p2,
		// s2]. An empty list still sends the one-element array holding only the board.
		String[] scores = new String[scoreList.size() * 2 + 1];
		scores[0] = leaderboardIdentifier;
		for (int i = 0, len = scoreList.size(); i < len; i++) {
			SocialGamingScore score = scoreList.get(i);
			// Entry i lands at slots 2i+1 and 2i+2. For i = 1 that is slots 3 and 4.
			scores[i * 2 + 1 + 0] = score.playerIdentifier;
			scores[i * 2 + 1 + 1] = String.valueOf(score.score);
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_SCORES_RECEIVED.ordinal(),
				backendIdentifier, scores);
	}

	/**
	 * Tell the main thread that retrieving scores failed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param leaderboardIdentifier The identifier for the leaderboard the scores should have come from.
	 */
	public static void fireOnFailedToReceiveScores(String backendIdentifier, String leaderboardIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES.ordinal(),
				backendIdentifier, new String[] { leaderboardIdentifier });
	}

	/**
	 * Tell the main thread that some achievements have been received.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param achievementList The loaded achievements.
	 */
	public static void fireOnAchievementsReceived(String backendIdentifier, ArrayList<SocialGamingAchievement> achievementList) {
		// There are three strings per achievement: identifier, current progress, and unlocked
		// flag. Two achievements give 6 strings. An empty list sends an empty array, not null,
		// unlike the failure callback.
		String[] achievements = new String[achievementList.size() * 3];
		for (int i = 0, len = achievementList.size(); i < len; i++) {
			SocialGamingAchievement achievement = achievementList.get(i);
			achievements[i * 3 + 0] = achievement.achievementIdentifier;
			achievements[i * 3 + 1] = String.valueOf(achievement.currentProgress);
			// The boolean is encoded as "1" or "0", the same convention the other flags in this
			// class use.
			achievements[i * 3 + 2] = String.valueOf(achievement.isUnlocked ? 1 : 0);
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED.ordinal(),
				backendIdentifier, achievements);
	}

	/**
	 * Tell the main thread that retrieving achievements failed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 */
	public static void fireOnFailedToReceiveAchievements(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS.ordinal(),
				backendIdentifier, null);
	}

	/**
	 * Tell the main thread that an achievement has been unlocked.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param achievementIdentifier The identifier of the achievement.
	 */
	public static void fireOnAchievementUnlocked(String backendIdentifier, String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED.ordinal(),
				backendIdentifier, new String[] { achievementIdentifier });
	}

	/**
	 * Tell the main thread that an achievement has been successfully sent to the social gaming service.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param achievementIdentifier The identifier of the achievement.
	 */
	public static void fireOnAchievementSubmitted(String backendIdentifier, String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED.ordinal(),
				backendIdentifier, new String[] { achievementIdentifier });
	}

	/**
	 * Tell the main thread that a progress update for an achievement could not be sent.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param achievementIdentifier The identifier of the achievement.
	 */
	public static void fireOnFailedToSubmitAchievement(String backendIdentifier, String achievementIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT.ordinal(),
				backendIdentifier, new String[] { achievementIdentifier });
	}

	/**
	 * Tell the main thread that a native request object should be created.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestIdentifier The identifier to read the request data from.
	 * @param senderIdentifier The unique identifier of the sender of the request.
	 * @param recipientIdentifier The unique identifier of the player the request has been sent to.
	 * @param requestType The type of the request.
	 * @param payloadData The raw request data to read from.
	 * @param isConsumed Whether the request has been consumed.
	 */
	public static void fireOnCreateNativeRequest(String backendIdentifier, String requestIdentifier,
			String senderIdentifier, String recipientIdentifier, SocialGamingRequest.RequestType requestType,
			byte[] payloadData, boolean isConsumed) {
		// The strings are sent in this order: request id, sender, recipient, type ordinal, and
		// consumed flag as "1"/"0". The payload bytes go as a separate argument.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST.ordinal(),
				backendIdentifier, new String[] { requestIdentifier,
				senderIdentifier, recipientIdentifier, String.valueOf(requestType.ordinal()),
				String.valueOf(isConsumed ? 1 : 0) }, payloadData);
	}

	/**
	 * Tell the main thread that a request was sent successfully.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 */
	public static void fireOnRequestSent(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_SENT.ordinal(),
				backendIdentifier, null);
	}


	/**
	 * Tell the native thread that a request couldn't be sent.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param userCancelled If the failure occurred because the user cancelled sending the request.
	 */
	public static void fireOnFailedToSendRequest(String backendIdentifier, boolean userCancelled) {
		// The cancel flag is the only string, "1" when the user cancelled.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST.ordinal(),
				backendIdentifier, new String[] { String.valueOf(userCancelled ? 1 : 0) });
	}

	/**
	 * Tell the native thread that a request was accepted.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestIdentifier The unique identifier of the accepted request.
	 */
	public static void fireOnRequestAccepted(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_ACCEPTED.ordinal(),
				backendIdentifier, new String[] { requestIdentifier });
	}


	/**
	 * Tell the native thread that a request couldn't be accepted.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestIdentifier The unique identifier of the request the failure occurred on.
	 */
	public static void fireOnFailedToAcceptRequest(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST.ordinal(),
				backendIdentifier, new String[] { requestIdentifier });
	}

	/**
	 * Tell the native thread that a request was dismissed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestIdentifier The unique identifier of the dismissed request.
	 */
	public static void fireOnRequestDismissed(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_DISMISSED.ordinal(),
				backendIdentifier, new String[] { requestIdentifier });
	}


	/**
	 * Tell the native thread that a request couldn't be dismissed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestIdentifier The unique identifier of the request the failure occurred on.
	 */
	public static void fireOnFailedToDismissRequest(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST.ordinal(),
				backendIdentifier, new String[] { requestIdentifier });
	}

	/**
	 * Tell the native thread that new requests were received.
	 * A native request is created for each of them first.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestList The list of loaded requests.
	 */
	public static void fireOnReceivedRequests(String backendIdentifier, ArrayList<SocialGamingRequest> requestList) {
		// This array holds one request identifier per request, with no header element. An empty
		// list sends an empty array.
		String[] requests = new String[requestList.size()];
		for (int i = 0, len = requestList.size(); i < len; i++) {
			SocialGamingRequest request = requestList.get(i);
			// The native request object is created before its identifier is collected and before
			// the callback fires. This follows the order this method's own doc requires, so every
			// identifier sent can already be resolved.
			request.createNativeRequest();
			requests[i] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_RECEIVED_REQUESTS.ordinal(),
				backendIdentifier, requests);
	}

	/**
	 * Tell the native thread that loading requests failed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 */
	public static void fireOnFailedToReceiveRequests(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS.ordinal(),
				backendIdentifier, null);
	}

	/**
	 * Tell the native thread that a new request has been received.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param request The request that has been received.
	 */
	public static void fireOnRequestReceived(String backendIdentifier, SocialGamingRequest request) {
		// The native request is created first for the same reason as in fireOnReceivedRequests.
		request.createNativeRequest();
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_RECEIVED.ordinal(),
				backendIdentifier, new String[] { request.getRequestIdentifier() });
	}

	/**
	 * Tell the native thread that the given request has been removed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestIdentifier The unique identifier of the request that has been removed.
	 */
	public static void fireOnRequestRemoved(String backendIdentifier, String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_REQUEST_REMOVED.ordinal(),
				backendIdentifier, new String[] { requestIdentifier });
	}

	/**
	 * Tell the native thread that new requests are selected.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param requestList The requests that have been selected.
	 * @param isSilent If the request message box shouldn't be shown.
	 */
	public static void fireOnRequestsSelected(String backendIdentifier,
			ArrayList<SocialGamingRequest> requestList, boolean isSilent) {
		// Element 0 holds the silent flag and the identifiers start at index 1. Two selected
		// requests give ["0" or "1", id0, id1]. An empty list sends only the flag.
		String[] requests = new String[requestList.size() + 1];
		requests[0] = String.valueOf(isSilent ? 1 : 0);
		for (int i = 0, len = requestList.size(); i < len; i++) {
			SocialGamingRequest request = requestList.get(i);
			// This uses the same create-then-collect order as fireOnReceivedRequests, and request
			// i is stored at index i + 1.
			request.createNativeRequest();
			requests[i + 1] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_REQUESTS_SELECTED.ordinal(),
				backendIdentifier, requests);
	}

	/**
	 * Tell the main thread that the quest acceptance was successful.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param questIdentifier The ID of the accepted quest.
	 */
	public static void fireOnQuestAccepted(String backendIdentifier, String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_QUEST_ACCEPTED.ordinal(),
				backendIdentifier, new String[] { questIdentifier });
	}

	/**
	 * Tell the main thread that the quest acceptance failed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param questIdentifier The ID of the quest the failure occurred on.
	 */
	public static void fireOnFailedToAcceptQuest(String backendIdentifier, String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST.ordinal(),
				backendIdentifier, new String[] { questIdentifier });
	}

	/**
	 * Tell the main thread that the quest claim was successful.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param questIdentifier The ID of the claimed quest.
	 */
	public static void fireOnQuestClaimed(String backendIdentifier, String questIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_QUEST_CLAIMED.ordinal(),
				backendIdentifier, new String[] { questIdentifier });
	}

	/**
	 * Tell the main thread that the quest claim failed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param questIdentifier The ID of the quest the failure occurred on.
	 * @param milestoneIdentifier The ID of the milestone the failure occurred on.
	 */
	public static void fireOnFailedToClaimQuest(String backendIdentifier,
			String questIdentifier, String milestoneIdentifier) {
		// The quest and milestone identifiers are sent in that order. fireOnQuestCompleted uses
		// the same pair layout.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST.ordinal(),
				backendIdentifier, new String[] { questIdentifier, milestoneIdentifier });
	}

	/**
	 * Tell the main thread that a quest has been received.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param identifier The ID of the quest.
	 * @param title The quest's title.
	 * @param description The quest's description.
	 * @param milestoneIdentifier The ID of the current milestone.
	 * @param currentProgress The progress the player has made in the current milestone.
	 * @param totalProgress The maximum progress in the current milestone.
	 * @param fullIconImageIdentifier The URL of the quest's icon image.
	 * @param fullBannerImageIdentifier The URL of the quest's banner image.
	 * @param startTimestamp The start timestamp of the quest.
	 * @param endTimestamp The end timestamp of the quest.
	 * @param questState The state of the quest.
	 * @param rewardData A byte array containing the associated rewards.
	 */
	public static void fireOnQuestReceived(String backendIdentifier,
			String identifier, String title, String description,
			String milestoneIdentifier, long currentProgress, long totalProgress,
			String fullIconImageIdentifier, String fullBannerImageIdentifier,
			long startTimestamp, long endTimestamp, int questState, byte[] rewardData) {
		// Eleven strings are sent in this fixed order: id, title, description, milestone, current
		// and total progress, icon and banner identifiers, start and end timestamps, and state.
		// The numbers are decimal text, and questState is sent as the raw int it arrived as. The
		// reward bytes go separately.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_QUEST_RECEIVED.ordinal(),
				backendIdentifier, new String[] { identifier, title, description,
				milestoneIdentifier, String.valueOf(currentProgress), String.valueOf(totalProgress),
				fullIconImageIdentifier, fullBannerImageIdentifier, String.valueOf(startTimestamp),
				String.valueOf(endTimestamp), String.valueOf(questState) }, rewardData);
	}

	/**
	 * Tell the main thread that quest loading finished.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 */
	public static void fireOnQuestsLoaded(String backendIdentifier) {
		// No values accompany this event, so null is passed for the string array.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_QUESTS_LOADED.ordinal(),
				backendIdentifier, null);
	}

	/**
	 * Tell the main thread that quest loading failed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 */
	public static void fireOnFailedToLoadQuests(String backendIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS.ordinal(),
				backendIdentifier, null);
	}

	/**
	 * Tell the native thread that a quest has been completed.
	 * @param backendIdentifier The unique identifier for the backend that called back.
	 * @param questIdentifier The ID of the completed quest.
	 * @param milestoneIdentifier The ID of the milestone that has been completed.
	 */
	public static void fireOnQuestCompleted(String backendIdentifier, String questIdentifier,
			String milestoneIdentifier) {
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_QUEST_COMPLETED.ordinal(),
				backendIdentifier, new String[] { questIdentifier, milestoneIdentifier });
	}

}
