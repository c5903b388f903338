/*
 * Click handler for the trip settings screen: each click opens ResetTripDialogFragment through the
 * activity's support fragment manager, passing the application context so the dialog can load its
 * strings.
 */
package com.velbevik.view.trip;

import android.view.View;

import com.velbevik.view.trip.dialog.ResetTripDialogFragment;

final class ResetTripClickListener implements View.OnClickListener {
    private final TripSettingActivity activity;

    public ResetTripClickListener(final TripSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        ResetTripDialogFragment.open(activity.getSupportFragmentManager(), activity.getApplicationContext());
    }
}
