/*
 * Holds its own copy of the points and strokes them as one open path; the itinerary flag only
 * chooses a thinner grey line or a thicker blue one. drawPath is shared with StreetViewOverlay,
 * which calls it once per section with its own paint.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points on the map: a computed route, or (itinerary set) the line joining the
 * places of an itinerary.
 */
public class PolylineOverlay extends org.mapsforge.android.maps.c.f {

    private final List<a_2> points;

    private final boolean itinerary;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PolylineOverlay(final List<a_2> points, final boolean itinerary) {
        // Copied so later changes to the caller's list don't move the line; null gives an empty
        // line that draws nothing.
        this.points = points != null ? new ArrayList<a_2>(points) : new ArrayList<a_2>();
        this.itinerary = itinerary;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(itinerary ? 5 : 8);
        paint.setColor(itinerary ? Color.argb(200, 60, 60, 60) : Color.argb(200, 30, 120, 230));
    }

    /**
     * Returns the internal copy itself, so changes made through it show at the next draw.
     */
    public List<a_2> getPoints() {
        return points;
    }

    public boolean isItinerary() {
        return itinerary;
    }

    @Override
    public boolean a(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
            final org.mapsforge.a.a.c canvasPosition) {
        return drawPath(points, zoomLevel, canvas, canvasPosition, paint);
    }

    static boolean drawPath(final List<a_2> points, final byte zoomLevel, final Canvas canvas,
            final org.mapsforge.a.a.c canvasPosition, final Paint paint) {
        // Fewer than two entries draw nothing and return false.
        if (points == null || points.size() < 2) {
            return false;
        }
        final Path path = new Path();
        boolean first = true;
        for (final a_2 point : points) {
            // A null entry is skipped without breaking the line, so [p1, null, p2] joins p1
            // directly to p2.
            if (point == null) {
                continue;
            }
            final float x = (float) (org.mapsforge.a.b.b.g(point.getLongitude(), zoomLevel) - canvasPosition.a);
            final float y = (float) (org.mapsforge.a.b.b.a(point.getLatitude(), zoomLevel) - canvasPosition.b);
            // The first non-null point starts the path and each later one extends it.
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
        return true;
    }
}
