/*
 * Stand-in for the obfuscated mapsforge Marker org.mapsforge.android.maps.c.c of the old mapsforge
 * build the app bundles (the map renderer is not published). Written from the app's callers: a
 * drawable at a point (b() / a(point)), drawn relative to the canvas' top-left map pixel. The
 * static a and b give a drawable bounds centred on its point.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.mapsforge.a.a.a_2;

public class c {

    private a_2 geoPoint;

    private Drawable drawable;

    public c(Drawable drawable) {
        this.drawable = drawable;
    }

    public c(a_2 geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    /** Sets the drawable's bounds so that it is centred on its point, and returns it. */
    public static <T extends Drawable> T a(T drawable) {
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return drawable;
    }

    /** A drawable of the bitmap, centred on its point. */
    public static Drawable b(Bitmap bitmap) {
        return a(new BitmapDrawable(bitmap));
    }

    public synchronized a_2 b() {
        return geoPoint;
    }

    public synchronized void a(a_2 geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized Drawable a() {
        return drawable;
    }

    public synchronized void b(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Draws the drawable at the point on a canvas whose top-left corner is canvasPosition in map
     * pixels. Returns whether something was drawn.
     */
    public synchronized boolean a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c canvasPosition) {
        if (geoPoint == null || drawable == null) {
            return false;
        }
        int x = (int) (org.mapsforge.a.b.b.g(geoPoint.getLongitude(), zoomLevel) - canvasPosition.a);
        int y = (int) (org.mapsforge.a.b.b.a(geoPoint.getLatitude(), zoomLevel) - canvasPosition.b);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return true;
    }
}
