package com.google.ads;

/**
 * Stand-in for the older ad service's request (an ad service, not rebuilt): only the id that names
 * the emulator as a test device, the same id as the newer request's.
 */
public class AdRequest {

	public static final String TEST_EMULATOR = com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR;
}
