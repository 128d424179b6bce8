package com.google.android.gms.ads.doubleclick;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad service's publisher (DFP) request (an ad service, not rebuilt): the test
 * devices that a load is made for.
 */
public class PublisherAdRequest {

	private final Set<String> testDevices;

	PublisherAdRequest(Set<String> testDevices) {
		this.testDevices = Collections.unmodifiableSet(new HashSet<String>(testDevices));
	}

	/** The devices that get test ads for this request. */
	public Set<String> getTestDevices() {
		return testDevices;
	}

	public static final class Builder {
		private final Set<String> testDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(testDevices);
		}
	}
}
