/*
 * A callback that adds content to an OkHttp multipart body builder.
 */
package com.velbevik.network.http;

import okhttp3.MultipartBody;

public interface MultipartConfigurer {
    void apply(MultipartBody.Builder builder);
}
