package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/** Provides access to Dialog information services.
 *
 * @see DialogBackend
 * @see INativeMessageReceiver
 */
class DialogManager {
	/**
	 * Backends keyed by module identifier. Re-creating an identifier replaces the earlier backend
	 * without disposing it.
	 */
	private static HashMap<String, DialogBackend> sBackends = new HashMap<String, DialogBackend>();
	
	/**
	 * The ordinal is the callback id sent to the native side, so the constant order must match the
	 * receiver.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_DIALOG_BUTTON_PRESSED
	};
	
	/**
	 * Stays null until configure is called, and fireOnDialogButtonPressed passes it on as it is.
	 */
	private static INativeMessageReceiver sNativeMessageReceiver = null;
	
	/** Configures the DialogManager for usage via a callback receiver.
	 * 
	 * @param nativeMessageReceiver
	 *            a receiver for callback events
	 */
	public static void configure(final INativeMessageReceiver nativeMessageReceiver) {
		sNativeMessageReceiver = nativeMessageReceiver;
	}
	
	/** Creates a new Dialog backend with the specified class name and identifier string.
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
		// Null means reflective construction failed. An existing entry under this identifier is
		// then kept.
		DialogBackend backend = createBackend(moduleIdentifier, moduleClass, backendData);
		
		if (backend != null) {
			sBackends.put(moduleIdentifier, backend);
			success = true;
		} else {
			success = false;
		}
		
		return success;
	}
	
	/** Initializes the backend module for the specified Dialog manager.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the initialization is to be performed
	 */
	public static void init(final String moduleIdentifier) {
		// Precondition: create must have succeeded for this identifier. Otherwise the Runnable
		// throws a NullPointerException on the UI thread.
		final DialogBackend backend = sBackends.get(moduleIdentifier);
		
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				backend.init();
			}
		});
	}
	
	/** Disposes the backend module for the specified Dialog manager.
	 * 
	 * @param moduleIdentifier
	 *            indicates for which module the disposal is to be performed
	 */
	public static void dispose(final String moduleIdentifier) {
		// Removed right away, so calls made before the posted dispose runs already see no backend.
		final DialogBackend backend = sBackends.remove(moduleIdentifier);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/** Requests the specified Dialog to be shown.
	 * 
	 * @param moduleIdentifier
     *            indicates for which module the dialog is requested
	 * 
	 * @param requestType
	 * 			  the ordinal of the requested DialogRequestType
	 * 
	 * @return the backend's result, or false if no dialog backend is available
	 */
	public static boolean requestDialog(final String moduleIdentifier, final int requestType) {
		boolean success;
		
		// Runs directly on the caller's thread rather than being posted, because the backend's
		// answer is returned.
		DialogBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			// requestType must be a valid DialogRequestType ordinal. A negative value, or one at
			// or above the number of constants, throws ArrayIndexOutOfBoundsException.
			success = backend.requestDialog(DialogRequestType.values()[requestType]);
		} else {
			success = false;
		}
		
		return success;
	}
	
	/** Checks the condition for the specified Dialog to be shown.
	 * 
	 * @param moduleIdentifier
     *            indicates for which module the dialog is requested
	 * 
	 * @param requestType
	 * 			  the ordinal of the requested DialogRequestType
	 * 
	 * @return true if the dialog should be shown, false otherwise or if no dialog backend is available
	 */
	public static boolean checkShowDialog(final String moduleIdentifier, final int requestType) {
		boolean success;
		
		DialogBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null) {
			// The same ordinal range applies here as in requestDialog.
			success = backend.checkShowDialog(DialogRequestType.values()[requestType]);
		} else {
			success = false;
		}
		
		return success;
	}
	
	/** Sends indication that a button of a dialog was pressed.
	 * 
	 * @param moduleIdentifier
     *            indicates for which module the button press is sent
	 * 
	 * @param buttonNumber
	 * 			  indicates which button has been pressed
	 */
	public static void sendDialogButtonPressed(final String moduleIdentifier, final int buttonNumber) {
		// An unknown identifier drops the button press silently.
		final DialogBackend backend = sBackends.get(moduleIdentifier);
		
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backend.sendDialogButtonPressed(buttonNumber);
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
	private static DialogBackend createBackend(final String moduleId,
			final String className,
			final HashMap<String, String> backendData) {
		DialogBackend backend = null;
		try {
			// The cast is unchecked. A non-DialogBackend class fails only at newInstance, with an
			// uncaught ClassCastException.
			Class<? extends DialogBackend> cl = (Class<? extends DialogBackend>) Class.forName(className);
			// Requires a public constructor taking exactly (String, HashMap).
			Constructor con = cl.getConstructor(String.class, HashMap.class);
			backend = (DialogBackend) con.newInstance(moduleId, backendData);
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
	
	/** Calls back when a dialog button has been pressed.
	 * 
	 * @param modId
	 *            the module identifier string
	 * @param buttonID
	 *            indicates the button that has been pressed
	 */
	public static void fireOnDialogButtonPressed(
			final String modId,
			final int buttonID) {
		// The button id is sent as its decimal string, for example 2 becomes "2".
		String[] args = { String.valueOf(buttonID) };
		
		NativeMessageHandler.fireNativeCallback(
				sNativeMessageReceiver,
				CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(),
				modId, args);
	}
}
