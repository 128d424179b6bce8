package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app store's in-app purchasing service (a store's SDK, not rebuilt). This store
 * takes no payment: it knows the products that its host gives it (addProduct), a purchase of one
 * fails (INVALID_SKU for a product it does not know) and the user owns no receipt. Each request
 * returns its id at once; the answer goes to the registered listener on the main thread.
 */
public final class PurchasingService
{
	private static final Map<String, Product> catalog = new LinkedHashMap<String, Product>();
	private static PurchasingListener listener;

	private PurchasingService()
	{
	}

	public static synchronized void registerListener(Context context, PurchasingListener purchasingListener)
	{
		listener = purchasingListener;
	}

	/** Adds a product to the store's catalog (the host's part). */
	public static synchronized void addProduct(Product product)
	{
		catalog.put(product.getSku(), product);
	}

	public static synchronized RequestId getProductData(Set<String> skus)
	{
		final RequestId id = new RequestId();
		final Map<String, Product> found = new LinkedHashMap<String, Product>();
		for (String sku : skus)
		{
			if (catalog.containsKey(sku))
				found.put(sku, catalog.get(sku));
		}
		final PurchasingListener to = listener;
		answer(to, new Runnable()
		{
			public void run()
			{
				to.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found));
			}
		});
		return id;
	}

	public static synchronized RequestId purchase(String sku)
	{
		final RequestId id = new RequestId();
		final PurchaseResponse.RequestStatus status = catalog.containsKey(sku) ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.INVALID_SKU;
		final PurchasingListener to = listener;
		answer(to, new Runnable()
		{
			public void run()
			{
				to.onPurchaseResponse(new PurchaseResponse(id, status));
			}
		});
		return id;
	}

	/** No receipt is owned: the answer is an empty list with nothing more to come. */
	public static synchronized RequestId getPurchaseUpdates(boolean reset)
	{
		final RequestId id = new RequestId();
		final PurchasingListener to = listener;
		answer(to, new Runnable()
		{
			public void run()
			{
				to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false));
			}
		});
		return id;
	}

	private static void answer(PurchasingListener to, Runnable runnable)
	{
		if (to != null)
			new Handler(Looper.getMainLooper()).post(runnable);
	}
}
