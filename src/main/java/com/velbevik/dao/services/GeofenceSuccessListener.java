/*
 * Runs once the old geofences are removed and rebuilds the set around
 * GeofenceManager.currentLocation. onSuccess clears the busy flag, then, if geofencing is on and a
 * location is set, starts an AsyncTask. Its background step queries nearby places into the
 * manager's geofences list, and its main-thread step registers that list with the geofencing
 * client. In every branch it then marks geofences as registered and stores the location it was
 * built with as the manager's lastLocation. It works directly on the manager's fields, so the two
 * classes share that state.
 */
package com.velbevik.dao.services;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;

final class GeofenceSuccessListener implements OnSuccessListener
{
    public GeofenceSuccessListener(GeofenceManager geofenceManager, AppSettings prefs, Location newLocation) {
        this.geofenceManager = geofenceManager;
        this.prefs = prefs;
        this.location = newLocation;
    }

    @Override
    public final void onSuccess(Object obj) {

        // Cleared before anything else, because queryGeofenceState tests this flag and would reset
        // the notified rows and return FALSE while it is still set.
        prefs.setBoolean("IS_GEOFENCE_AS_ISSUE", false);

        geofenceManager.getClass().getName();
        new EmptyHolder();

        try
        {
            // An earlier build still running is cancelled so it does not fill the shared geofences
            // list alongside the new one.
            if (geofenceManager.geofenceTask != null) {
                geofenceManager.geofenceTask.cancel(true);
            }

            final AppSettings settings = AppSettings.getInstance(geofenceManager.appContext);
            final boolean isGeofenceActived = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
            // Geofencing was turned off after the update: the list is emptied and nothing is
            // added, yet the registration flag and lastLocation below are still set.
            if (!isGeofenceActived)
            {
                // Reset
                if (geofenceManager.geofences != null) {
                    geofenceManager.geofences.clear();
                }
            }
            else
            {
                // handleLocationUpdate sets currentLocation before removing, so this reset covers
                // only a manager whose location was never set.
                if (geofenceManager.currentLocation == null)
                {
                    // Reset
                    if (geofenceManager.geofences != null) {
                        geofenceManager.geofences.clear();
                    }
                }
                else
                {
                    if (geofenceManager.geofenceTask != null)
                    {
                        geofenceManager.geofenceTask.cancel(true);
                    }

                    // doInBackground builds the list and onPostExecute registers it on the main
                    // thread; the task is kept in geofenceTask so it can be cancelled later.
                    geofenceManager.geofenceTask = new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected final Boolean doInBackground(Void[] params)
                        {
                            return queryGeofenceState();
                        }

                        @android.annotation.SuppressLint(value={"MissingPermission"})
                        @Override
                        protected final void onPostExecute(Boolean isGeofence)
                        {
                            super.onPostExecute(isGeofence);
                            try
                            {
                                // TRUE only when the list holds at least one geofence.
                                // GeofencingRequest.Builder.build() rejects an empty list.
                                if (isGeofence)
                                {
                                    // When AppUtils.isDatabaseReady returns false, registration is
                                    // skipped and the built list stays unused.
                                    if (AppUtils.isDatabaseReady(geofenceManager.appContext))
                                    {
                                        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                                        // Initial trigger 1 is INITIAL_TRIGGER_ENTER: a device
                                        // already inside a region gets an enter event at once, not
                                        // only when it crosses the border.
                                        builder.setInitialTrigger(1);
                                        builder.addGeofences(geofenceManager.geofences);
                                        // Uses the same pending intent that GeofenceManager
                                        // removes with, so the next removal finds these geofences.
                                        geofenceManager.geofencingClient.addGeofences(builder.build(), geofenceManager.getGeofencePendingIntent())
                                                .addOnCompleteListener(this::onGeofencesAdded);
                                    }
                                }
                            }
                            catch (Exception e){
                                AppUtils.logException(e, false);
                            }
                        }

                        // Reports a failed geofence registration to the user
                        private void onGeofencesAdded(Task<Void> task) {
                            // On success only a trace is logged. On failure the text from
                            // GeofenceErrors is shown as a long toast, as in
                            // GeofenceFailureListener.
                            if (task.isSuccessful()) {
                                AppUtils.logTrace();
                                return;
                            }
                            String geofenceError = GeofenceErrors.getErrorMessage(geofenceManager.appContext, task.getException());
                            Toast.makeText(geofenceManager.appContext, geofenceError, Toast.LENGTH_LONG).show();
                            "onResult ".concat(String.valueOf(geofenceError));
                            AppUtils.logTrace();
                        }

                        // Every early exit returns FALSE. Otherwise the result is TRUE exactly
                        // when the shared list ended non-empty.
                        private Boolean queryGeofenceState() {

                            getClass().getName();
                            new EmptyHolder();

                            // Runs in the background: builds the geofences from the POIs
                            // around the current location
                            Cursor cSet = null;
                            try
                            {
                                MtripDao dao = MtripDao.getInstance(geofenceManager.appContext);
                                AppSettings settings = AppSettings.getInstance(geofenceManager.appContext);
                                final boolean isGeofenceActived = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
                                // Checked again here because settings can change between onSuccess
                                // and this background step. If geofencing is off or marked busy,
                                // every ZPOI row marked notified is set back to 0.
                                if ((isGeofenceActived
                                                    && !settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false)
                                    )==false
                                    )
                                {
                                    // Geofencing is off or busy: reset the notified flags
                                    dao.execSql("update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1");
                                    return Boolean.FALSE;
                                }
                                // Without city areas, geofencing is turned off
                                if (CityAreaModel.hasCityAreas(dao)==false)
                                {
                                    // Turning IS_GEOFENCE_ACTIVED off here also stops later
                                    // handleLocationUpdate calls at their first check.
                                    settings.setBoolean("IS_GEOFENCE_ACTIVED", false);
                                    return Boolean.FALSE;
                                }
                                if (geofenceManager.currentLocation==null)
                                    return Boolean.FALSE;

                                // Same nearby-place query as enterPlacesAround, but here every
                                // valid row becomes a geofence and the regions decide entry, not a
                                // distance test.
                                cSet = Poi.queryNearbyPois(
                                        new org.mapsforge.a.a.a_2(geofenceManager.currentLocation),
                                        dao);

                                // Emptied just before filling, so the list holds only this query's
                                // rows.
                                geofenceManager.geofences.clear();
                                // Same radius rule as handleLocationUpdate: the stored value,
                                // defaulting to the guide's nearbyRadius, and at least 10 m.
                                final float geofenceRadius = Math.max(
                                        10F,
                                        settings.getFloat("GEOFENCE_RADIUS_KEY", (float) GuideCache.get(geofenceManager.appContext).nearbyRadius)
                                );
                                // Besides the end of the cursor, the loop also stops if
                                // currentLocation or the list becomes null while it runs.
                                while ((cSet != null) && cSet.moveToNext()
                                        && (geofenceManager.currentLocation != null)
                                        && (geofenceManager.geofences != null)
                                        )
                                {
                                    double ZA_ZLATITUDE = cSet.getDouble(cSet.getColumnIndex("ZA_ZLATITUDE"));
                                    double ZA_ZLONGITUDE = cSet.getDouble(cSet.getColumnIndex("ZA_ZLONGITUDE"));
                                    // Rows with invalid coordinates are skipped. Each valid row
                                    // gives one geofence: id _id, the radius above, a 21,600,000
                                    // ms (six-hour) expiry and transition type 1, enter.
                                    if (MapUtils.isValidCoordinate(ZA_ZLATITUDE, ZA_ZLONGITUDE))
                                    {
                                        geofenceManager.geofences.add(
                                                new Geofence
                                                        .Builder()
                                                .setRequestId(
                                                        ""
                                                                + cSet.getInt(
                                                                cSet.getColumnIndex("_id")
                                                        )
                                                )
                                                .setCircularRegion(
                                                        ZA_ZLATITUDE,
                                                        ZA_ZLONGITUDE,
                                                        geofenceRadius
                                                )
                                                .setExpirationDuration(21600L * 1000L)
                                                .setTransitionTypes(1)
                                                .build()
                                        );
                                    }
                                }

                                // Checked again after the loop. If geofencing was turned off or
                                // marked busy during the query, the list is dropped so nothing
                                // gets registered.
                                if ((settings.getBoolean("IS_GEOFENCE_ACTIVED", false)
                                                    && !settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false)
                                    )==false
                                    ) {
                                    geofenceManager.geofences.clear();
                                }
                            }
                            catch (Exception e){
                                // Errors are logged; geofences added before the error stay in the
                                // list and are still registered.
                                AppUtils.logException(e, false);
                            }
                            finally {
                                AppUtils.closeCursor(cSet);
                            }

                            return !geofenceManager.geofences.isEmpty();
                        }
                    };


                    geofenceManager.geofenceTask.execute();
                }
            }
        }
        catch (Exception e) {
            AppUtils.logException(e, false);
        }

        // Set in every path, even when geofencing was off or the list ended empty. lastLocation
        // takes the location handleLocationUpdate passed in, so rescheduling is then skipped until
        // the device moves half the radius.
        prefs.setBoolean("IS_GEOFENCE_REGISTRED", true);
        geofenceManager.lastLocation = location;
    }


    private final GeofenceManager geofenceManager;
    private final AppSettings prefs;
    private final Location location;
}
