package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.facebook.FacebookSdk;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;

import java.util.ArrayList;

/**
 * Keeps geofences registered around the user's location and re-registers them only after enough
 * movement.
 */
public final class GeofenceManager {

    public GeofenceManager(Context appContext) {
        // Keeps the application context so the manager does not hold an activity.
        this.appContext = appContext.getApplicationContext();
        this.geofencingClient = LocationServices.getGeofencingClient(appContext);
    }

    /**
     * Skips work while geofencing is off or a re-registration is already running
     * ("IS_GEOFENCE_AS_ISSUE").
     */
    public final void handleLocationUpdate(Location newLocation) {

        this.getClass().getName();
        new EmptyHolder();

        try {
            final AppSettings settings = AppSettings.getInstance(FacebookSdk.getApplicationContext());
            final boolean isGeofenceActived = settings.getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (!isGeofenceActived)
                return;

            final boolean isGeofenceAsIssue = settings.getBoolean("IS_GEOFENCE_AS_ISSUE", false);
            if (isGeofenceAsIssue)
                return;

            // Reschedule geofencing only if it assumed to be necessary
            final float geofenceRadius = Math.max(
                    10F,
                    settings.getFloat("GEOFENCE_RADIUS_KEY", (float) AppSettings2.get(FacebookSdk.getApplicationContext()).zoomLevel)
            );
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
            this.currentLocation = newLocation;

            // Old geofences are removed first; the new set is built in the success listener, which
            // clears the busy flag.
            this.geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(
                            new GeofenceSuccessListener(this, settings, newLocation)
                    )
                    .addOnFailureListener(GeofenceFailureListener.instance);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * The PendingIntent is created once and reused, so removeGeofences and addGeofences refer to
     * the same one.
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
     * After this, appContext is null, so getGeofencePendingIntent must not be called again on this
     * instance.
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
    protected ArrayList<Geofence> geofences = new ArrayList<>();
    AsyncTask<Void, Void, Boolean> geofenceTask;
    Context appContext;
    private PendingIntent geofencePendingIntent;
    final GeofencingClient geofencingClient;
    Location lastLocation;

    public final void clearLastLocation() {
        this.lastLocation = null;
    }

}
