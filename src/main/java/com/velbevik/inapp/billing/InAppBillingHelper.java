/*
 * Each purchase flow reports response 3 with a null Purchase through its listener, before the call
 * returns. Every inventory query returns an empty Inventory, and since no activity is started,
 * handleActivityResult always answers false. Once dispose has set the flag, launchPurchaseFlow and
 * queryInventory both throw IllegalStateException through checkNotDisposed.
 */
package com.velbevik.inapp.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * In-app billing helper (v3 style): purchase flow, inventory query and teardown.
 * The Play billing service can't be reached from this build, so the connection is a stand-in
 * that answers unpaid: the inventory holds no purchase and every purchase flow ends as not
 * purchased (billing unavailable).
 */
public class InAppBillingHelper {

	/** Called when a purchase flow finishes, successfully or not. */
	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/** Listener for consumption of owned products. */
	public interface ConsumeListener {
	}

	/**
	 * Set only by dispose and never cleared, so disposal is final.
	 */
	private boolean disposed;

	public boolean isDisposed() {
		return disposed;
	}

	public void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("InAppBillingHelper was disposed of, so it cannot be used.");
		}
	}

	/** Starts buying the given product; the billing service is unavailable, so it ends unpurchased. */
	public void launchPurchaseFlow(Activity activity, String productId, PurchaseFinishedListener listener) {
		checkNotDisposed();
		// With a null listener the call does nothing beyond the disposed check.
		if (listener != null) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
		}
	}

	/** Returns the products owned by the user: none. */
	public Inventory queryInventory() {
		checkNotDisposed();
		// A new, empty Inventory on each call.
		return new Inventory();
	}

	/** Handles the result of a purchase activity; none is ever started, so nothing is handled. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
