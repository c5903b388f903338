/*
 * Inserts the POI of the AddToTripTask it was built from into the main trip, using that task's day
 * number and period type. On success it shows a toast on the UI thread and calls the fragment's
 * onResult2. It also calls onItineraryChanged on the parent fragment when the parent implements
 * OnItineraryChangedListener. All state is reached through the AddToTripTask reference. A false
 * result, whether from a failed insert or a caught exception, leaves the UI unchanged.
 */
package com.velbevik.view.fragment.poi;

import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.StringChecker;

/**
 * Async task that inserts a POI into the trip itinerary at the
 * specified day and time period.
 */
final class ItineraryInsertTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected final Boolean doInBackground(Void[] params) {
        return isInserted();
    }

    @Override
    protected final void onPostExecute(Boolean answer) {
        if (!task.fragment.isActivityUnavailable() && answer) {
            GuideUtils.showShortToastById(task.fragment.getActivity(), R.string.Added_to_your_itinerary);

            // The fragment is notified with code 4223, an empty string and no data, before the
            // parent listener is told about the change.
            task.fragment.onResult2(4223, "", null);
            if (task.fragment.getParentFragment() instanceof OnItineraryChangedListener) {
                ((OnItineraryChangedListener) task.fragment.getParentFragment()).onItineraryChanged();
            }
        }
    }
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    private Boolean isInserted() {
        // Starts false so that an exception thrown before any assignment still returns failure.
        boolean answer = false;
        try {
            final MtripDao database = task.fragment.getDatabase();
            final Trip mainTrip = Trip.getMainTrip(database);
            final int poiId = task.fragment.poi.poiId;
            // The POI id is compared with the accommodation POI of the main trip's current day; when
            // they are equal, or the period is an accommodation type, the POI goes through period
            // processing instead of being appended.
            if (poiId != Trip.findCurrentVisitPoiId(database) &&
                    !PeriodTypeQueries.isAccommodationPeriodType(database, task.periodType)) {
                // Appends a visit at the end of the given day and period of the main trip. The
                // activity is passed as a StringChecker only when it implements that interface;
                // otherwise null is passed.
                if (Visit.addVisitAtEnd(
                        poiId,
                        task.dayNumber,
                        task.periodType,
                        mainTrip.dbId,
                        (task.fragment.getActivity() instanceof StringChecker)
                                ? (StringChecker) task.fragment.getActivity()
                                : null,
                        database)) {
                    // Flagging the POI as used means a later AddToTripTask runs its database
                    // duplicate check instead of skipping it. The trip cache is cleared after the
                    // new visit.
                    task.fragment.poi.usedInTrip = true;
                    Trip.clearCache();
                    answer = true;
                } else {
                    AppUtils.reportInsertFailure();
                }
            } else {
                // On this path the result of period processing alone decides both success and the
                // used flag.
                answer = Poi.processPeriodsWithView(poiId, null, database);
                if (answer) {
                    task.fragment.poi.usedInTrip = true;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return answer;
    }

    final AddToTripTask task;
    ItineraryInsertTask(AddToTripTask newTask) {
        task = newTask;
    }
}
