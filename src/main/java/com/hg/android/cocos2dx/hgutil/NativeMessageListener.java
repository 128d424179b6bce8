/*
 * Callback for a native message carrying an integer code, a tag, a receiver and a payload.
 */
package com.hg.android.cocos2dx.hgutil;

public interface NativeMessageListener {

	public void onNativeMessageReceived(int message, String tag, Object receiver, Object payload);
	
}
