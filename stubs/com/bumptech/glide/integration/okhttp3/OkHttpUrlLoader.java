/*
 * Stand-in for Glide's okhttp3 integration: OkHttpUrlLoader.Factory opens a GlideUrl (load.c.g)
 * with OkHttp (the served okhttp 3.12.13) and returns the response body's stream; a response that
 * is not 2xx is an IOException. GlideModuleImpl registers the factory for GlideUrl models. Its client
 * sends backend hosts to the replacement server like the app's own client (net.BackendRedirect).
 */
package com.bumptech.glide.integration.okhttp3;

import com.bumptech.glide.load.c.ModelLoaderFactory;
import com.bumptech.glide.load.c.g;
import com.velbevik.net.BackendRedirect;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpUrlLoader {

    private final OkHttpClient client;

    OkHttpUrlLoader(OkHttpClient client) {
        this.client = client;
    }

    InputStream open(g url) throws IOException {
        Request request = new Request.Builder().url(url.toStringUrl()).build();
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        return body.byteStream();
    }

    public static class Factory implements ModelLoaderFactory<g, InputStream> {

        private static OkHttpClient sharedClient;

        private final OkHttpClient client;

        public Factory() {
            client = sharedClient();
        }

        private static synchronized OkHttpClient sharedClient() {
            if (sharedClient == null) {
                sharedClient = new OkHttpClient.Builder().addInterceptor(new BackendRedirect()).build();
            }
            return sharedClient;
        }

        @Override
        public InputStream open(g model) throws IOException {
            return new OkHttpUrlLoader(client).open(model);
        }
    }
}
