/*
 * Adds nothing to ItemOverlay beyond passing the point up, so marker drawing and tap handling stay
 * ItemOverlay's.
 */
package com.velbevik.osm.views.overlay;

/**
 * An item that can be shown as the balloon of a point (the label card over a marker); the map's
 * path layer shows one at a time.
 */
public class BalloonItemOverlay<T> extends ItemOverlay<T> {

    public BalloonItemOverlay(final T point) {
        super(point);
    }
}
