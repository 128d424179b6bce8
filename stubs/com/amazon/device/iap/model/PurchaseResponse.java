package com.amazon.device.iap.model;

/** Stand-in for the app store's answer to a purchase (a store's SDK, not rebuilt). */
public final class PurchaseResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus)
	{
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	/** The id that purchase() returned for this request. */
	public RequestId getRequestId()
	{
		return requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}
}
