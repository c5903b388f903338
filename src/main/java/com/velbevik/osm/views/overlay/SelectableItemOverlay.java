/*
 * Answers true from isSelectable explicitly, so ListOverlay.onItemTap always selects these items
 * and calls their d().
 */
package com.velbevik.osm.views.overlay;

/**
 * An item the user can select on the map (a city area or a bounding box).
 */
public class SelectableItemOverlay<T> extends BalloonItemOverlay<T> {

    public SelectableItemOverlay(final T point) {
        super(point);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
