package com.hg.android.cocos2dx.hgutil;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Static bridge between C# and the interstitial backends. Backends are keyed by module id, and
 * events go to Unity through UnitySendMessage using the names stored by configure. Before
 * configure those names are null.
 */
public class InterstitialManager {

	/**
	 * Enum of possible errors for a failed interstitial request.
	 * 
	 * 
	 */
	public enum InterstitialErrors {
		/**
		 * No error occurred.
		 */
		INTERSTITIAL_ERROR_NO_ERROR,

		/**
		 * There was no identifier configured for the backend.
		 */
		INTERSTITIAL_ERROR_NO_IDENTIFIER,

		/**
		 * There was a network error.
		 */
		INTERSTITIAL_ERROR_NETWORK,

		/**
		 * There was no backend that could serve an interstitial.
		 */
		INTERSTITIAL_ERROR_NO_FILL,

		/**
		 * The request was invalid.
		 */
		INTERSTITIAL_ERROR_INVALID_REQUEST,

		/**
		 * An unknown error occurred.
		 */
		INTERSTITIAL_ERROR_UNKNOWN
	}

	/**
	 * The map of active backends that were initialized and not yet destroyed.
	 */
	private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();

	/**
	 * The Unity manager name.
	 */
	private static String sManagerName;

	/**
	 * The method name for the default interstitial received method in C#.
	 */
	private static String sDefaultInterstitialReceivedMethod;

	/**
	 * The method name for the rewarded interstitial received method in C#.
	 */
	private static String sRewardedInterstitialReceivedMethod;

	/**
	 * The method name for the rewarded interstitial finished with rewards
	 * method in C#.
	 */
	private static String sRewardedInterstitialFinishedMethod;

	/**
	 * The method name for the failed to receive interstitial method in C#.
	 */
	private static String sFailedToReceiveInterstitialMethod;

	/**
	 * The method name for the present interstitial method in C#.
	 */
	private static String sPresentInterstitialMethod;

	/**
	 * The method name for the dismiss interstitial method in C#.
	 */
	private static String sDismissInterstitialMethod;

	/**
	 * The method name for the leave application method in C#.
	 */
	private static String sLeaveApplicationMethod;

	/**
	 * This method configures the manager with information from the C# side.
	 * 
	 * @param managerName
	 *            the name of the manager
	 * @param defaultInterstitialReceivedMethod
	 *            the method name for the interstitial received method
	 * @param rewardedInterstitialReceivedMethod
	 *            the method name for the rewarded interstitial received method
	 * @param rewardedInterstitialFinishedMethod
	 *            the method name for the rewarded interstitial finished method
	 * @param failedToReceiveInterstitialMethod
	 *            the method name for the failed to receive interstitial method
	 * @param presentInterstitialMethod
	 *            the method name for the present interstitial method
	 * @param dismissInterstitialMethod
	 *            the method name for the dismiss interstitial method
	 * @param leaveApplicationMethod
	 *            the method name for the leave application method
	 */
	public static void configure(String managerName, String defaultInterstitialReceivedMethod,
			String rewardedInterstitialReceivedMethod, String rewardedInterstitialFinishedMethod, String failedToReceiveInterstitialMethod,
			String presentInterstitialMethod, String dismissInterstitialMethod, String leaveApplicationMethod) {
		// store all parameters that map on unity calls
		sManagerName = managerName;
		// Values are stored as given, with no checks.
		sDefaultInterstitialReceivedMethod = defaultInterstitialReceivedMethod;
		sRewardedInterstitialReceivedMethod = rewardedInterstitialReceivedMethod;
		sRewardedInterstitialFinishedMethod = rewardedInterstitialFinishedMethod;
		sFailedToReceiveInterstitialMethod = failedToReceiveInterstitialMethod;
		sPresentInterstitialMethod = presentInterstitialMethod;
		sDismissInterstitialMethod = dismissInterstitialMethod;
		sLeaveApplicationMethod = leaveApplicationMethod;
	}

	/**
	 * This initializes the backend and stores it in the map of active backends.
	 * 
	 * @param module
	 *            the module identifier used by the C# side
	 * @param backend
	 *            the backend class we want to use, this has to implement the
	 *            {@link InterstitialBackend} interface
	 * @param data
	 *            the backend data set on the C# side
	 * @return true if the module was initialized successfully, false otherwise
	 */
	public static boolean init(String module, String backend, HashMap<String, String> data) {
		// return value
		boolean initSuccessful = false;

		// create the backend with the given name
		InterstitialBackend interstitialBackend = createBackend(backend);

		// backend was create ok, init it and store it
		if (interstitialBackend != null) {
			// put the object in the list
			sBackends.put(module, interstitialBackend);

			// and initialize with the given data
			interstitialBackend.init(module, data);

			// everything went fine
			initSuccessful = true;
		}

		// return the error
		return initSuccessful;
	}

	/**
	 * This disposes all resources of a given module.
	 * 
	 * @param module
	 *            the module identifier used by the C# side
	 */
	public static void dispose(String module) {
		// get from the list and remove it
		InterstitialBackend interstitialBackend = sBackends.remove(module);

		// it exists -> call dispose and let it handle the rest
		if (interstitialBackend != null) {
			// The entry is removed before dispose, so later calls for this module are ignored even
			// while a backend's posted dispose is still pending.
			interstitialBackend.dispose();
		}
	}

	/**
	 * Requests an interstitial for a given module.
	 * 
	 * @param module
	 *            the module identifier used by the C# side
	 */
	public static void requestInterstitial(String module) {
		// get from the list and let the backend handle the rest
		InterstitialBackend interstitialBackend = sBackends.get(module);

		// it exists -> call the request
		if (interstitialBackend != null) {
			// An unknown module does nothing and sends no failure event.
			interstitialBackend.requestInterstitial();
		}
	}
	
	/**
	 * This call on an interstitial back to trigger it's onBackPressed event dispatching.
	 * 
	 * @param moduleId the module id we get from the C# side
	 */
	public static void onBackkeyPressed(String moduleId) {
		// get the module from the list and call the onBackPressed-Method
        InterstitialBackend interstitialBackend = InterstitialManager.sBackends.get(moduleId);

        // Backends opt in to back-key handling by implementing IBackkeyListener; the call is
        // ignored for all others.
        if(interstitialBackend != null) {
            if (interstitialBackend instanceof IBackkeyListener) {
                ((IBackkeyListener) interstitialBackend).onBackPressed();
            }
        }
	}

	/**
	 * Checks if there is an ok interstitial for a given module.
	 * 
	 * @param module
	 *            the module identifier used by the C# side
	 * @return true if there is an interstitial ok, false otherwise
	 */
	public static boolean isInterstitialReady(String module) {
		// get from the list and let the backend handle the rest
		InterstitialBackend interstitialBackend = sBackends.get(module);

		// check the state and return
		return interstitialBackend != null ? interstitialBackend.isInterstitialReady() : false;
	}

	/**
	 * Shows a ready interstitial for a given module.
	 * 
	 * @param module
	 *            the module identifier used by the C# side
	 */
	public static void showInterstitial(String module) {
		// get from the list and let the backend handle the rest
		InterstitialBackend interstitialBackend = sBackends.get(module);

		// it exists -> call the show interstitial (if possible)
		if (interstitialBackend != null) {
			// An unknown module does nothing, so no dismissal event reaches the C# side.
			interstitialBackend.showInterstitial();
		}
	}

	/**
	 * Creates the backend with the given name if possible.
	 * 
	 * @param backendName
	 *            the class name of the backend to create
	 * @return the new backend or null if there was an error
	 */
	private static InterstitialBackend createBackend(String backendName) {
		// A null result makes init return false and store nothing.
		InterstitialBackend result = null;

		// backendName must be a fully qualified class name with a public no-argument constructor,
		// e.g. "com.hg.android.cocos2dx.hgutil.InterstitialBackendSuperSonic". A class not
		// implementing InterstitialBackend fails at the assignment with ClassCastException, caught
		// below. Exceptions thrown by the constructor itself are not caught here.
		try {
			// get the class of backendName
			@SuppressWarnings({ "unchecked" })
			final Class<InterstitialBackend> clz = (Class<InterstitialBackend>) Class.forName(backendName);

			// create a new object of the given class
			result = clz.newInstance();
		}
		// any exception will result in null result
		catch (InstantiationException e) {
			// Each caught failure only prints a stack trace and leaves result null.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		// return the new backend or null if there was an error
		return result;
	}

	/**
	 * Fires the event to signal that an interstitial was received to the C#
	 * side.
	 * 
	 * @param module
	 *            the module that received the interstitial
	 */
	public static void fireOnInterstitialReceived(String module) {
		// call into unity
		UnityPlayer.UnitySendMessage(sManagerName, sDefaultInterstitialReceivedMethod, module);
	}

	/**
	 * Fires the event to signal that a rewarded interstitial was received to
	 * the C# side.
	 * 
	 * @param module
	 *            the module that received the interstitial
	 * @param credits
	 *            the amount of ready rewarded credits, may be 0 if the ad
	 *            supports no offer walls
	 */
	public static void fireOnRewardedInterstitialReceived(String module, int credits) {
		// if a rewarded ad was received but no credits are ready -> fallback to
		// regular interstitial
		if (credits <= 0) {
			// Zero or negative credits fall back to the plain received message.
			fireOnInterstitialReceived(module);
		}
		// otherwise we received rewards -> notify the receiving event
		else {
			// The payload is "module#credits", e.g. module "rv1" with 50 credits sends "rv1#50". A
			// module id containing '#' makes the payload ambiguous.
			UnityPlayer.UnitySendMessage(sManagerName, sRewardedInterstitialReceivedMethod, module + "#" + credits);
		}
	}

	/**
	 * Fires the event to signal that a rewarded interstitial showing has
	 * finished to the C# side.
	 * 
	 * @param module
	 *            the module that received the interstitial
	 * @param credits
	 *            the amount of rewarded credits
	 */
	public static void fireOnRewardedInterstitialFinished(String module, int credits) {
		// only if we received rewards -> notify the finished event
		if (credits > 0) {
			// Zero or negative credits send nothing.
			UnityPlayer.UnitySendMessage(sManagerName, sRewardedInterstitialFinishedMethod, module + "#" + credits);
		}
	}

	/**
	 * Fires the event to signal that an interstitial could not be received to
	 * the C# side.
	 * 
	 * @param module
	 *            the module that could not receive the interstitial
	 * @param error
	 *            the failure reason
	 */
	public static void fireOnFailedToReceiveInterstitial(String module, InterstitialErrors error) {
		// the error is transferred as int (errors are bound to the enum order)
		final int errorCode = error.ordinal();

		// call into unity
		UnityPlayer.UnitySendMessage(sManagerName, sFailedToReceiveInterstitialMethod, module + "#" + Integer.toString(errorCode));
	}

	/**
	 * Fires the event to signal that an interstitial will be presented to the
	 * C# side.
	 * 
	 * @param module
	 *            the module that received the interstitial
	 */
	public static void fireOnPresentInterstitial(String module) {
		// call into unity
		UnityPlayer.UnitySendMessage(sManagerName, sPresentInterstitialMethod, module);
	}

	/**
	 * Fires the event to signal that an interstitial was dismissed to the C#
	 * side.
	 * 
	 * @param module
	 *            the module that had the interstitial
	 */
	public static void fireOnInterstitialDismissed(String module) {
		// call into unity
		UnityPlayer.UnitySendMessage(sManagerName, sDismissInterstitialMethod, module);
	}

	/**
	 * Fires the event to signal that the user is about to leave the application
	 * to the C# side.
	 * 
	 * @param module
	 *            the module that caused the leave application
	 */
	public static void fireOnLeaveApplication(String module) {
		// call into unity
		UnityPlayer.UnitySendMessage(sManagerName, sLeaveApplicationMethod, module);
	}

}
