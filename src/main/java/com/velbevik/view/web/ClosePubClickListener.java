/*
 * Click listener that forwards a tap on the banner's close button to the activity's
 * onClosePubClicked.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * Close button of the optional house-ad banner of a web page.
 */
final class ClosePubClickListener implements View.OnClickListener {

    private final BaseWebViewActivity activity;

    ClosePubClickListener(BaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onClosePubClicked();
    }
}
