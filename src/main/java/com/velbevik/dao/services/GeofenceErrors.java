/*
 * Maps a geofence failure to a localized message. An ApiException's status code picks one of three
 * string resources, and every other case gets the generic unknown-error string.
 */
package com.velbevik.dao.services;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.lybianspider.guide.libya.R;

/**
 * The user's message for a failed geofence call of the location client, by its status code.
 */
final class GeofenceErrors {

    private GeofenceErrors() {
    }

    static String getErrorMessage(final Context context, final Exception e) {
        // Failures that are not an ApiException skip the switch, and so does null, since
        // instanceof is false for null.
        if (e instanceof ApiException) {
            switch (((ApiException) e).getStatusCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return context.getString(R.string.geofence_not_available);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return context.getString(R.string.geofence_too_many_geofences);
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return context.getString(R.string.geofence_too_many_pending_intents);
                default:
                    // Any other status code leaves the switch and gets the generic message below.
                    break;
            }
        }
        return context.getString(R.string.unknown_geofence_error);
    }
}
