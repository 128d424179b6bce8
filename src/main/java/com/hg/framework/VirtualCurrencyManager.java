package com.hg.framework;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * This class handles setting up, initialization and communication with modules of different
 * VirtualCurrency backend plugins.
 * 
 */
class VirtualCurrencyManager {
    
    /**
     * This enum that contains all communication methods supported by this manager module.
     *  
     */
    public enum CallbackMethods {
        /**
         * Callbacks are identified by ordinal, so reordering or inserting constants changes the
         * ids the native layer receives.
         */
        CALLBACK_OFFERWALL_CLOSED, CALLBACK_CURRENCY_UPDATE
    }

    /**
     * This member holds all modules registered with this plugin.
     */
    private static HashMap<String, VirtualCurrencyBackend> sBackends = new HashMap<String, VirtualCurrencyBackend>();

    /**
     * This member holds the native message receiver associated with this plugin.
     */
    private static INativeMessageReceiver sNativeMessageReceiver = null;
    
    /**
     * The configure method initializes the plugin.
     * 
     * @param nativeMessageReceiver The interface to use for communication with the native layer.
     *          
     */
    public static void configure(INativeMessageReceiver nativeMessageReceiver) {
        // The fire methods pass this receiver on as stored, so configure needs to run before any
        // backend reports an event.
        sNativeMessageReceiver = nativeMessageReceiver;
    }

    /**
     * This method registers a new backend with the plugin.
     * 
     * @param moduleIdentifier The unique module name for this module.
     * 
     * @param moduleClass The class to use for creating/registering the module.
     * 
     * @param backendData A map which specifies additional parameters for the module.
     * 
     * @return true if the module was created, else false.
     */
    public static boolean create(String moduleIdentifier, String moduleClass, HashMap<String,String> backendData) {

    	boolean result = false;
    	
    	// This is null when the class could not be loaded or constructed, including when its
    	// constructor threw.
    	VirtualCurrencyBackend module = VirtualCurrencyManager.createBackend(moduleIdentifier, moduleClass, backendData);
        if (module != null) {
        	
        	// A second create with the same identifier replaces the earlier module without
        	// disposing it.
        	VirtualCurrencyManager.sBackends.put(moduleIdentifier, module);
            result = true;
        }
    	
    	return result;
    }

    /**
     * This method initializes the Plugin.
     * 
     * @param moduleIdentifier The module to initialize.
     */
    public static void init(final String moduleIdentifier) {

        // An unknown identifier is ignored without any callback or log.
        final VirtualCurrencyBackend backend = VirtualCurrencyManager.sBackends.get(moduleIdentifier);
        if (backend != null) {

            Activity activity = FrameworkWrapper.getActivity();
            // The call is posted to the UI thread, so backend.init runs after this method has
            // returned.
            activity.runOnUiThread(new Runnable() { public void run() { backend.init(); } });
        }
    }

    /**
     * This method disposes of the module associated with the passed module identifier.
     * 
     * @param moduleIdentifier The module to dispose.
     */
    public static void dispose(final String moduleIdentifier) {

        final VirtualCurrencyBackend backend = VirtualCurrencyManager.sBackends.remove(moduleIdentifier);
        if (backend != null) {

            Activity activity = FrameworkWrapper.getActivity();
            activity.runOnUiThread(new Runnable() { public void run() { backend.dispose(); } });
        }
    }

    /**
     * This method passes the offer request message to the module associated with the passed module
     * identifier.
     * 
     * @param moduleIdentifier The module which should display the offers.
     */
    public static void requestOffers(final String moduleIdentifier) {

        final VirtualCurrencyBackend module = VirtualCurrencyManager.sBackends.get(moduleIdentifier);
        if (module != null) {

            Activity activity = FrameworkWrapper.getActivity();
            activity.runOnUiThread(new Runnable() { public void run() { module.requestOffers(); } });
        }
    }

    /**
     * This method passes a currency update request to the module associated with the passed module
     * identifier.
     * 
     * @param moduleIdentifier The module which should update the currency.
     */
    public static void requestCurrencyUpdate(final String moduleIdentifier) {

        final VirtualCurrencyBackend module = VirtualCurrencyManager.sBackends.get(moduleIdentifier);
        if (module != null) {

            Activity activity = FrameworkWrapper.getActivity();
            activity.runOnUiThread(new Runnable() { public void run() { module.requestCurrencyUpdate(); } });
        }
    }

    /**
     * This method creates a new backend module.
     * 
     * @param moduleIdentifier The module identifier to use for the new module.
     * 
     * @param moduleClass The class for the new module.
     *            
     * @param backendData A map which specifies additional parameters for the module.
     *            
     * @return The module associated with the passed class.
     */
    @SuppressWarnings("unchecked")
    private static VirtualCurrencyBackend createBackend(String moduleIdentifier, String moduleClass, HashMap<String,String> backendData) {

        VirtualCurrencyBackend module = null;

        try {

            // moduleClass must be the fully qualified name of a class implementing
            // VirtualCurrencyBackend.
            Class<VirtualCurrencyBackend> backendClass = (Class<VirtualCurrencyBackend>) Class.forName(moduleClass);
            // The class needs a public constructor taking exactly (String, HashMap). A constructor
            // declared with Map would not be found.
            Constructor<VirtualCurrencyBackend> backendConstructor = backendClass.getConstructor(new Class[] { String.class, HashMap.class });
            // An exception thrown by the constructor, such as a backend's IllegalArgumentException
            // for missing configuration, arrives here as InvocationTargetException.
            module = backendConstructor.newInstance(new Object[] { moduleIdentifier, backendData });

        } catch (InstantiationException e) {
            // Every caught failure only prints a stack trace and leaves module null, which create
            // reports as false.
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

        return module;
    }

    /**
     * This method notifies the native layer that the offer wall was closed and the application can continue.
     * 
     * @param moduleIdentifier The module which has generated this call.
     */
    public static void fireOnOfferwallClosed(String moduleIdentifier) {

        // Only the module identifier is sent, with no extra arguments.
        NativeMessageHandler.fireNativeCallback(
                VirtualCurrencyManager.sNativeMessageReceiver, 
                CallbackMethods.CALLBACK_OFFERWALL_CLOSED.ordinal(), 
                moduleIdentifier);
    }

    /**
     * This method notifies the native layer that the users virtual currency has been increased.
     * 
     * @param moduleIdentifier The module which has generated this call.
     * 
     * @param deltaCoins The number of added coins.
     */
    public static void fireOnCurrencyUpdate(String moduleIdentifier, int deltaCoins) {

        // The delta is sent as a decimal string, so 25 coins become "25".
        NativeMessageHandler.fireNativeCallback(
                VirtualCurrencyManager.sNativeMessageReceiver, 
                CallbackMethods.CALLBACK_CURRENCY_UPDATE.ordinal(), 
                moduleIdentifier,
                new String[] { String.valueOf(deltaCoins) });
    }
}
