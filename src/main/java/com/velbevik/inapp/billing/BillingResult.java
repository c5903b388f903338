/*
 * Immutable pair of a response code and a message. isSuccess holds only for code 0 and isFailure
 * is its negation, so any other code counts as a failure, such as the 3 that InAppBillingHelper
 * reports.
 */
package com.velbevik.inapp.billing;

/**
 * Outcome of an in-app billing operation: a response code (0 = OK, positive codes from the
 * billing service, negative codes from the helper itself) and a message.
 */
public class BillingResult {

	/** The billing service answered OK. */
	public static final int RESPONSE_OK = 0;
	/** The billing service can't be reached on this device. */
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Example: code 3 with message "x" prints "BillingResult: x (response: 3)".
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
