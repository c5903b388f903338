/*
 * OkHttp interceptor and static helpers that move requests for a fixed set of backend hosts onto
 * one configured server, keeping the original host as the first path segment. serverAddress reads
 * and normalises the setting on every call, and isBackendHost decides which URLs are affected.
 * redirect builds the new URL; intercept applies it to OkHttp requests, while rewrite applies it
 * to plain string URLs. Because the setting is read per request, a changed property takes effect
 * on the next call.
 */
package com.velbevik.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one setting that points the app's backends at the replacement server. Every backend host
 * (the *.example placeholders, api.openweathermap.org, fcm.googleapis.com, graph.facebook.com) is
 * rewritten to {@code <setting>/<original host>/<path>?<query>}, for example
 * https://guideservice.example/get_voyage becomes http://127.0.0.1:8090/guideservice.example/get_voyage.
 * The setting is the system property "guide.server" (or the environment variable GUIDE_SERVER),
 * e.g. -Dguide.server=http://127.0.0.1:8090. With no setting a backend request fails as an
 * unknown host, which the callers treat as being offline; other hosts are left alone.
 */
public final class BackendRedirect implements Interceptor {

    public static final String PROPERTY = "guide.server";

    /** The server address without a trailing slash, or null when none is set. */
    public static String serverAddress() {
        String address = System.getProperty(PROPERTY);
        // A blank property counts as unset, so the environment variable is tried next.
        if (address == null || address.trim().isEmpty()) {
            address = System.getenv("GUIDE_SERVER");
        }
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        address = address.trim();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    public static boolean isBackendHost(String host) {
        if (host == null) {
            return false;
        }
        // Locale.US keeps lower-casing independent of the device locale, which avoids cases such
        // as the Turkish dotless i.
        String h = host.toLowerCase(Locale.US);
        // The bare name "example" and any subdomain of it match. The three public hosts match only
        // exactly, so their subdomains are left alone.
        return h.equals("example") || h.endsWith(".example")
                || h.equals("api.openweathermap.org")
                || h.equals("fcm.googleapis.com")
                || h.equals("graph.facebook.com");
    }

    /**
     * The address a backend URL is sent to; other URLs come back unchanged. Used by the
     * HttpURLConnection path of HttpFetcher, which does not go through the OkHttp client.
     */
    public static String rewrite(String url) throws IOException {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        // A null or unparseable url is returned as is, just like a URL for a host outside the
        // backend set.
        if (parsed == null || !isBackendHost(parsed.host())) {
            return url;
        }
        return redirect(parsed).toString();
    }

    private static HttpUrl redirect(HttpUrl url) throws IOException {
        String address = serverAddress();
        if (address == null) {
            throw new UnknownHostException(url.host() + " (offline: no " + PROPERTY + " setting)");
        }
        // encodedPath starts with "/", so the result is address/host/path. The path stays encoded,
        // so its escapes are neither decoded nor re-encoded.
        HttpUrl base = HttpUrl.parse(address + "/" + url.host() + url.encodedPath());
        if (base == null) {
            throw new UnknownHostException("bad " + PROPERTY + " setting: " + address);
        }
        // The query is copied in encoded form. A URL without a query passes null, which leaves the
        // new URL with no query.
        return base.newBuilder().encodedQuery(url.encodedQuery()).build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!isBackendHost(request.url().host())) {
            return chain.proceed(request);
        }
        // Only the URL changes; newBuilder carries over the method, headers and body of the
        // original request.
        return chain.proceed(request.newBuilder().url(redirect(request.url())).build());
    }
}
