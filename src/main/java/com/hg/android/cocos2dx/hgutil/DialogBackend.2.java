package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * The meaning and range of dialogType values are up to the caller.
 */
public interface DialogBackend {
	
	public void init(String moduleIdentifier, HashMap<String, String> data);
	public void dispose();
	public void requestDialog(int dialogType);

}
