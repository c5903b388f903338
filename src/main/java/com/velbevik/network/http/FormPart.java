/*
 * Adds one prebuilt multipart part to a form body builder, for example when passed to
 * postMultipart as its configurer.
 */
package com.velbevik.network.http;

import okhttp3.MultipartBody;

public final class FormPart implements MultipartConfigurer {

	final String label = null;
	final MultipartBody.Part part;

	public FormPart(MultipartBody.Part part) {
		this.part = part;
	}

	@Override
	public final void apply(MultipartBody.Builder builder) {
		builder.addPart(part);
	}

}
