/*
 * Click listener that forwards a tap to the internal web activity's showCopyTravelInfo. The
 * activity provides the travel details.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * The copy-travel-info button: shows the travel details to copy into the page.
 */
final class InternalCopyTravelInfoClickListener implements View.OnClickListener {

    private final InternalWebViewActivity activity;

    InternalCopyTravelInfoClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.showCopyTravelInfo();
    }
}
