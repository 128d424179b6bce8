package com.amazon.device.iap.model;

/** Stand-in for a product of the app store's catalog (a store's SDK, not rebuilt). */
public final class Product
{
	private final String sku;
	private final String title;
	private final String price;

	/** price is the text shown, e.g. "$0.99". */
	public Product(String sku, String title, String price)
	{
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku()
	{
		return sku;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPrice()
	{
		return price;
	}
}
