/*
 * Composite RequestConfigurer: addHeader queues one HeaderSetter per name and value, and apply
 * runs each queued configurer on the builder in insertion order.
 */
package com.velbevik.network.http;

import java.util.ArrayList;

import okhttp3.Request;

public final class HeaderConfigurers implements RequestConfigurer {
    public ArrayList<RequestConfigurer> headers = new ArrayList<>();

    public final void addHeader(String name, String value) { this.headers.add(new HeaderSetter(name, value)); }

    @Override
    public final void apply(Request.Builder builder) {
        for (RequestConfigurer configurer : this.headers) {
            configurer.apply(builder);
        }
    }
}
