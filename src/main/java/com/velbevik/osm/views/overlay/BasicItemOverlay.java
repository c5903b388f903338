/*
 * getMarker casts the point back to T and passes it through getDrawable2 to a, so a subclass may
 * override either hook to supply the marker.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.a.a.a_2;

/**
 * An item whose marker depends on the item itself: getDrawable2(item), by default a(item).
 */
public class BasicItemOverlay<T> extends BalloonItemOverlay<T> {

    public BasicItemOverlay(final T point) {
        super(point);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Drawable getMarker(final a_2 point) {
        // T is erased, so this cast never throws here, whatever the point's runtime type.
        return getDrawable2((T) point);
    }

    public Drawable getDrawable2(final T item) {
        return a(item);
    }

    /** The marker for the item; null draws nothing. */
    public Drawable a(final T item) {
        return null;
    }
}
