/*
 * Keeps geofences registered around the device's recent location. Without Google Play services,
 * handleLocationUpdate matches nearby places in the background and broadcasts the enter event
 * itself. Otherwise it removes the registered geofences, and GeofenceSuccessListener rebuilds and
 * adds them. That listener reads and writes this manager's package fields directly, filling
 * geofences and setting lastLocation after a removal succeeds. IS_GEOFENCE_AS_ISSUE marks a
 * rescheduling in progress and blocks new ones until the listener clears it. stopGeofencing nulls
 * appContext, so any later code that reads it gets null.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;

public final class GeofenceManager {

    /**
     * Only the application context is kept, so the manager never holds on to the activity or
     * service that created it.
     */
    public GeofenceManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        this.geofencingClient = LocationServices.getGeofencingClient(appContext);
    }

    public final void handleLocationUpdate(Location newLocation) {

        this.getClass().getName();
        new EmptyHolder();

        try {
            final AppSettings settings = AppSettings.getInstance(this.appContext);
            final boolean isGeofenceActived = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (!isGeofenceActived)
                return;

            final boolean isGeofenceAsIssue = settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false);
            // An earlier rescheduling has not finished, because GeofenceSuccessListener.onSuccess
            // has not cleared the flag yet, so this update is dropped.
            if (isGeofenceAsIssue)
                return;

            // Reschedule geofencing only if it assumed to be necessary
            final float geofenceRadius = Math.max(
                    10F,
                    settings.getFloat("GEOFENCE_RADIUS_KEY", (float) GuideCache.get(this.appContext).nearbyRadius)
            );
            // The radius is the stored GEOFENCE_RADIUS_KEY value, with the guide's nearbyRadius as
            // the default, and is never below 10 m. A stored 4 becomes 10, while 50 stays 50.
            if (!AppUtils.isGooglePlayAvailable(this.appContext)) {
                enterPlacesAround(newLocation, geofenceRadius);
                return;
            }
            //  if the geofencing is already registred
            // and the radius already set
            // and the previous location already in the area so registred
            if (settings.getBoolean("IS_GEOFENCE_REGISTRED", false)
                    && (geofenceRadius > 0)
                    && (this.lastLocation != null)
                    && (this.lastLocation.distanceTo(newLocation) < (geofenceRadius / 2F))
            ) {
                // Don't reschedule
                return;
            }

            // Else, reschedule
            settings.setBoolean("IS_GEOFENCE_AS_ISSUE", true);
            // Reaching here means nothing is registered yet, or the device has moved at least half
            // the radius from lastLocation. With a 100 m radius, a 49 m move keeps the geofences
            // and a 50 m move reschedules. currentLocation is the center the listener builds
            // around.
            this.currentLocation = newLocation;

            // New geofences are added only in the success listener, after this removal. A failed
            // removal leaves the old ones in place and shows a toast.
            this.geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(
                            new GeofenceSuccessListener(this, settings, newLocation)
                    )
                    .addOnFailureListener(GeofenceFailureListener.instance);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the caller never sees them.
            AppUtils.logException(e, false);
        }
    }

    /**
     * Without Google Play services nothing watches the geofences: the tracked places not yet
     * notified whose radius the location is within are entered here, and GeofenceBroadcastReceiver
     * gets the event the geofencing client would send (transition, geofences, location).
     */
    private void enterPlacesAround(final Location location, final float radius) {
        // The database query runs on the AsyncTask's background thread, and the broadcast goes out
        // from onPostExecute on the main thread.
        new AsyncTask<Void, Void, ArrayList<byte[]>>() {
            @Override
            protected ArrayList<byte[]> doInBackground(Void... params) {
                ArrayList<byte[]> entered = new ArrayList<>();
                // Poi.queryNearbyPois picks the candidate rows. A row is kept only if its
                // coordinates are valid and distanceMeters is within the radius. With radius 50, a
                // place 42 m away is kept and one 60 m away is skipped.
                Cursor places = Poi.queryNearbyPois(new a_2(location), MtripDao.getInstance(appContext));
                try {
                    while (places != null && places.moveToNext()) {
                        double latitude = places.getDouble(places.getColumnIndex("ZA_ZLATITUDE"));
                        double longitude = places.getDouble(places.getColumnIndex("ZA_ZLONGITUDE"));
                        if (MapUtils.isValidCoordinate(latitude, longitude)
                                && MapUtils.distanceMeters(location.getLatitude(), location.getLongitude(), latitude, longitude) <= radius) {
                            // Built like the geofences the success listener registers: the request
                            // id is the row's _id, and the expiry is 21600 × 1000 = 21,600,000 ms,
                            // six hours.
                            Geofence geofence = new Geofence.Builder()
                                    .setRequestId("" + places.getInt(places.getColumnIndex("_id")))
                                    .setCircularRegion(latitude, longitude, radius)
                                    .setExpirationDuration(21600L * 1000L)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                    .build();
                            // Each Geofence is written to a Parcel and kept as its marshalled
                            // bytes. The parcel is recycled right after, so the byte array is the
                            // only copy kept.
                            Parcel parcel = Parcel.obtain();
                            ((Parcelable) geofence).writeToParcel(parcel, 0);
                            entered.add(parcel.marshall());
                            parcel.recycle();
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    // The cursor is closed in finally, so it is also closed after an exception in
                    // the loop; rows matched before the error are still broadcast.
                    AppUtils.closeCursor(places);
                }
                return entered;
            }

            @Override
            protected void onPostExecute(ArrayList<byte[]> entered) {
                // Nothing matched, or stopGeofencing has since cleared appContext: no broadcast is
                // sent.
                if (entered.isEmpty() || appContext == null) {
                    return;
                }
                appContext.sendBroadcast(new Intent(appContext, GeofenceBroadcastReceiver.class)
                        .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", entered)
                        .putExtra("com.google.android.location.intent.extra.triggering_location", location));
            }
        }.execute();
    }

    /**
     * Created once and cached. With request code 0 and FLAG_UPDATE_CURRENT, the same broadcast
     * PendingIntent is returned each time, and removeGeofences needs it to match the geofences
     * added with it.
     */
    final PendingIntent getGeofencePendingIntent() {
        if (this.geofencePendingIntent != null) {
            return this.geofencePendingIntent;
        }
        Intent intent = new Intent(this.appContext, GeofenceBroadcastReceiver.class);
        this.geofencePendingIntent = PendingIntent.getBroadcast(this.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return this.geofencePendingIntent;
    }

    /**
     * Cancels a running geofence build, drops the cached pending intent and clears appContext.
     * Code that runs afterwards, such as a pending onPostExecute, sees a null context.
     */
    public final void stopGeofencing() {
        if (this.geofenceTask != null) {
            this.geofenceTask.cancel(true);
        }
        geofencePendingIntent = null;
        this.appContext = null;
    }

    /** The location the geofences are built around, the one of the last rescheduling. */
    Location currentLocation;
    /**
     * Filled by the success listener's background task and passed to addGeofences; emptied there
     * when geofencing is off or no location is set.
     */
    protected ArrayList<Geofence> geofences = new ArrayList<>();
    /**
     * The latest build task; an older one is cancelled before a new one starts, and stopGeofencing
     * cancels it too.
     */
    AsyncTask<Void, Void, Boolean> geofenceTask;
    Context appContext;
    private PendingIntent geofencePendingIntent;
    final GeofencingClient geofencingClient;
    /**
     * The location stored by the last successful removal; handleLocationUpdate measures against it
     * to decide whether to skip rescheduling.
     */
    Location lastLocation;

    /**
     * With lastLocation null the skip test fails, so the next update always reschedules.
     */
    public final void clearLastLocation() {
        this.lastLocation = null;
    }

}
