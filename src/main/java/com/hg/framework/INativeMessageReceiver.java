package com.hg.framework;

/**
 * Interface to enforce methods for the native message handling in C++.
 * 
 */
public interface INativeMessageReceiver {

	/**
	 * The method that is actually called when a message through the native
	 * message handler is passed around.
	 * 
	 * @param argument
	 *            The "raw" argument passed on to the callback method.
	 * @param parameter
	 *            The description of the argument, if present.
	 * @param data
	 *            Additional data, if present. May be null.
	 * @param extra
	 *            Additional information, if present.
	 */
	public void onNativeMessageReceived(int argument, String parameter, Object data, Object extra);
}
