/*
 * Renames the base item's hooks for subclasses: getDrawable goes to getMarker, c() to onTap and
 * d() to onLongPress. Each default draws nothing or answers false, so a subclass overrides only
 * what it handles.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.a.a.a_2;

/**
 * A map item with a marker (getMarker) that answers a tap (onTap) and a long press
 * (onLongPress).
 */
public class ItemOverlay<T> extends OverlayItemBase<T> {

    public ItemOverlay(final T point) {
        super(point);
    }

    @Override
    public Drawable getDrawable(final a_2 point) {
        return getMarker(point);
    }

    /** The marker drawn at the point; null draws nothing. */
    public Drawable getMarker(final a_2 point) {
        return null;
    }

    @Override
    public boolean c() {
        return onTap();
    }

    @Override
    public boolean d() {
        return onLongPress();
    }

    public boolean onTap() {
        return false;
    }

    public boolean onLongPress() {
        return false;
    }
}
