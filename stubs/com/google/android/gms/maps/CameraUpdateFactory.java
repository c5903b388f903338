/*
 * Stand-in for Google Maps' CameraUpdateFactory: the two factories the project calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("null target");
        }
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /** Fits the box into the map view less the padding (pixels) on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("null bounds");
        }
        return new CameraUpdate(null, 0f, bounds, padding);
    }
}
