/*
 * Success callback for the fused last-location request. It wraps the received Location in a new
 * a_2 and opens the cruise route between it and the a_2 given at construction. A null location,
 * which the provider returns when it knows no position, opens nothing.
 */
package com.velbevik.cursors;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMainMtripActivity;

import org.mapsforge.a.a.a_2;

final class LocationResultListener implements OnSuccessListener {
    private final a_2 geoPoint;
    private final BaseMainMtripActivity activity;

    @Override
    public final void onSuccess(Object o) {
        a_2 point = geoPoint;
        BaseMainMtripActivity activity = this.activity;
        Location location = (Location) o;
        if (location != null) {
            AppNavigator.openCruiseRoute(new a_2(location), point, activity);
        }
    }

    public LocationResultListener(a_2 geoPoint, BaseMainMtripActivity activity) {
        this.geoPoint = geoPoint;
        this.activity = activity;
    }
}
