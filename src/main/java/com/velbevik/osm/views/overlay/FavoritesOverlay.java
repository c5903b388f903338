/*
 * Starts with no minimum zoom (-1) and overlayId 5, which is the value its b() and c() return.
 */
package com.velbevik.osm.views.overlay;

/**
 * The layer of the guide's areas (bounding boxes of cities and city areas), shown between the
 * zoom levels of setZoomRange.
 */
public class FavoritesOverlay<T> extends ListOverlay<T> {

    public FavoritesOverlay() {
        super(-1, 5);
    }
}
