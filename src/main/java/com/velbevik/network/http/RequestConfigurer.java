/*
 * A callback that modifies an OkHttp request builder before the request is built.
 */
package com.velbevik.network.http;

import okhttp3.Request;

public interface RequestConfigurer {
    void apply(Request.Builder builder);
}
