/*
 * Keeps a static map from module identifier to AdBackend and routes calls from native code to
 * those backends. create() builds a backend by reflection from a class name, and the other calls
 * for that identifier do nothing until create() succeeds. Calls that touch views are posted to the
 * activity's UI thread, while getAdWidth/getAdHeight run on the caller's thread. Backends report
 * events back through the fire methods, which send the receiver set by configure() and an enum
 * ordinal to NativeMessageHandler.
 */
package com.hg.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The JNI wrapper for the interface of the AdManager native implementation
 *
 */
public class AdManager {

    public static final String BACKEND_KEY_COCOS_SCALE_FACTOR = "admanager.internal.cocos2d.scalefactor";

    /**
     * Looked up on the calling thread; each posted runnable captures the backend it found, so the
     * runnable does not read the map again.
     */
    private static final HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();

    /**
     * Null until configure() runs; every fire method passes whatever value is current.
     */
    private static INativeMessageReceiver sMessageReceiver = null;

    /**
     * <p>Configures the module</p>
     *
     */
    public static void configure(INativeMessageReceiver receiver) {
        sMessageReceiver = receiver;
    }

    /**
     * <p>Creates a new advertisement backend with the specified module identifier and backend data and adds it to the internal map</p>
     *
     */
    public static boolean create(String moduleIdentifier, String backendIdentifier, HashMap<String, String> backendData) {
        // try to create the backend
        AdBackend backend = createBackend(moduleIdentifier, backendIdentifier, backendData);

        boolean result = false;

        // add it to the internal collection on success
        if (backend != null) {
            // A second create with the same identifier replaces the map entry.
            sBackends.put(moduleIdentifier, backend);
            result = true;
        }

        return result;
    }

    /**
     * <p>Initializes the module</p>
     *
     */
    public static void init(String moduleIdentifier) {
        final AdBackend backend = sBackends.get(moduleIdentifier);

        if (backend != null) {
            // init is deferred to the UI thread, so it has not necessarily run when this method
            // returns; the later posted calls queue behind it on the same thread.
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.init();
                }
            });
        }
    }

    /**
     * <p>Disposes an existing backend</p>
     *
     */
    public static void dispose(String moduleIdentifier) {
        // The entry is removed at once on the calling thread, so later calls for this identifier
        // do nothing, even before the posted dispose runs.
        final AdBackend backend = sBackends.remove(moduleIdentifier);

        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.dispose();
                }
            });
        }
    }

    /**
     * <p>Requests a new advertisement</p>
     *
     * <p>Will make the advertisement visible</p>
     *
     */
    public static void requestAd(String moduleIdentifier) {
        final AdBackend backend = sBackends.get(moduleIdentifier);

        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.requestAd();
                }
            });
        }
    }

    /**
     * <p>Enables or disables the visibility of the advertisement</p>
     *
     */
    public static void setAdVisibility(String moduleIdentifier, final boolean visibility) {
        final AdBackend backend = sBackends.get(moduleIdentifier);

        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.setAdVisibility(visibility);
                }
            });
        }
    }

    /**
     * <p>Returns the width of the advertisement, or 0 for an unknown module</p>
     *
     */
    public static int getAdWidth(String moduleIdentifier) {
        AdBackend backend = sBackends.get(moduleIdentifier);

        int result = 0;

        if (backend != null) {
            // Runs synchronously on the caller's thread, unlike the posted calls; for
            // AdBackendAdmob, the value is a field fixed at construction.
            result = backend.getAdWidth();
        }

        return result;
    }

    /**
     * <p>Returns the height of the advertisement, or 0 for an unknown module</p>
     *
     */
    public static int getAdHeight(String moduleIdentifier) {
        AdBackend backend = sBackends.get(moduleIdentifier);

        int result = 0;

        if (backend != null) {
            result = backend.getAdHeight();
        }

        return result;
    }

    /**
     * <p>Starts the remove ad button animation</p>
     *
     */
    public static void startRemoveAdButtonAnimation(String moduleIdentifier) {
        final AdBackend backend = sBackends.get(moduleIdentifier);

        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.startRemoveAdButtonAnimation();
                }
            });
        }
    }

    /**
     * <p>Stops the remove ads button animation and optionally re-enables the button</p>
     *
     */
    public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean reenableButton) {
        final AdBackend backend = sBackends.get(moduleIdentifier);

        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.stopRemoveAdButtonAnimation(reenableButton);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static AdBackend createBackend(String moduleIdentifier, String backendIdentifier, HashMap<String, String> backendData) {
        AdBackend result = null;

        try {
            // backendIdentifier is a fully qualified class name, e.g.
            // com.hg.framework.AdBackendAdmob, and the class needs a public constructor taking a
            // String and a HashMap.
            Class<? extends AdBackend> backendClass = (Class<? extends AdBackend>) Class.forName(backendIdentifier);
            result = backendClass.getConstructor(String.class, HashMap.class).newInstance(moduleIdentifier, backendData);
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    // -- JNI Invocation ---------------------------------------------------------------------------

    private enum CallbackMethods {
        /**
         * The ordinal of each constant is the callback id sent to native code, so reordering or
         * inserting constants changes the ids sent.
         */
        CALLBACK_ON_REQUEST_AD_SUCCESS,
        CALLBACK_ON_REQUEST_AD_FAILURE,
        CALLBACK_ON_PRESENT_AD,
        CALLBACK_ON_DISMISS_AD,
        CALLBACK_ON_LEAVE_APPLICATION,
        CALLBACK_ON_PRESS_REMOVE_AD_BUTTON
    }

    /**
     * Called by backends from their SDK callbacks; like every fire method except the failure one,
     * it carries only the module identifier.
     */
    public static void fireOnRequestAdSuccess(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal(), moduleIdentifier);
    }

    /**
     * The error travels as the AdError ordinal in decimal form, so reordering the AdError
     * constants changes the value native code receives.
     */
    public static void fireOnRequestAdFailure(String moduleIdentifier, AdError errorCode) {
        // pass the error code as a string parameter
        NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), moduleIdentifier, new String[] { String.valueOf(errorCode.ordinal()) });
    }

    public static void fireOnPresentAd(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal(), moduleIdentifier);
    }

    public static void fireOnDismissAd(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_DISMISS_AD.ordinal(), moduleIdentifier);
    }

    public static void fireOnLeaveApplication(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_LEAVE_APPLICATION.ordinal(), moduleIdentifier);
    }

    public static void fireOnPressRemoveAdButton(String moduleIdentifier) {
        NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal(), moduleIdentifier);
    }
}
