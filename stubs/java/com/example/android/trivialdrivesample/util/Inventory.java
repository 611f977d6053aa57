/*
 * Part of the billing stand-in (see IabHelper): the answer to an inventory query, the purchases
 * owned and the details of the products asked for.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addSkuDetails(SkuDetails d) {
		details.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	/** The product ids of the purchases owned. */
	public Set<String> getPurchaseKeys() {
		return purchases.keySet();
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
