package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (the host that loads this plug-in); not the
 * engine. A plain Activity, so that the plug-in's activity runs without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
