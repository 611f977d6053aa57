/*
 * Stand-in for the in-app billing helper, the app's client of the billing service (not served
 * here, and no store to pay). It answers at once, on the caller's thread:
 * - setup succeeds;
 * - every product id asked for is on sale, titled and described with its id, with no price;
 * - a purchase answers unpaid (-1005): nothing is bought. Nothing here makes it paid: only a test
 *   can, by setting storeKey, the store's signing key; a purchase then completes, signed with that
 *   key, its developer payload the request id, and stays owned until it is consumed;
 * - the licence check stays in force: a purchase counts only if its signature verifies with the
 *   app's licence key (a base64 X.509 RSA public key); one that does not fails with -1003 and is
 *   left out of the inventory.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(int requestId, IabResult result, Purchase purchase, String productId);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final int NOT_PAID = -1005;
	private static final int VERIFICATION_FAILED = -1003;

	/** The store's signing key; null, as nothing but a test changes it: the store answers unpaid. */
	private static PrivateKey storeKey;
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static int orders;

	private final String licenceKey;

	public IabHelper(Context context, String base64PublicKey) {
		licenceKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		List<Purchase> purchases;
		synchronized (IabHelper.class) {
			purchases = new ArrayList<Purchase>(owned.values());
		}
		for (Purchase p : purchases) {
			if (verify(p)) inv.addPurchase(p);
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) inv.addSkuDetails(new SkuDetails(sku, sku, "", sku));
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
	}

	public void requestPurchase(Activity activity, String sku, int requestId, OnIabPurchaseFinishedListener listener) {
		Purchase purchase = null;
		try {
			synchronized (IabHelper.class) {
				if (storeKey != null) {
					JSONObject json = new JSONObject().put("orderId", "order." + (++orders)).put("productId", sku)
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
							.put("developerPayload", String.valueOf(requestId));
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(storeKey);
					signer.update(json.toString().getBytes("UTF-8"));
					purchase = new Purchase(json.toString(), Base64.getEncoder().encodeToString(signer.sign()));
					owned.put(sku, purchase);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		IabResult result;
		if (purchase == null) {
			result = new IabResult(NOT_PAID, "Not paid.");
		} else if (!verify(purchase)) {
			result = new IabResult(VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
		} else {
			result = new IabResult(0, "Success");
		}
		listener.onIabPurchaseFinished(requestId, result, purchase, sku);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			owned.remove(purchase.getSku());
		}
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	/** Purchases are answered at once, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}

	private boolean verify(Purchase purchase) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(licenceKey))));
			verifier.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return verifier.verify(Base64.getDecoder().decode(purchase.getSignature()));
		} catch (Exception e) {
			return false;
		}
	}
}
