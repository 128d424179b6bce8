package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the host that loads this plug-in); not the engine.
 * UnitySendMessage hands a message to a game object's script in the engine; here each message is
 * logged under the tag "Unity" as "object.method(message)", so that a run can read it.
 */
public class UnityPlayer {

	public static final String LOG_TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(LOG_TAG, gameObject + "." + methodName + "(" + message + ")");
	}
}
