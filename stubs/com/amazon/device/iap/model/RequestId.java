package com.amazon.device.iap.model;

import java.util.UUID;

/**
 * Stand-in for the app store's request id (a store's SDK, not rebuilt): a new unique id per
 * request, given as text by toString.
 */
public final class RequestId
{
	private final String id = UUID.randomUUID().toString();

	@Override
	public String toString()
	{
		return id;
	}
}
