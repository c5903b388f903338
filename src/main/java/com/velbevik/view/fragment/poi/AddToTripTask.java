/*
 * Checks off the UI thread whether the fragment's POI already has a visit on the given day and
 * period of the main trip. On the UI thread it then shows an info dialog when such a visit exists.
 * Otherwise it passes itself to ItineraryInsertTask, which reads the fragment, day number and
 * period type back from this task's fields.
 */
package com.velbevik.view.fragment.poi;

import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;

/**
 * Async task that checks if a POI is already in the selected trip
 * and otherwise starts adding it.
 */
final class AddToTripTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected final Boolean doInBackground(final Void[] params) {
        return isAlreadyInTrip();
    }

    @Override
    protected final void onPostExecute(final Boolean answer) {
        super.onPostExecute(answer);

        if (!fragment.isActivityUnavailable()) {
            if (answer) {
                AppNavigator.showInfoDialogOnly(fragment.getActivity(), fragment.getString(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period));
            } else {
                final ItineraryInsertTask task = new ItineraryInsertTask(this);
                task.execute();
            }
        }
    }

    private Boolean isAlreadyInTrip() {
        try {
            // The check short-circuits on usedInTrip: a POI not flagged as used skips the database
            // query and counts as not yet in the trip. Any exception also yields false, so a
            // failed lookup leads to an insert attempt rather than to the dialog.
            return fragment.poi.usedInTrip && Visit.hasVisitForPoi(fragment.getDatabase(), fragment.poi.poiId, dayNumber, periodType, Trip.getMainTrip(fragment.getDatabase()).dbId);
        } catch (Exception ignore) {

        }
        return false;
    }

    final BasePoiFragment fragment;
    final int dayNumber;
    final int periodType;
    AddToTripTask(BasePoiFragment theFragment, int dayNo, int periodValue) {
        fragment = theFragment;
        dayNumber = dayNo;
        periodType = periodValue;
    }
}
