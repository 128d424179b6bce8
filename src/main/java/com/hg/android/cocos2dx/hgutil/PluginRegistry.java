/*
 * Static hub that fans Activity events out to listeners that plugins register. Lifecycle and
 * back-key listeners sit in lists that keep registration order and ignore duplicates. Activity
 * results are routed by request code to the single listener that registered for it. The Activity
 * is expected to forward its callbacks to these static methods.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginRegistry {

    /**
     * Next request code to hand out; the first registration gets 1000, the next 1001, and so on.
     */
    private static AtomicInteger activityResultCode = new AtomicInteger(1000);
    private static HashMap<Integer, IActivityResultListener> activityResultListeners = new HashMap<Integer, IActivityResultListener>();
    private static ArrayList<IActivityLifecycleListener> activityLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
    private static ArrayList<IBackkeyListener> backKeyListeners = new ArrayList<IBackkeyListener>();

    /**
     * A request code with no registered listener is ignored.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final IActivityResultListener listener = activityResultListeners.get(requestCode);
        if (listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Calls each listener in registration order. The size is read once before the loop, so a
     * listener added during dispatch is not called this round.
     */
    public static void onCreate() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onCreate();
    }

    public static void onStart() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onStart();
    }

    public static void onRestart() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onRestart();
    }

    public static void onResume() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onResume();
    }

    public static void onPause() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onPause();
    }

    public static void onStop() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onStop();
    }

    public static void onDestroy() {
        final int l = activityLifecycleListeners.size();
        for (int i = 0; i < l; i++)
            activityLifecycleListeners.get(i).onDestroy();
    }

    /**
     * Every listener is asked, even after one has handled the press; the result is true if any of
     * them returned true.
     */
    public static boolean onBackClicked() {
        boolean hasHandledKeyPress = false;
        final int l = backKeyListeners.size();
        for (int i = 0; i < l; i++) {
            if (backKeyListeners.get(i).onBackPressed())
                hasHandledKeyPress = true;
        }
        return hasHandledKeyPress;
    }

    /**
     * Returns 0 and registers nothing for a null listener; otherwise it returns a fresh code to
     * use as the startActivityForResult request code.
     */
    public static int registerActivityResultListener(final IActivityResultListener listener) {
        int code = 0;
        if (listener != null) {
            code = activityResultCode.getAndAdd(1);
            activityResultListeners.put(Integer.valueOf(code), listener);
        }
        return code;
    }

    public static void unregisterActivityResultListener(final int requestCode) {
        activityResultListeners.remove(Integer.valueOf(requestCode));
    }

    /**
     * contains uses equals, so an already-registered listener is not added a second time and
     * receives each event only once.
     */
    public static void registerActivityLifecycleListener(final IActivityLifecycleListener listener) {
        if (!activityLifecycleListeners.contains(listener))
            activityLifecycleListeners.add(listener);
    }
    
    public static void unregisterActivityLifecycleListener(final IActivityLifecycleListener listener) {
        activityLifecycleListeners.remove(listener);
    }
    
    public static void registerBackkeyListener(final IBackkeyListener listener) {
        if (!backKeyListeners.contains(listener))
            backKeyListeners.add(listener);
    }

    public static void unregisterBackkeyListener(final IBackkeyListener listener) {
        backKeyListeners.remove(listener);
    }
};
