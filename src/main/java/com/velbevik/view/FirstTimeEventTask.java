/*
 * Works out, off the main thread, where the user stands relative to the main trip and reports it
 * as the Guide-first-time event, together with the selected guide's name. The cached fresh
 * location is tested against the current bounding box, and the trip dates are read. The two then
 * decide which of four status strings goes to activity.sendEvent. Any exception, including one
 * from loading the trip, is reported, and the event is then not sent.
 */
package com.velbevik.view;

import android.location.Location;
import android.os.AsyncTask;

import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Sends the first-time guide event with a status derived from trip dates and current location.
 */
final class FirstTimeEventTask extends AsyncTask<Void, Void, Void> {
    final GuideContainerSplashScreenActivity activity;

    FirstTimeEventTask(GuideContainerSplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    protected final Void doInBackground(Void... params) {
        return logFirstTimeEvent();
    }

    private Void logFirstTimeEvent() {
        try {
            Location current = LocationCache.getInstance().getFreshLocation();
            boolean atDestination = false;
            if (current != null) {
                BoundingBox box = BoundingBox.current(MtripDao.getInstance(this.activity.getApplicationContext()));
                // atDestination stays false when there is no location fix or no bounding box.
                if (!(box == null || !box.containsLocation(current))) {
                    atDestination = true;
                }
            }
            Trip trip = Trip.loadMainTrip(MtripDao.getInstance(this.activity.getApplicationContext()), false, false, true);
            boolean hasDates = trip.hasDates();
            String status;
            // With neither a location fix nor trip dates the status is Undefined.
            if (current == null && !hasDates) {
                status = "Undefined";
            } else {
                Date currentDate = Calendar.getInstance().getTime();
                // With dates and today outside the trip, the dates decide between Before_Trip and
                // After_Trip. Otherwise the location decides between At_Destination and
                // Before_Trip.
                status = hasDates && !(currentDate.after(new Date(trip.getStartDay())) && currentDate.before(new Date(trip.getEndDay()))) ? currentDate.after(new Date(trip.getStartDay())) ? "After_Trip" : "Before_Trip" : atDestination ? "At_Destination" : "Before_Trip";
            }
            this.activity.sendEvent("Guide-first-time", status, GuideDataAccess.getSelectedGuideName(false, MtripDao.getInstance(this.activity.getApplicationContext())), true, false);
        } catch (Exception e) {
            AppUtils.reportException(e, false);
        }
        return null;
    }
}
