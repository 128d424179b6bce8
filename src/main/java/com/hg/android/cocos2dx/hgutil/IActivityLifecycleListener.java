package com.hg.android.cocos2dx.hgutil;

/**
 * Listener for the activity's lifecycle. PluginRegistry calls each method after the activity's
 * own method of the same name has run.
 */
public interface IActivityLifecycleListener {

	public void onCreate();

	public void onStart();

	public void onRestart();

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();
}
