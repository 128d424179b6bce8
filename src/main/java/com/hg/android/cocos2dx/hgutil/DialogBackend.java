package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Shows dialogs by numeric ID; init receives settings as string properties.
 * The meaning and range of DialogID values are up to the caller.
 */
public interface DialogBackend {

	public void init(String backendIdentifier, HashMap<String, String> backendData);
	public void dispose();
	
	public void requestDialog(int DialogID);

}
