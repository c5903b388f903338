/*
 * Adds one name/value header to a request builder; addHeader appends, so a repeated name is kept
 * alongside earlier values.
 */
package com.velbevik.network.http;

import okhttp3.Request;

public final class HeaderSetter implements RequestConfigurer {
	final String name;
	final String value;

	public HeaderSetter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public final void apply(Request.Builder builder) {
		builder.addHeader(name, value);
	}
}
