/*
 * Click listener for the itinerary list's refresh button. The click is handed to the static
 * LoadTripActivity.refreshTrips, which handles the spinner and the reload.
 */
package com.velbevik.view.trip;

import android.view.View;

/**
 * Refresh button of the user's itinerary list: shows the spinner and reloads the list.
 */
final class RefreshClickListener implements View.OnClickListener {
    private final LoadTripActivity activity;

    RefreshClickListener(final LoadTripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        LoadTripActivity.refreshTrips(activity);
    }
}
