/*
 * Stand-in for the obfuscated mapsforge Overlay interface org.mapsforge.android.maps.c.d of the
 * old mapsforge build the app bundles (the map renderer is not published). Written from the app's
 * callers: a layer of the map view that draws itself and may take taps and touches.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.android.maps.MapView;

public interface d {

    /** Draws the layer for the visible box at the zoom level. */
    void a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas);

    /** Releases what the layer holds. */
    void a();

    /** A tap on the map; true when the layer took it. */
    boolean a(MapView mapView);

    /** A touch on the map; true when the layer took it. */
    boolean a(MotionEvent event, MapView mapView);

    /** Drawing priority. */
    int b();

    /** The layer's id. */
    int c();
}
