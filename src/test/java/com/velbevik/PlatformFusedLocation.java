/*
 * A Robolectric shadow that replaces getLastLocation of the fused client. It asks the test
 * application's LocationManager for each enabled provider's last fix and keeps the one with the
 * greatest time. The result comes back in an already completed Task, so callers' listeners fire
 * without any background work.
 */
package com.velbevik;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services' fused location on a host without them (as InstalledPlayServices stands in for their
 * check): the last location is the newest last-known fix of the platform LocationManager's enabled
 * providers, the fix the system handed in; null when there is none.
 */
@Implements(FusedLocationProviderClient.class)
public class PlatformFusedLocation {

    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The strict > keeps the first provider's fix when two fixes share a timestamp. A
            // provider with no fix is skipped.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }
}
