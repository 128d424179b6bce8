package com.amazon.device.iap.model;

import java.util.Date;

/** Stand-in for the app store's receipt of a purchase (a store's SDK, not rebuilt). */
public final class Receipt
{
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;
	private final boolean canceled;

	public Receipt(String sku, ProductType productType, Date purchaseDate, boolean canceled)
	{
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
		this.canceled = canceled;
	}

	public String getSku()
	{
		return sku;
	}

	public ProductType getProductType()
	{
		return productType;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public boolean isCanceled()
	{
		return canceled;
	}
}
