/*
 * Click listener that forwards a tap to the internal web activity's onOpenInBrowserClicked. The
 * activity decides which URL opens.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * The browser button: opens the page's URL in the browser.
 */
final class InternalOpenInBrowserClickListener implements View.OnClickListener {

    private final InternalWebViewActivity activity;

    InternalOpenInBrowserClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onOpenInBrowserClicked();
    }
}
