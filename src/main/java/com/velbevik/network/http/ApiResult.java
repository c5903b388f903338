/*
 * Pairs a response body with its HTTP status, where -1 means unset and counts as neither success
 * nor 505.
 */
package com.velbevik.network.http;

public final class ApiResult<T> {
    public T body;
    public int statusCode = -1;

    public final boolean isSuccess() { return statusCode >= 200 && statusCode < 300; }

    public final boolean isVersionRejected() { return statusCode == 505; }
}
