/*
 * Click handler that passes its dialog and date fragment to the static
 * ItineraryDateDialog.createItinerary, which does the work.
 */
package com.velbevik.view.fragment.dialog2;

import android.view.View;

import com.velbevik.view.component.calendar.TowDateFragment;

/**
 * The "create your itinerary" button: saves the picked dates on the main trip.
 */
final class CreateItineraryClickListener implements View.OnClickListener {

    private final ItineraryDateDialog dialog;
    private final TowDateFragment dateFragment;

    CreateItineraryClickListener(ItineraryDateDialog dialog, TowDateFragment dateFragment) {
        this.dialog = dialog;
        this.dateFragment = dateFragment;
    }

    @Override
    public final void onClick(View v) {
        // Both references are fixed at construction, so every click acts on the same dialog and
        // date fragment.
        ItineraryDateDialog.createItinerary(dialog, dateFragment);
    }
}
