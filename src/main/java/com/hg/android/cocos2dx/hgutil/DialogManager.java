/*
 * Keeps one dialog backend per module identifier, built by reflection from a class name, and
 * routes dialog requests to it by that identifier. Backends report button presses back through
 * fireOnDialogButtonPressed. That method needs configure to have set the Unity receiver object and
 * method names first.
 */
package com.hg.android.cocos2dx.hgutil;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Creates and keeps the dialog backends per module and forwards button presses to Unity.
 */
class DialogManager {
	// we'll have one of these backends per 'module'
	static HashMap<String, DialogBackend> backends = new HashMap<String, DialogBackend>();

	static String sManagerName = null;
	static String sFireOnDialogButtonPressed = null;

	/**
	 * Must run before any button press is forwarded, because both names stay null until then.
	 */
	public static void configure(String inManagerName, String inFireOnDialogButtonPressed) {
		sManagerName = inManagerName;
		sFireOnDialogButtonPressed = inFireOnDialogButtonPressed;
	}

	//-----------------------------------------------------------------------------

	public static boolean init(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		boolean success = false;
		DialogBackend backend = createBackend(backendClassName);
		if (backend != null) {
			// An identifier that is already present is overwritten by the new backend.
			backends.put(moduleIdentifier, backend);
			backend.init(moduleIdentifier, backendData);
			success = true;
		}
		return success;
	}

	public static void dispose(String moduleIdentifier) {
		// The backend stays in the map after dispose, so requestDialog for this identifier still
		// reaches it.
		DialogBackend backend = backends.get(moduleIdentifier);
		if (backend != null) {
			backend.dispose();
		}
	}

	//-----------------------------------------------------------------------------


	public static void requestDialog(final int requestType, String moduleIdentifier) {
		// Unknown identifiers are ignored without any log.
		DialogBackend backend = backends.get(moduleIdentifier);
		if (backend != null) {
			backend.requestDialog(requestType);
		}
	}

	//-----------------------------------------------------------------------------


	public enum DialogRequestType {
		DIALOG_REQUEST_TYPE_DEFAULT,

		DIALOG_REQUEST_TYPE_CUSTOM,

		DIALOG_REQUEST_TYPE_FORCED
	}

	//-----------------------------------------------------------------------------


	private static DialogBackend createBackend(String backendClassName) {
		// Returns null when the class is missing, isn't a DialogBackend, can't be instantiated or
		// has no accessible no-arg constructor; the stack trace is printed and init then reports
		// false.
		DialogBackend backend = null;
		try {
			Class<? extends DialogBackend> clazz = (Class<? extends DialogBackend>)Class.forName(backendClassName);
			backend = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return backend;
	}

	//-----------------------------------------------------------------------------

	public static void fireOnDialogButtonPressed(String identifier, int buttonId){
		// The payload is the identifier and the button id joined by '#': module "rateme" with
		// button 1 sends "rateme#1".
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnDialogButtonPressed, identifier + "#" + buttonId);
	}

}
