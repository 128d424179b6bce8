package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Manager of all more games providers. It relays all native message calls to the associated
 * manager instance for the module identifier and also generates callbacks to the message receiver.
 */
public class MoreGamesManager {

    // Constants for the callback method identifiers
    public enum CallbackMethods {
        /**
         * The ordinal, 0, is the callback identifier sent to the native side. New constants must
         * go after it.
         */
        CALLBACK_ON_PLAY_BUTTON_CLICKED
    }

    // All more games backends for this manager
    private static HashMap<String, MoreGamesBackend> sBackends = new HashMap<String, MoreGamesBackend>();

    // The handler for native messages
	private static INativeMessageReceiver sMessageReceiver = null;

	/**
	 * Configures the message receiver for native messages
	 *
	 * @param messageReceiver the message receiver for communication with the native side
	 */
	public static void configure(INativeMessageReceiver messageReceiver) {
		sMessageReceiver = messageReceiver;
	}

	/**
     * Registers a more games module in this manager. The manager will not fail if you manipulate the
     * same module more than once. The methods will just be called as often as you request this.
	 * @param moduleIdentifier The module identifier
	 * @param moduleClass The java class for the backend
     * @param backendData the backendData as provided in the bundle information from the module
     *                description
     * @return true if the creation of the more games backend succeeded, false otherwise
	 */
    public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
        boolean result = true;
        // A module identifier that is already registered gets its entry replaced by the new
        // instance.
        MoreGamesBackend backendInstance = createBackend(moduleIdentifier, moduleClass, backendData);
		if (backendInstance != null){
			sBackends.put(moduleIdentifier, backendInstance);
		} else {
            result = false;
        }
        return result;
	}

	/**
	 * Initializes the provider that has the associated identifier
	 * @param moduleIdentifier The identifier for the MoreGame module
	 */
	public static void init(String moduleIdentifier){
        // Unknown identifiers are ignored. The work is posted to the UI thread, so this returns
        // before the backend has run.
        final MoreGamesBackend moreGamesBackend = sBackends.get(moduleIdentifier);
        if (moreGamesBackend != null){
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moreGamesBackend.init();
                }
            });
        }
	}

	/**
	 * Disposes the the modules that has the associated identifier
	 * @param moduleIdentifier The identifier for the MoreGame Module
	 */
	public static void dispose(String moduleIdentifier){
		// Removed from the map at once, so later calls for this identifier are no-ops even before
		// dispose has run.
		final MoreGamesBackend moreGamesBackend = sBackends.remove(moduleIdentifier);
        if (moreGamesBackend != null){
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moreGamesBackend.dispose();
                }
            });
        }
	}

    /**
     * Display the more games module for the specified identifier
     * @param moduleIdentifier The identifier for the MoreGames Module
     */
    public static void displayMoreGames(String moduleIdentifier) {
        final MoreGamesBackend moreGamesBackend = sBackends.get(moduleIdentifier);
        if (moreGamesBackend != null){
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    moreGamesBackend.displayMoreGames();
                }
            });
        }
    }

	/**
	 * Creates a new instance of the {@link MoreGamesBackend} specified by the moduleClass argument.
	 * @param moduleIdentifier the identifier of the MoreGames module to create
	 * @param moduleClass the name of the class implementing the respective MoreGames module
	 * @param backendData		the backendData as provided in the bundle information from the module
	 *                          description
	 * @return the MoreGamesBackend
	 */
	private static MoreGamesBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String, String> backendData) {
	    MoreGamesBackend backendInstance = null;

	    try {
            @SuppressWarnings("unchecked")
            Class<? extends MoreGamesBackend> backendClass = (Class<? extends MoreGamesBackend>) Class.forName(moduleClass);
			// The backend class needs a public constructor taking exactly (String, HashMap).
			Constructor<? extends MoreGamesBackend> constructor = backendClass.getConstructor(new Class[] { String.class, HashMap.class });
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

    public static void fireOnPlayButtonClicked(String moduleIdentifier) {
        // Fires on the caller's thread. It is dropped if no receiver was configured.
        NativeMessageHandler.fireNativeCallback(sMessageReceiver,
                CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(),
                moduleIdentifier);
	}
}
