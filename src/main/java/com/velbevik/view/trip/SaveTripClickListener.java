/*
 * Checks the arrival and departure dates from the activity's date fragment, then saves the main
 * trip with the typed name and the new dates, and reloads it. Validation runs in two stages;
 * either stage can clear readyToSave and show a message, and the database is touched only when
 * both pass. After saving, the current visit's periods are processed again and visits past the new
 * trip length are deleted. AppNavigator.loadTripFromDao then shows the trip.
 */
package com.velbevik.view.trip;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.CommonUtils;

import java.util.Calendar;
import java.util.Date;

final class SaveTripClickListener implements View.OnClickListener {
    private final TripSettingActivity activity;
    private final boolean reloadFlag;

    public SaveTripClickListener(final TripSettingActivity activity) {
        this.activity = activity;
        this.reloadFlag = false;
    }

    @Override
    public final void onClick(final View view) {
        boolean readyToSave = true;
        long arrivalDate = activity.dateFragment.getArrivalMillis();
        long departureDate = activity.dateFragment.getDepartureMillis();
        long arrivalDay = activity.dateFragment.getArrivalMillis();
        long departureDay = activity.dateFragment.getDepartureMillis();

        // The span limit is checked first. A returned day count of 31 shows the 30-day maximum
        // message and stops, so the date order check below is not reached.
        if (CommonUtils.absDaysBetween(arrivalDay, departureDay) > 30) {
            AppNavigator.showInfoDialogOnly(
                    activity,
                    activity.getString(
                            R.string.Maximum_duration_of_the_itinerary_is_decimalValue__days____Please_review_your_trip_dates,
                            30));
            readyToSave = false;
        } else if (!new Date(departureDay).before(new Date(arrivalDay))) {
            readyToSave = true;
        } else {
            activity.showErrorMessage(R.string.Your_departure_date_must_be_after_your_arrival_date);
            readyToSave = false;
        }

        if (readyToSave) {
            // Second stage: a returned day count below 0.5, such as 0 for two identical instants,
            // blocks the save with the same-day message.
            double diff = CommonUtils.absDaysBetween(arrivalDate, departureDate);
            if (diff < 0.5) {
                AppNavigator.showInfoDialogOnly(
                        activity,
                        activity.getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods));
                readyToSave = false;
            }
        }

        if (readyToSave) {
            final MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
            final Trip trip = Trip.getMainTrip(dao);

            if (!reloadFlag) {
                final String changedName = activity.tripNameEditText.getText().toString();

                // current name and new name
                if (!changedName.equalsIgnoreCase(trip.name)) {
                    // A new name that differs only in letter case is ignored, and touchMainTrip
                    // runs only when renameTrip reports success.
                    trip.name = changedName;
                    if (Trip.renameTrip(dao, changedName, trip.dbId, trip.shareId)) {
                        Trip.touchMainTrip(dao);
                    }
                }
            }

            arrivalDate = activity.dateFragment.getArrivalMillis();
            departureDate = activity.dateFragment.getDepartureMillis();

            Calendar cal = Calendar.getInstance();
            // Each date is cut to the start of its day and passed through gmtToLocal before it is
            // stored. The one Calendar is reused, with setTime called again for each date.
            cal.setTime(CommonUtils.startOfDayDate(arrivalDate));
            trip.setStartDate(CommonUtils.gmtToLocal(cal.getTimeInMillis()));
            cal.setTime(CommonUtils.startOfDayDate(departureDate));
            trip.active = true;
            trip.main = true;
            trip.setEndDate(CommonUtils.gmtToLocal(cal.getTimeInMillis()));
            trip.updatedAt = System.currentTimeMillis();

            Trip.saveAsMain(trip, true, MtripDao.getInstance(activity.getApplicationContext()));

            // Only a positive poi id leads to period processing; a result of zero or below skips
            // this step.
            final int activePoiId = Trip.findCurrentVisitPoiId(dao);
            if (activePoiId > 0) {
                Poi.processPeriodsWithView(activePoiId, null, dao);
            }
            // Example: a day count of 3 between the saved start and end deletes visits after day
            // 4.
            double daysCount = CommonUtils.absDaysBetween(trip.getStartDate(), trip.getEndDate());

            // delete extra pois
            Visit.deleteVisitsAfterDay(daysCount + 1, trip.dbId, dao);
            AppNavigator.loadTripFromDao(activity, dao);
        }
    }
}
