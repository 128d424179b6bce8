package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Manager of all interstitial providers. It relays all native message calls to the associated
 * manager instance for the module identifier and also generates callbacks to the message receiver.
 */
public class InterstitialManager {

    // Constants for the callback method identifiers
    public enum CallbackMethods {
        /**
         * The ordinal of each constant is the callback identifier sent to the native side.
         * Reordering or inserting constants changes those values.
         */
        CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
        CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
        CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
        CALLBACK_FAILED_INTERSTITIAL,
        CALLBACK_PRESENT_INTERSTITIAL,
        CALLBACK_DISMISS_INTERSTITIAL,
        CALLBACK_LEAVE_APPLICATION
    }

    /**
     * Error codes for the interstitial backend
     */
    public enum InterstitialErrors {
        /**
         * Ordinals are sent as the error argument, so their order matters the same way.
         */
        INTERSTITIAL_ERROR_NETWORK,
        INTERSTITIAL_ERROR_NO_FILL,
        INTERSTITIAL_ERROR_INVALID_REQUEST,
        INTERSTITIAL_ERROR_UNKNOWN
    }

    // All interstitial backends for this manager
    private static HashMap<String, InterstitialBackend> sBackends = new HashMap<String, InterstitialBackend>();

    // The handler for native messages
	private static INativeMessageReceiver sNativeMessageReceiver = null;

	/**
	 * Configures the message receiver for native messages
	 *
	 * @param messageReceiver the message receiver for communication with the native side
	 */
	public static void configure(INativeMessageReceiver messageReceiver) {
		sNativeMessageReceiver = messageReceiver;
	}

	/**
     * Registers an interstitial in this manager. The manager will not fail if you manipulate the
     * same module more than once. The methods will just be called as often as you request this.
	 * @param moduleIdentifier The module identifier
	 * @param moduleClass The java class for the backend
     * @param backendData the backendData as provided in the bundle information from the module
     *                description
     * @return true if the creation of the interstitial backend succeeded, false otherwise
	 */
    public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
        // A module identifier that is already registered gets its entry replaced by the new
        // instance.
        boolean result = true;
		InterstitialBackend backendInstance = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backendInstance != null){
			sBackends.put(moduleIdentifier, backendInstance);
		} else {
		    result = false;
		}
        return result;
	}

	/**
	 * Initializes the interstitial for the supplied module identifer
	 * @param moduleIdentifier The identifier for the interstitial Module
	 */
	public static void init(String moduleIdentifier){
        // Unknown identifiers are ignored. The call is posted to the UI thread, so init returns
        // before the backend has been initialized, and posted calls run in the order they were
        // posted.
        final InterstitialBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null){
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.init();
                }
            });
        }
	}

	/**
	 * Disposes the the modules that has the associated identifier
	 * @param moduleIdentifier The identifier for the interstitial Module
	 */
	public static void dispose(String moduleIdentifier){
		// Removed from the map at once, so calls for this identifier become no-ops even before
		// dispose runs on the UI thread.
		final InterstitialBackend backend = sBackends.remove(moduleIdentifier);
        if (backend != null){
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.dispose();
                }
            });
        }
	}

    /**
     * Requests an interstitial for provider associated with identifier
     * @param moduleIdentifier The identifier for the interstitial Module
     */
    public static void requestInterstitial(String moduleIdentifier) {
        final InterstitialBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null){
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    backend.requestInterstitial();
                }
            });
        }
    }

	/**
	 * Checks if for interstitial associated with identifier is ready to be shown
	 * @param moduleIdentifier The identifier for the interstitial Module
	 * @return true if ready, otherwise false
	 */
	public static boolean isInterstitialReady(String moduleIdentifier) {
		// Not posted to the UI thread; the answer is read on the caller's thread. Unknown
		// identifiers return false.
		InterstitialBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null){
        	return backend.isInterstitialReady();
        } else {
			return false;
		}
	}

	/**
	 * Shows an interstitial for the provider associated with identifier
	 * @param moduleIdentifier The identifier for the interstitial Module
	 */
	public static void showInterstitial(String moduleIdentifier) {
        final InterstitialBackend backend = sBackends.get(moduleIdentifier);
        if (backend != null){
        	FrameworkWrapper.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					backend.showInterstitial();
				}
        	});
        }
	}

	/**
	 * Creates a new instance of the {@link InterstitialBackend} specified by the moduleClass argument.
	 * @param moduleIdentifier the identifier of the interstitial module to create
	 * @param moduleClass the name of the class implementing the respective interstitial module
	 * @param backendData		the backendData as provided in the bundle information from the module
	 *                          description
	 * @return the InterstitialBackend
	 */
	private static InterstitialBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
	    InterstitialBackend backendInstance = null;

	    try {
            @SuppressWarnings("unchecked")
            Class<? extends InterstitialBackend> backendClass = (Class<? extends InterstitialBackend>) Class.forName(moduleClass);
			// The backend class needs a public constructor taking exactly (String, HashMap).
			Constructor<? extends InterstitialBackend> constructor = backendClass.getConstructor(new Class[] { String.class, HashMap.class });
			backendInstance = constructor.newInstance(new Object[] { moduleIdentifier, backendData });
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
	    return backendInstance;
	}

    public static void fireOnInterstitialReceived(String moduleIdentifier) {
		// Callbacks go out on whichever thread calls these methods. With no configured receiver
		// they are dropped.
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(),
                moduleIdentifier);
	}

	public static void fireOnRewardedInterstitialReceived(String moduleIdentifier, int quantity) {
		// A quantity of zero or less is reported as an ordinary, non-rewarded interstitial.
		if(quantity <= 0) {
			fireOnInterstitialReceived(moduleIdentifier);
		} else {
            NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                    CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(),
                    moduleIdentifier,
                    new String[]{String.valueOf(quantity)});
        }
	}

	public static void fireOnRewardedInterstitialFinished(String moduleIdentifier, int quantity) {
		// A quantity of zero or less sends no finished callback at all.
		if(quantity > 0) {
            NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                    CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(),
                    moduleIdentifier,
                    new String[]{String.valueOf(quantity)});
		}
	}

	public static void fireOnFailedToReceiveInterstitial(String moduleIdentifier, InterstitialErrors errorCode) {
		// The error is sent as its ordinal in decimal, for example INTERSTITIAL_ERROR_NO_FILL
		// becomes "1".
		String errorCodeString = String.valueOf(errorCode.ordinal());
        NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(),
                moduleIdentifier,
                new String[]{ errorCodeString });
	}

    public static void fireOnPresentInterstitial(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(),
                moduleIdentifier);
    }

	public static void fireOnInterstitialDismissed(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(),
                moduleIdentifier);

	}

	/**
	 * Method to fire when the user navigates away from the app's UI by doing an action inside the presented interstitial, such as tap through to an ad
	 */
	public static void fireOnLeaveApplication(String moduleIdentifier){
        NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver,
                CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(),
                moduleIdentifier);
    }

}
