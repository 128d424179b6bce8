/*
 * Exercises BillingManager with BillingBackendGooglePlay and BillingBackendAmazon. Google Play is
 * backed by an InAppBillingService set up by Robolectric and bound through the shadow application;
 * Amazon uses PurchasingService. Both stores know "gems" and "noads". Results reach Unity as
 * "Billing.callback(id#...)" messages, and the tests poll for them with await because the Google
 * Play backend answers from a worker thread. Purchase data is signed with freshly generated RSA
 * keys, which shows that only data signed by the key given as googleplay.developer.key is
 * accepted. Every module a test initialises is recorded and disposed afterwards.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

	static final String GOOGLE = "com.hg.android.cocos2dx.hgutil.BillingBackendGooglePlay";
	static final String AMAZON = "com.hg.android.cocos2dx.hgutil.BillingBackendAmazon";

	private Application app;
	private final List<String> inited = new ArrayList<String>();

	@Before
	public void launch() throws Exception {
		app = Robolectric.buildActivity(Application.class).setup().get();
		// The callback names come in this order: completed, failed, restored, supported,
		// infoFinished, info.
		BillingManager.configure("Billing", "completed", "failed", "restored", "supported", "infoFinished", "info");
		InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
		store.addProduct("gems", "Gems", "0,99 €", 990000, "EUR");
		store.addProduct("noads", "No ads", "1,99 €", 1990000, "EUR");
		// Registers the service's binder for the store's bind intent, so a later init binds to it.
		bindStore(store.onBind(null));
		PurchasingService.addProduct(new Product("gems", "Gems", "$0.99"));
		PurchasingService.addProduct(new Product("noads", "No ads", "$1.99"));
	}

	@After
	public void dispose() {
		for (String id : inited)
			BillingManager.dispose(id);
	}

	/** Registers the store's side for the backend's bind intent, as the device's store would be. */
	static void bindStore(IBinder binder) {
		// Calling this again for the same intent replaces the earlier binder. The restore test
		// relies on that to swap in its own store after launch.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), binder);
	}

	private void init(String id, String backend, String key) {
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("billingmanager.consumable.item.0", "gems");
		settings.put("billingmanager.consumable.item.1", "coins");
		settings.put("billingmanager.managed.item.0", "noads");
		// Without a key the setting is left out entirely, which gives the "nokey" module of the
		// signing test.
		if (key != null)
			settings.put("googleplay.developer.key", key);
		assertTrue(BillingManager.init(id, backend, settings));
		inited.add(id);
		ShadowLooper.idleMainLooper();
	}

	/** Waits until count messages reached Unity; the Google Play backend answers on its worker thread. */
	static List<String> await(int count) throws InterruptedException {
		// Stops at count messages or after 5 seconds, whichever comes first. It returns whatever
		// has arrived, so a timeout shows up as a failed list comparison rather than a hang.
		for (long end = System.currentTimeMillis() + 5000; messages().size() < count && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		return messages();
	}

	/** Waits for the buy page that the backend starts after the previous one and returns its request. */
	private ShadowActivity.IntentSenderRequest awaitBuyPage(ShadowActivity.IntentSenderRequest previous) throws InterruptedException {
		// Waits by identity: a request object other than previous means a new buy page was
		// started. null stands for "none yet".
		for (long end = System.currentTimeMillis() + 5000; shadowOf(app).getLastIntentSenderRequest() == previous && System.currentTimeMillis() < end;)
			Thread.sleep(5);
		return shadowOf(app).getLastIntentSenderRequest();
	}

	@Test
	public void inAppPurchaseSupportedAnswersTrueForBothStoresAndFalseForAnUnknownId() throws Exception {
		// An unknown id answers false at once, without any init.
		BillingManager.requestInAppPurchaseSupported("unknown");
		assertEquals(List.of("Billing.supported(unknown#false)"), messages());
		init("play", GOOGLE, null);
		init("amazon", AMAZON, null);
		BillingManager.requestInAppPurchaseSupported("play");
		// Waiting for the play answer before asking amazon fixes the order of the messages.
		await(2);
		BillingManager.requestInAppPurchaseSupported("amazon");
		assertEquals(List.of("Billing.supported(unknown#false)", "Billing.supported(play#true)", "Billing.supported(amazon#true)"), await(3));
	}

	@Test
	public void itemInformationListsTheProductsTheStoreKnowsThenFinishes() throws Exception {
		init("play", GOOGLE, null);
		init("amazon", AMAZON, null);
		BillingManager.requestItemInformation("play");
		// Same wait as above, so the three play lines come before the amazon lines.
		await(3);
		BillingManager.requestItemInformation("amazon");
		assertEquals(List.of("Billing.info(play#gems#Gems#0,99 €)", "Billing.info(play#noads#No ads#1,99 €)", "Billing.infoFinished(play)",
				"Billing.info(amazon#gems#Gems#$0.99)", "Billing.info(amazon#noads#No ads#$1.99)", "Billing.infoFinished(amazon)"), await(6));
	}

	@Test
	public void purchaseWithTheUnpaidStoresFails() throws Exception {
		init("play", GOOGLE, null);
		init("amazon", AMAZON, null);
		BillingManager.requestPurchase("play", "gems");
		// The buy page is built as a real activity and finishes straight away. Handing its result
		// to onActivityResult with the request's code gives failed with code 1 for gems.
		ShadowActivity.IntentSenderRequest request = awaitBuyPage(null);
		request.send();
		Intent buyPage = shadowOf(app).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(InAppBillingService.BuyActivity.class, buyPage).setup().get();
		assertTrue(page.isFinishing());
		app.onActivityResult(request.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		// "coins" is configured but unknown to the store. It fails with 8 on play; on amazon gems
		// fails with 8 and coins with 4.
		BillingManager.requestPurchase("play", "coins");
		await(2);
		BillingManager.requestPurchase("amazon", "gems");
		BillingManager.requestPurchase("amazon", "coins");
		assertEquals(List.of("Billing.failed(play#gems#1)", "Billing.failed(play#coins#8)",
				"Billing.failed(amazon#gems#8)", "Billing.failed(amazon#coins#4)"), await(4));
	}

	@Test
	public void restoreWithTheUnpaidStoresRestoresNothing() throws Exception {
		init("play", GOOGLE, null);
		init("amazon", AMAZON, null);
		// Nothing owned means nothing restored. The supported answer is the only message, and a
		// further idle adds none.
		BillingManager.requestRestorePurchases("play");
		BillingManager.requestRestorePurchases("amazon");
		BillingManager.requestInAppPurchaseSupported("play");
		assertEquals(List.of("Billing.supported(play#true)"), await(1));
		ShadowLooper.idleMainLooper();
		assertEquals(1, messages().size());
	}

	@Test
	public void disposeUnbindsTheStoreAfterTheLastGooglePlayModule() throws Exception {
		init("first", GOOGLE, null);
		init("second", GOOGLE, null);
		// Each Google Play module holds its own connection, and each dispose drops exactly one.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		BillingManager.dispose("first");
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		BillingManager.dispose("second");
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// Both modules are already disposed, so the list is cleared to keep @After from disposing
		// them again.
		inited.clear();
	}

	static String sign(PrivateKey key, String data) throws Exception {
		// SHA1withRSA over the string's bytes, Base64-encoded, is the form passed as
		// INAPP_DATA_SIGNATURE.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static String purchase(String sku, String token) {
		// For example, purchase("gems", "t1") gives
		// {"orderId":"o-t1","productId":"gems","purchaseToken":"t1"}.
		return "{\"orderId\":\"o-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	@Test
	public void purchaseCompletesOnlyWhenSignedWithTheGamesKeyForTheRequestedItem() throws Exception {
		KeyPair game = keys();
		PrivateKey other = keys().getPrivate();
		init("play", GOOGLE, Base64.getEncoder().encodeToString(game.getPublic().getEncoded()));
		init("nokey", GOOGLE, null);
		String gems = purchase("gems", "t1");
		String noads = purchase("noads", "t2");
		// Four cases: the right key and item completes; another key fails; data for noads while
		// gems was requested fails; and a module without a key fails even with a valid signature.
		// All three failures report code 8.
		String[][] answers = { { "play", gems, sign(game.getPrivate(), gems) }, { "play", gems, sign(other, gems) },
				{ "play", noads, sign(game.getPrivate(), noads) }, { "nokey", gems, sign(game.getPrivate(), gems) } };
		ShadowActivity.IntentSenderRequest request = null;
		for (int i = 0; i < answers.length; i++) {
			BillingManager.requestPurchase(answers[i][0], "gems");
			// Passing the previous request makes each round wait for its own new buy page.
			request = awaitBuyPage(request);
			// Builds the store's answer directly, with RESPONSE_CODE 0 and the data and signature,
			// without opening the buy page.
			app.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", answers[i][1]).putExtra("INAPP_DATA_SIGNATURE", answers[i][2]));
		}
		assertEquals(List.of("Billing.completed(play#gems#1)", "Billing.failed(play#gems#8)", "Billing.failed(play#gems#8)",
				"Billing.failed(nokey#gems#8)"), await(4));
	}

	@Test
	public void restoreReportsOnlyVerifiedPurchasesOnEveryPageAndConsumesConsumables() throws Exception {
		final KeyPair game = keys();
		final PrivateKey other = keys().getPrivate();
		final List<String> consumed = new ArrayList<String>();
		// This store returns owned purchases on two pages. The first page has gems and noads and
		// the continuation token "page2"; the second page has noads again and no token.
		bindStore(new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) { return null; }
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) { return null; }
			public int consumePurchase(int apiVersion, String packageName, String token) {
				consumed.add(token);
				return 0;
			}
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuation) {
				try {
					boolean first = continuation == null;
					String[] skus = first ? new String[] { "gems", "noads" } : new String[] { "noads" };
					ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
					for (int i = 0; i < skus.length; i++) {
						// Tokens are the sku plus its index on the page: "gems0" and "noads1" on
						// the first page, "noads0" on the second.
						data.add(purchase(skus[i], skus[i] + i));
						// Only the first page's entry at index 1 (noads) is signed with the other
						// key.
						signatures.add(sign(first && i == 1 ? other : game.getPrivate(), data.get(i)));
					}
					Bundle owned = new Bundle();
					owned.putInt("RESPONSE_CODE", 0);
					owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(List.of(skus)));
					owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
					owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
					owned.putString("INAPP_CONTINUATION_TOKEN", first ? "page2" : null);
					return owned;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		init("play", GOOGLE, Base64.getEncoder().encodeToString(game.getPublic().getEncoded()));
		BillingManager.requestRestorePurchases("play");
		BillingManager.requestInAppPurchaseSupported("play");
		// gems comes from page 1 and noads from page 2; page 1's noads is dropped because its
		// signature does not verify. Only "gems0" is consumed, because noads is a managed item.
		assertEquals(List.of("Billing.restored(play#gems#1)", "Billing.restored(play#noads#1)", "Billing.supported(play#true)"), await(3));
		assertEquals(List.of("gems0"), consumed);
	}
}
