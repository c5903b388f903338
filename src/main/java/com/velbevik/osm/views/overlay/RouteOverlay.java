/*
 * Holds at most one item: addItem empties the list, adds the item and selects it, and selecting
 * null empties the list. It is visible at every zoom because allZoomLevels is set. A tap goes
 * straight to the item's c(), skipping ListOverlay's selectable check and d().
 */
package com.velbevik.osm.views.overlay;

import org.mapsforge.android.maps.c.f;

/**
 * The top layer that shows the open balloon: one at a time, a new one replaces the last. A tap on
 * the balloon is handed to it (c(): the balloon opens its place); clearing the selection closes it.
 */
public class RouteOverlay extends ListOverlay<Object> {

    public RouteOverlay() {
        super(-1, true, 11);
    }

    @Override
    public void addItem(final f item) {
        getItems().clear();
        super.addItem(item);
        setSelectedItem(item);
    }

    @Override
    public void setSelectedItem(final f item) {
        if (item == null) {
            getItems().clear();
        }
        super.setSelectedItem(item);
    }

    @Override
    protected boolean onItemTap(final f item) {
        return item.c();
    }
}
