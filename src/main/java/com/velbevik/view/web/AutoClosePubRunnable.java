/*
 * Runnable that calls the activity's onPubTimeout when it runs. The delay comes from whoever posts
 * it.
 */
package com.velbevik.view.web;

/**
 * Runs once the display delay of the optional house-ad banner has elapsed.
 */
final class AutoClosePubRunnable implements Runnable {

    private final BaseWebViewActivity activity;

    AutoClosePubRunnable(BaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.onPubTimeout();
    }
}
