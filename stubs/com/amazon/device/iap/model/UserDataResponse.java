package com.amazon.device.iap.model;

/** Stand-in for the app store's answer about the user (a store's SDK, not rebuilt). */
public final class UserDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;

	public UserDataResponse(RequestStatus requestStatus)
	{
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}
}
