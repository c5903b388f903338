/*
 * Click listener that forwards a tap to the internal web activity's onOpenInWebViewClicked. That
 * method decides where the page opens.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * The "open in web view" button: opens the page's URL outside the app.
 */
final class InternalOpenInWebViewClickListener implements View.OnClickListener {

    private final InternalWebViewActivity activity;

    InternalOpenInWebViewClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onOpenInWebViewClicked();
    }
}
