/*
 * One shared, stateless CancelCheck whose answer never changes. The private constructor makes
 * INSTANCE the only instance, and since it keeps no state it can serve any number of downloads at
 * once.
 */
package com.velbevik.api;

import com.velbevik.CancelCheck;

/**
 * The check NetworkUtils gives HttpFetcher.fetch for plain downloads: always "running" under the
 * project's convention (isCancelled() is true while work goes on), so fetch takes the shared OkHttp
 * client with the timeouts the caller passes.
 */
final class DownloadDefaults implements CancelCheck {

    static final DownloadDefaults INSTANCE = new DownloadDefaults();

    private DownloadDefaults() {
    }

    @Override
    public boolean isCancelled() {
        return true;
    }
}
