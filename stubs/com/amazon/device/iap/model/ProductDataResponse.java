package com.amazon.device.iap.model;

import java.util.Map;

/** Stand-in for the app store's answer to a product data request (a store's SDK, not rebuilt). */
public final class ProductDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData)
	{
		this.requestStatus = requestStatus;
		this.productData = productData;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	/** The known products of the request by sku. */
	public Map<String, Product> getProductData()
	{
		return productData;
	}
}
