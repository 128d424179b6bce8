/*
 * Keeps a static registry of analytics backends keyed by a caller-chosen identifier and forwards
 * each logging call to the backend registered under that identifier. init loads a backend class by
 * name through reflection, registers it and then initializes it; dispose removes it and then
 * disposes it. Every forwarding method looks the identifier up and does nothing when no backend is
 * found. Calls made before init, after dispose or with an unknown identifier are therefore
 * silently dropped.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public class AnalyticsManager
{
	/**
	 * All static methods share this map, and HashMap is not synchronized, so calls from several
	 * threads need ordering outside this class.
	 */
	static HashMap<String, AnalyticsBackend> sBackends = new HashMap<String, AnalyticsBackend>();

	public static void configure(final String name)
	{
	}

	public static boolean init(final String backendIdentifier, final String backendClass, final HashMap<String, String> backendData)
	{
		boolean result = false;
		// Null here means the class could not be loaded, cast or instantiated; in that case
		// nothing is registered and false is returned.
		AnalyticsBackend backend = createBackend(backendClass);
		if (backend != null)
		{
			// The backend goes into the map before its init runs, so a lookup made during init
			// already finds it. A second init with the same identifier replaces the earlier entry,
			// and the earlier entry's dispose is not called here.
			sBackends.put(backendIdentifier, backend);
			backend.init(backendIdentifier, backendData);
			result = true;
		}
		return result;
	}

	public static void dispose(String backendIdentifier)
	{
		// remove both unregisters the backend and returns it, so an unknown or already disposed
		// identifier yields null and nothing is disposed.
		AnalyticsBackend backend = sBackends.remove(backendIdentifier);
		if (backend != null)
		{
			backend.dispose();
		}
	}


	// methods
	public static void logEvent(String backendIdentifier, String event)
	{
		// Every log method follows this lookup-and-forward pattern: logEvent("main",
		// "level_start") reaches only the backend registered as "main".
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.logEvent(event);	
		}
	}

	public static void logEventWithValue(String backendIdentifier, String event, int value)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.logEventWithValue(event, value);
		}
	}

	public static void logEventWithParameters(String backendIdentifier, String category, String action, String label)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.logEventWithParameters(category, action, label);
		}
	}

	public static void logEventWithParametersAndValue(String backendIdentifier, String category, String action, String label, int value)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.logEventWithParametersAndValue(category, action, label, value);
		}
	}

	public static void logTimedEvent(String backendIdentifier, String event)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.logTimedEvent(event);
		}
	}

	public static void logTimedEventWithParameters(String backendIdentifier, String category, String action, String label)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.logTimedEventWithParameters(category, action, label);
		}
	}

	public static void endTimedEvent(String backendIdentifier, String event)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.endTimedEvent(event);
		}
	}

	public static void enterView(String backendIdentifier, String path)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.enterView(path);
		}
	}

	public static void trackEcommercEvent(String backendIdentifier, String orderId, String affiliation, double price, String productSku, String productName, String productCategory, int quantity)
	{
		AnalyticsBackend backend = sBackends.get(backendIdentifier);
		if(backend != null)
		{
			backend.trackEcommerceEvent(orderId, affiliation, price, productSku, productName, productCategory, quantity);
		}
	}


	// ---------------------------------------------------------------------
	// create analytics backend instance
	// ---------------------------------------------------------------------

	private static AnalyticsBackend createBackend(String backendClass)
	{
		// Stays null unless both the class lookup and the no-argument construction succeed.
		AnalyticsBackend instance = null;

		try
		{
			// This cast is unchecked. A class that does not implement AnalyticsBackend fails on
			// the next line with ClassCastException. The class needs an accessible no-argument
			// constructor.
			Class<? extends AnalyticsBackend> clazz = (Class<? extends AnalyticsBackend>) Class.forName(backendClass);
			instance = clazz.newInstance();
		}
		catch (InstantiationException e)
		{
			// Each failure is only printed, and the caller sees it as a null return.
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}

		return instance;
	}
}
