/*
 * Composite MultipartConfigurer: addPart wraps each part in a FormPart, and apply runs every
 * wrapped configurer on the builder in insertion order.
 */
package com.velbevik.network.http;

import java.util.ArrayList;

import okhttp3.MultipartBody;

public final class MultipartConfigurers implements MultipartConfigurer {
    public ArrayList<MultipartConfigurer> parts = new ArrayList<>();

    public final void addPart(MultipartBody.Part part) {
        this.parts.add(new FormPart(part));
    }

    @Override
    public final void apply(MultipartBody.Builder builder) {
        for (MultipartConfigurer configurer : this.parts) {
            configurer.apply(builder);
        }
    }
}
