/*
 * Loads the trip's start and end days, whether favorites exist, and the current accommodation name
 * off the UI thread, then applies them to TripGeniusActivity's views. The background step writes
 * canUseFavorites and onlyFavorites directly on the activity. It returns [start, end] or [start,
 * end, name], or null when there is no main trip or an error occurs. onPostExecute applies nothing
 * if the result is null, the activity is finishing or onDestroy has nulled the views.
 */
package com.velbevik.view.trip;

import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

final class TripGeniusLoadTask extends AsyncTask<Void, Void, Object[]> {

    final TripGeniusActivity activity;

    TripGeniusLoadTask(TripGeniusActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Object[] doInBackground(Void[] params) {
        return loadTripData();
    }

    @Override
    protected final void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        if (result == null || this.activity.isFinishing() || this.activity.onlyUsedFavoriteSwitch == null || this.activity.onlyUseFavHelper == null || this.activity.dateFragment == null || this.activity.accommodationText == null) {
            return;
        }

        try {
            // setChecked can fire the activity's onCheckedChanged, which updates the category
            // section's visibility and the stored preference.
            this.activity.onlyUsedFavoriteSwitch.setChecked(this.activity.onlyFavorites);
            this.activity.onlyUsedFavoriteSwitch.setEnabled(this.activity.canUseFavorites);
            this.activity.onlyUseFavHelper.setEnabled(this.activity.canUseFavorites);
            // Dates are converted to long through their string form.
            this.activity.dateFragment.setDates(Long.valueOf(result[0].toString()).longValue(), Long.valueOf(result[1].toString()).longValue(), true, this.activity.getApplicationContext());

            if (this.activity.hasAccommodation) {
                // A two-element result means no accommodation was found, so the user is prompted
                // to specify one.
                if (result.length != 3 || CommonUtils.isEmpty(result[2].toString())) {
                    this.activity.accommodationText.setText(this.activity.getString(R.string.Specify_your_accommodation));
                } else {
                    this.activity.accommodationText.setText(result[2].toString());
                    // Once an accommodation is known, the button for choosing one is hidden.
                    this.activity.hideAccommodation();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    private Object[] loadTripData() {
        try {
            MtripDao dao = MtripDao.getInstance(this.activity.getApplicationContext());

            this.activity.canUseFavorites = Poi.hasFavorites(dao);
            // The saved only-favorites choice applies only when favorites actually exist.
            this.activity.onlyFavorites = this.activity.prefs.getBoolean("KY_IS_ONLY_FAV") && this.activity.canUseFavorites;

            Trip trip = Trip.getMainTrip(dao);
            if (trip != null) {
                if (this.activity.hasAccommodation) {

                    Poi accommodation = Poi.findCurrentAccommodation(dao);
                    if (accommodation != null) {
                        return new Object[] {
                                    trip.getStartDay(),
                                    trip.getEndDay(),
                                    accommodation.name
                                };
                    }
                }
                return new Object[] {
                            trip.getStartDay(),
                            trip.getEndDay()
                        };
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }
}
