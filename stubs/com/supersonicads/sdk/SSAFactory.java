package com.supersonicads.sdk;

import android.app.Activity;

/**
 * Stand-in for SuperSonic's SDK factory (an ad service, not rebuilt): a new publisher for the
 * activity.
 */
public class SSAFactory {

	public static SSAPublisher getPublisherInstance(Activity activity) {
		return new SSAPublisher(activity);
	}
}
