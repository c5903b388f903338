/*
 * Builds a maps web address that holds only a destination, the given point, and hands it to
 * AppNavigator to open with the activity; the class has no state and no instances.
 */
package com.velbevik.cursors;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMainMtripActivity;

/**
 * Directions to a saved point (the ship's remembered position) in the maps application, from the
 * user's current position, as the other "Route" buttons open them.
 */
public final class DirectionsHelper {

    private DirectionsHelper() {
    }

    /** Does nothing without a point. */
    public static void showDirections(BaseMainMtripActivity activity, org.mapsforge.a.a.a_2 point) {
        if (activity == null || point == null) {
            return;
        }
        // Each coordinate goes in as the double's own text, with a dot as decimal mark.
        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s,%s",
                String.valueOf(point.getLatitude()).replace(',', '.'),
                String.valueOf(point.getLongitude()).replace(',', '.')), activity);
    }
}
