package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards a share button click to its owning task.
 */
final class ShareClickListener implements View.OnClickListener {
    private final FlightDetailFragment.AirportServicesTask owner;

    public ShareClickListener(FlightDetailFragment.AirportServicesTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        FlightDetailFragment.AirportServicesTask.access$5400(owner);
    }
}
