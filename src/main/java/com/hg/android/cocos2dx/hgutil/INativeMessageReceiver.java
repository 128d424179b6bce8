package com.hg.android.cocos2dx.hgutil;

/**
 * Receiver for messages passed in from the native side.
 */
public interface INativeMessageReceiver {

	/**
	 * Both arguments are plain Objects, so receivers must cast them to whatever types the sender
	 * passed.
	 */
	public void onNativeMessageReceived(int id, String name, Object arguments, Object data);

}
