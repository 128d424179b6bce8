package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Registry of expansion file backends keyed by module identifier. Calls for a backend run on the
 * UI thread, and results return to a native receiver.
 */
public class ExpansionFileManager {
	private static HashMap<String, ExpansionFileBackend> sBackends = new HashMap<String, ExpansionFileBackend>();
	
	/**
	 * The only constant has ordinal 0, and that ordinal is sent as the callback id.
	 */
	private enum CallbackMethods {
		CALLBACK_ON_EXPANSIONFILE_AVAILABLE
	};
	
	/**
	 * Null until configure. The fire method passes it on unchanged.
	 */
	private static INativeMessageReceiver sMessageReceiver = null;
	
	/** Configures the ExpansionFileManager for use.
	 * 
	 * @param messageReceiver
	 * 			  a receiver for handling callback events
	 */
	public static void configure(final INativeMessageReceiver messageReceiver) {
		sMessageReceiver = messageReceiver;
	}
	
	/** Creates a new ExpansionFile backend.
	 * 
	 * @param moduleIdentifier
	 *            a string used to identify the manager
	 * @param moduleClass
	 *            the name of the module class to be used
	 * @param backendData
	 *            the backend data arguments used to initialize
	 *             the module instance via the constructor
	 */
	public static boolean create(final String moduleIdentifier,
			final String moduleClass,
			final HashMap<String, String> backendData) {
		boolean success;
		// On failure, null is returned and no entry changes. On success, any previous backend
		// under this identifier is replaced without being disposed.
		ExpansionFileBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			success = true;
		} else {
			success = false;
		}
		
		return success;
	}
	
	/** Initializes the backend module for the specified manager.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the initialization is to be performed
	 */
	public static void init(final String moduleIdentifier) {
		// Precondition: create must have succeeded for this identifier, since backend is used
		// without a null check.
		final ExpansionFileBackend backend = sBackends.get(moduleIdentifier);
		
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				backend.init();
			}
		});
	}
	
	/** Disposes the backend module for the specified manager.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the disposal is to be performed
	 */
	public static void dispose(final String moduleIdentifier) {
		// Removed before disposal runs, so later lookups already miss.
		final ExpansionFileBackend backend = sBackends.remove(moduleIdentifier);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/** Checks for expansion files and calls back if they could be found.
	 * 
	 * @param moduleId
	 *            the module identifier string
	 */
	public static void checkForExpansionFiles(final String moduleId) {
		// An unknown identifier is ignored and no availability callback is fired.
		final ExpansionFileBackend backend = sBackends.get(moduleId);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.checkForExpansionFiles();
				}
			});
		}
	}
	
	/** Creates the backend module with the specified identifier and backend arguments.
	 * 
	 * @param moduleId
	 *            the module identifier string passed to the constructor
	 * @param className
	 *            the name of the backend module class
	 * @param backendData
	 *            the backend data arguments used to initialize
	 *             the module instance via the constructor
	 * @return a new backend module instance, or null if it could not be created
	 */
	private static ExpansionFileBackend createBackend(final String moduleId,
			final String className,
			final HashMap<String, String> backendData) {
		ExpansionFileBackend backend = null;
		try {
			// The cast is unchecked. The class needs a public (String, HashMap) constructor.
			Class<? extends ExpansionFileBackend> cl = (Class<? extends ExpansionFileBackend>) Class.forName(className);
			Constructor con = cl.getConstructor(String.class, HashMap.class);
			
			// A constructor exception arrives as InvocationTargetException. All caught failures
			// return null.
			backend = (ExpansionFileBackend) con.newInstance(moduleId, backendData);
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
		return backend;
	}
	
	/**
	 * Reports an available expansion file, with the file prefix as the single argument.
	 */
	public static void fireOnExpansionFileAvailable(
			final String moduleIdentifier,
			final String filePrefix) {
		String[] args = { filePrefix };
		
		NativeMessageHandler.fireNativeCallback(
				sMessageReceiver,
				CallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal(),
				moduleIdentifier, args);
	}
}
