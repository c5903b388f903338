/*
 * Stores its items in the base class's list, reached through e(), and adds zoom filtering, one
 * selected item and a two-step tap. A touch is hit-tested on ACTION_UP, and the hit is kept in
 * tappedItem until a(MapView) hands it to onItemTap. The selected item is painted after the rest
 * and tested before them. Bulk replacement and the hit-test copy both lock on the list object.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.c.f;

import java.util.ArrayList;
import java.util.List;

/**
 * A map layer holding a list of items (markers), shown from a zoom level on (minimum zoom -1: at
 * every zoom level); the selected item is drawn last, above the others. A tap on an item's marker
 * is handed to the item (d(): the item opens its balloon).
 */
public class ListOverlay<T> extends org.mapsforge.android.maps.c.b {

    private final int overlayId;

    /** Items are shown at this zoom level and above; -1 shows them at every level. */
    private int zoomLevel;

    /** Items are shown up to this zoom level; -1: no upper limit. */
    private int maxZoomLevel = -1;

    /** When set the items show at every zoom level, whatever the minimum. */
    private final boolean allZoomLevels;

    /**
     * Set by onItemTap and setSelectedItem, cleared by a(); it is drawn only while the list still
     * contains it.
     */
    private f selectedItem;

    /** The item under the last touch that was let go, handed the tap in a(MapView). */
    private f tappedItem;

    public ListOverlay(final int zoomLevel, final int overlayId) {
        this(zoomLevel, false, overlayId);
    }

    public ListOverlay(final int zoomLevel, final boolean allZoomLevels, final int overlayId) {
        this.zoomLevel = zoomLevel;
        this.allZoomLevels = allZoomLevels;
        this.overlayId = overlayId;
    }

    @SuppressWarnings("unchecked")
    public List<f> getItems() {
        return e();
    }

    /** The items (raw, so that callers may keep them in lists of their own item type). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public List e() {
        return super.e();
    }

    /** The same as setItems. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void a(final List items) {
        setItems(items);
    }

    /** The same as updateItem. */
    public void a(final f item) {
        updateItem(item);
    }

    /** Replaces the items with these. */
    public void setItems(final List<? extends f> items) {
        final List<f> list = e();
        // Clearing and refilling under the lock keeps findItemAt's copy, taken under the same
        // lock, from seeing a half-filled list.
        synchronized (list) {
            list.clear();
            if (items != null) {
                list.addAll(items);
            }
        }
    }

    public void addItem(final f item) {
        if (item != null) {
            e().add(item);
        }
    }

    /** The item was changed; it is drawn again with the layer. */
    public void updateItem(final f item) {
        if (item != null && item == selectedItem) {
            selectedItem = item;
        }
    }

    public f getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(final f item) {
        this.selectedItem = item;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(final int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Either bound may be -1 to leave that side open: (12, -1) shows items from zoom 12 up.
     */
    public void setZoomRange(final int minZoom, final int maxZoom) {
        this.zoomLevel = minZoom;
        this.maxZoomLevel = maxZoom;
    }

    /** Whether the items show at this zoom level. */
    public boolean isVisibleAt(final byte zoom) {
        if (allZoomLevels) {
            return true;
        }
        // With zoomLevel 10 and maxZoomLevel 14, zooms 10 to 14 show the items and 9 or 15 hide
        // them.
        return (zoomLevel < 0 || zoom >= zoomLevel) && (maxZoomLevel < 0 || zoom <= maxZoomLevel);
    }

    @Override
    public void a(final BoundingBox boundingBox, final byte zoom, final Canvas canvas) {
        if (!isVisibleAt(zoom)) {
            return;
        }
        // The base paints every item; the selected one is then painted a second time so it ends up
        // over its neighbours.
        super.a(boundingBox, zoom, canvas);
        final f selected = selectedItem;
        // contains goes through equals, so for OverlayItemBase items any entry showing the same
        // point counts.
        if (selected != null && e().contains(selected)) {
            final org.mapsforge.a.a.c canvasPosition = new org.mapsforge.a.a.c(
                    org.mapsforge.a.b.b.g(boundingBox.minLongitude, zoom),
                    org.mapsforge.a.b.b.a(boundingBox.maxLatitude, zoom));
            selected.a(boundingBox, zoom, canvas, canvasPosition);
        }
    }

    /** The topmost item whose marker lies under the screen point of the view, or null. */
    public f findItemAt(final MapView mapView, final float x, final float y) {
        final byte zoom = mapView.getMapViewPosition().b();
        if (!isVisibleAt(zoom)) {
            return null;
        }
        final BoundingBox visible = mapView.getMapViewPosition().a();
        if (visible == null) {
            return null;
        }
        // Touch offsets are added to the visible box's corner values, so mapX and mapY are in the
        // terms hitTest compares against.
        final double mapX = org.mapsforge.a.b.b.g(visible.minLongitude, zoom) + x;
        final double mapY = org.mapsforge.a.b.b.a(visible.maxLatitude, zoom) + y;
        final List<f> snapshot;
        // Copied under the list's lock, so the scan below runs without the lock and setItems can't
        // change the list mid-scan.
        synchronized (e()) {
            snapshot = new ArrayList<f>(e());
        }
        // Moved to the end so it is tested first, matching its being painted last.
        if (selectedItem != null && snapshot.remove(selectedItem)) {
            snapshot.add(selectedItem);
        }
        // Scanning from the end makes later items win where drawables overlap; items that are not
        // OverlayItemBase can't be hit.
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            final f item = snapshot.get(i);
            if (item instanceof OverlayItemBase && ((OverlayItemBase<?>) item).hitTest(mapX, mapY, zoom)) {
                return item;
            }
        }
        return null;
    }

    /** A touch let go over one of the items is taken; the tap follows in a(MapView). */
    @Override
    public boolean a(final MotionEvent event, final MapView mapView) {
        // Only the release is examined; down, move and null events return false and are left to
        // others.
        if (event == null || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        // A release over empty map stores null, so an older hit can't carry over to the next tap.
        tappedItem = findItemAt(mapView, event.getX(), event.getY());
        return tappedItem != null;
    }

    @Override
    public boolean a(final MapView mapView) {
        final f item = tappedItem;
        tappedItem = null;
        if (item == null) {
            return false;
        }
        return onItemTap(item);
    }

    /** Hands a tap to the item: its balloon opens. */
    protected boolean onItemTap(final f item) {
        // A non-selectable item is neither selected nor told of the tap; the tap reports false.
        if (item instanceof OverlayItemBase && !((OverlayItemBase<?>) item).isSelectable()) {
            return false;
        }
        // Selected before d() runs, so the item is already on top at the next draw.
        selectedItem = item;
        return item.d();
    }

    @Override
    public void a() {
        // Besides calling d(), drops the selection and any stored hit, so a following a(MapView)
        // does nothing.
        d();
        selectedItem = null;
        tappedItem = null;
    }

    @Override
    public int b() {
        return overlayId;
    }

    @Override
    public int c() {
        return overlayId;
    }
}
