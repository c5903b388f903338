/*
 * Map from product id to Purchase that starts empty and offers no way to be filled, so getPurchase
 * returns null for every id.
 */
package com.velbevik.inapp.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, keyed by product id.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<>();

	/** Returns the purchase of the given product, or null when it is not owned. */
	public Purchase getPurchase(String productId) {
		return purchases.get(productId);
	}
}
