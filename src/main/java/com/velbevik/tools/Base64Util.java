/*
 * Turns byte arrays into single-line standard Base64 text through Android's Base64 with NO_WRAP,
 * and passes null through as null.
 */
package com.velbevik.tools;

import android.util.Base64;

/** Base64 text of binary data, as sent in request headers and form fields (no line breaks). */
public final class Base64Util {

	private Base64Util() {
	}

	/** The bytes as one line of standard Base64; null for null. */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
