/*
 * Button click handler that ignores the clicked view and passes its held activity to the static
 * TripGeniusActivity.showAccommodationDialog.
 */
package com.velbevik.view.trip;

import android.view.View;

final class TripGeniusClickListener implements View.OnClickListener {
    private final TripGeniusActivity activity;

    public TripGeniusClickListener(final TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TripGeniusActivity.showAccommodationDialog(activity);
    }
}
