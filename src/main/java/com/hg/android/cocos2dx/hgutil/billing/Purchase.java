package com.hg.android.cocos2dx.hgutil.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it in its signed JSON: the fields that the backend reads. The
 * signature is checked apart, by Security.
 */
public class Purchase
{
	private final String sku;
	private final String orderId;
	private final String token;

	public Purchase(String purchaseJson, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseJson);
		this.sku = json.optString("productId");
		this.orderId = json.optString("orderId");
		// The token is read from "token" first, then "purchaseToken".
		this.token = json.optString("token", json.optString("purchaseToken"));
	}

	public String getSku()
	{
		return sku;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getToken()
	{
		return token;
	}
}
