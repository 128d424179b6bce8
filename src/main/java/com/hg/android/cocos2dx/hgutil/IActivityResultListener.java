/*
 * Callback for an activity result: request code, result code and the returned intent.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

public interface IActivityResultListener {

	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
}
