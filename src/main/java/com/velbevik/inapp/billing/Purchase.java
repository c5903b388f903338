/*
 * Immutable record of a product id and a purchase state; the constructor accepts any int, and only
 * 0 matches STATE_PURCHASED.
 */
package com.velbevik.inapp.billing;

/**
 * One owned in-app product as reported by the billing service.
 */
public class Purchase {

	/** Purchase state of a completed purchase. */
	public static final int STATE_PURCHASED = 0;

	private final String productId;
	private final int purchaseState;

	public Purchase(String productId, int purchaseState) {
		this.productId = productId;
		this.purchaseState = purchaseState;
	}

	public String getProductId() {
		return productId;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
