/*
 * Click handler that hands its AirportServicesTask to a static one-argument handler on
 * AirportServicesTask on each click; the view is ignored.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class ShareClickListener implements View.OnClickListener {
    private final AirportServicesTask owner;

    public ShareClickListener(AirportServicesTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        AirportServicesTask.onLyftClick(owner);
    }
}
