/*
 * Keeps a static map from module name to a VirtualCurrencyBackend created by reflection, routes
 * requests to it by name, and relays backend events to Unity through UnitySendMessage. configure
 * supplies the target object and method names that both fire methods use, and lookups for an
 * unknown name do nothing.
 */
package com.hg.android.cocos2dx.hgutil;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

class VirtualCurrencyManager {

	
	private static HashMap<String, VirtualCurrencyBackend> sBackends = new HashMap<String, VirtualCurrencyBackend>();
	
	private static String sManagerName = null;
	private static String sFireOnCurrencyUpdateMethod = null;
	private static String sFireOnOfferwallClosedMethod = null;
	
	public static void configure(String name, String currencyMethod, String offerwallMethod) {
		sManagerName = name;
		sFireOnCurrencyUpdateMethod = currencyMethod;
		sFireOnOfferwallClosedMethod = offerwallMethod;
	}
	
	/**
	 * Returns false when the class cannot be loaded or instantiated; a second init under the same
	 * name replaces the stored backend without disposing it.
	 */
	public static boolean init(String name, String clazz, HashMap<String, String> data) {
		boolean couldInit = false;
		VirtualCurrencyBackend handler = createBackend(clazz);
		if (handler != null) {
			sBackends.put(name, handler);
			handler.init(name, data);
			couldInit = true;
		}
		return couldInit;
	}
	
	/**
	 * The handler is unregistered before its dispose, so later calls for this name are ignored.
	 */
	public static void dispose(String name) {
		VirtualCurrencyBackend handler = sBackends.remove(name);
		if (handler != null) {
			handler.dispose();
		}
	}
	
	public static void requestOffers(String name) {
		VirtualCurrencyBackend handler = sBackends.get(name);
		if (handler != null) {
			handler.requestOffers();
		}
	}
	
	public static void requestCurrencyUpdate(String name) {
		VirtualCurrencyBackend handler = sBackends.get(name);
		if (handler != null) {
			handler.requestCurrencyUpdate();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static VirtualCurrencyBackend createBackend(String clazz) {
		VirtualCurrencyBackend handler = null;
		try {
			Class<? extends VirtualCurrencyBackend> aClass = (Class<? extends VirtualCurrencyBackend>) Class.forName(clazz);
			handler = aClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return handler;
	}
	
	
	public static void fireOnCurrencyUpdate(String module, int deltaCoins) {
		// Module and delta are joined by '#': module "coins" with 25 sends "coins#25".
		final String message = module + "#" + deltaCoins;
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnCurrencyUpdateMethod, message);
	}
	
	public static void fireOnOfferwallClosed(String module) {
		UnityPlayer.UnitySendMessage(sManagerName, sFireOnOfferwallClosedMethod, module);
	}
	

}
