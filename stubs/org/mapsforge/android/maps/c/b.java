/*
 * Stand-in for the obfuscated mapsforge item layer org.mapsforge.android.maps.c.b of the old
 * mapsforge build the app bundles (the map renderer is not published). Written from the app's
 * callers: a map layer that keeps a list of overlay items (e()) and draws them in list order; d()
 * empties it.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.android.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class b implements d {

    private final List<f> items = Collections.synchronizedList(new ArrayList<f>());

    /** The items, drawn in list order. */
    public List<f> e() {
        return items;
    }

    /** Removes every item. */
    public void d() {
        items.clear();
    }

    @Override
    public void a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas) {
        org.mapsforge.a.a.c canvasPosition = new org.mapsforge.a.a.c(
                org.mapsforge.a.b.b.g(boundingBox.minLongitude, zoomLevel),
                org.mapsforge.a.b.b.a(boundingBox.maxLatitude, zoomLevel));
        List<f> snapshot;
        synchronized (items) {
            snapshot = new ArrayList<f>(items);
        }
        for (f item : snapshot) {
            if (item != null) {
                item.a(boundingBox, zoomLevel, canvas, canvasPosition);
            }
        }
    }

    @Override
    public void a() {
        d();
    }

    @Override
    public boolean a(MapView mapView) {
        return false;
    }

    @Override
    public boolean a(MotionEvent event, MapView mapView) {
        return false;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public int c() {
        return 0;
    }
}
