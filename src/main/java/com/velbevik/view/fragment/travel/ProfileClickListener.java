package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards a profile button click to its owning task.
 */
final class ProfileClickListener implements View.OnClickListener {
    private final FlightDetailFragment.AirportServicesTask owner;

    public ProfileClickListener(FlightDetailFragment.AirportServicesTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        FlightDetailFragment.AirportServicesTask.access$5300(owner);
    }
}
