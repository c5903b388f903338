/*
 * Stand-in for the obfuscated mapsforge overlay item org.mapsforge.android.maps.c.f of the old
 * mapsforge build the app bundles (the map renderer is not published). Written from the app's
 * callers: one item of a layer (a marker at a point, a line), drawn by its layer (c.b) and told
 * about taps. The app's item classes extend it and override what they draw and how they answer a
 * tap.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.overlay.OverlayItem;

public abstract class f extends OverlayItem {

    /** Where the item sits; null for an item without a single position. */
    protected a_2 geoPoint;

    public f() {
    }

    public f(a_2 geoPoint) {
        this.geoPoint = geoPoint;
    }

    /** The drawable shown at the point; null draws nothing. */
    public Drawable a(a_2 point) {
        return null;
    }

    /** A tap on the item; true when it was handled. */
    public boolean c() {
        return false;
    }

    /** A long press on the item; true when it was handled. */
    public boolean d() {
        return false;
    }

    /**
     * Draws the item's drawable at its point on a canvas whose top-left corner is canvasPosition
     * in map pixels. Returns whether something was drawn.
     */
    public boolean a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
            org.mapsforge.a.a.c canvasPosition) {
        a_2 point = geoPoint;
        if (point == null) {
            return false;
        }
        Drawable drawable = a(point);
        if (drawable == null) {
            return false;
        }
        int x = (int) (org.mapsforge.a.b.b.g(point.getLongitude(), zoomLevel) - canvasPosition.a);
        int y = (int) (org.mapsforge.a.b.b.a(point.getLatitude(), zoomLevel) - canvasPosition.b);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return true;
    }
}
