package com.amazon.device.iap.model;

/** Stand-in for the app store's product types (a store's SDK, not rebuilt). */
public enum ProductType
{
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
