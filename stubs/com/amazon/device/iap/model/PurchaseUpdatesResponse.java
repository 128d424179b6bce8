package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for the app store's answer with the user's receipts (a store's SDK, not rebuilt). */
public final class PurchaseUpdatesResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;
	private final boolean hasMore;

	public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, boolean hasMore)
	{
		this.requestStatus = requestStatus;
		this.receipts = receipts;
		this.hasMore = hasMore;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	public List<Receipt> getReceipts()
	{
		return receipts;
	}

	/** Whether more receipts wait for a further getPurchaseUpdates(false). */
	public boolean hasMore()
	{
		return hasMore;
	}
}
