/*
 * Click listener that forwards a tap to the internal web activity's shareUrl. The activity builds
 * the share.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * The share button: shares the page's URL as text.
 */
final class InternalShareClickListener implements View.OnClickListener {

    private final InternalWebViewActivity activity;

    InternalShareClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.shareUrl();
    }
}
