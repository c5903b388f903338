/*
 * Draws each section as its own line through PolylineOverlay.drawPath with one shared paint, so
 * sections are never joined to one another.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a street (one path per section of the street) drawn over the map.
 */
public class StreetViewOverlay extends org.mapsforge.android.maps.c.f {

    private final List<ArrayList<a_2>> paths;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StreetViewOverlay(final List<ArrayList<a_2>> paths) {
        // Only the outer list is copied; the inner point lists stay shared with the caller.
        this.paths = paths != null ? new ArrayList<ArrayList<a_2>>(paths) : new ArrayList<ArrayList<a_2>>();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.argb(200, 230, 80, 30));
    }

    public List<ArrayList<a_2>> getPaths() {
        return paths;
    }

    @Override
    public boolean a(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
            final org.mapsforge.a.a.c canvasPosition) {
        boolean drawn = false;
        for (final ArrayList<a_2> path : paths) {
            // The |= keeps every section drawn and reports true if any section had two or more
            // entries; a null section returns false from drawPath.
            drawn |= PolylineOverlay.drawPath(path, zoomLevel, canvas, canvasPosition, paint);
        }
        return drawn;
    }
}
