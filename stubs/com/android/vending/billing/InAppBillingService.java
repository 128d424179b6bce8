package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app store's side of in-app billing (the service that a client binds to with
 * the action com.android.vending.billing.InAppBillingService.BIND), not rebuilt. This store takes
 * no payment: it knows the products that its host gives it (addProduct), owns nothing for the
 * user, and its buy page (BuyActivity) ends cancelled.
 */
public class InAppBillingService extends Service
{
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	private final Map<String, String> details = new LinkedHashMap<String, String>();

	/** Adds a product to the store's catalog; price is the text shown, e.g. "0,99 €". */
	public synchronized void addProduct(String sku, String title, String price, long priceMicros, String currency)
	{
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("productId", sku);
		json.put("type", "inapp");
		json.put("title", title);
		json.put("price", price);
		json.put("price_amount_micros", priceMicros);
		json.put("price_currency_code", currency);
		details.put(sku, new JSONObject(json).toString());
	}

	private synchronized String detailsOf(String sku)
	{
		return details.get(sku);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IInAppBillingService.Stub()
		{
			public int isBillingSupported(int apiVersion, String packageName, String type)
			{
				return apiVersion == 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
			}

			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			{
				ArrayList<String> list = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				{
					if (detailsOf(sku) != null)
						list.add(detailsOf(sku));
				}
				Bundle result = response(RESPONSE_OK);
				result.putStringArrayList("DETAILS_LIST", list);
				return result;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			{
				if (detailsOf(sku) == null)
					return response(RESPONSE_ITEM_UNAVAILABLE);
				Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("productId", sku);
				Bundle result = response(RESPONSE_OK);
				result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				return result;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				// Nothing is owned: empty lists and no further page.
				Bundle result = response(RESPONSE_OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return result;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			{
				return RESPONSE_ITEM_NOT_OWNED;
			}
		};
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/** The store's buy page: with no payment taken, it ends cancelled by the user. */
	public static class BuyActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
			finish();
		}
	}
}
