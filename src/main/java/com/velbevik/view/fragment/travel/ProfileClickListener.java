/*
 * Click handler that passes its AirportServicesTask to the static
 * AirportServicesTask.onMapRouteClick on every click, ignoring the view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class ProfileClickListener implements View.OnClickListener {
    private final AirportServicesTask owner;

    public ProfileClickListener(AirportServicesTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        AirportServicesTask.onMapRouteClick(owner);
    }
}
