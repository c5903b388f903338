/*
 * Stand-in for the overlay controller of the old mapsforge build the app bundles (the map renderer
 * is not published; the app reaches it only through MapView.getOverlayController()). Written from
 * the app's callers: it asks the map view to draw its overlays again. l(), refresh() and
 * requestRedraw() are the names the app calls it by.
 */
package org.mapsforge.android.maps;

public class OverlayController {

    private final MapView mapView;

    OverlayController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Asks for the overlays to be drawn again. */
    public void l() {
        mapView.postInvalidate();
    }

    public void refresh() {
        l();
    }

    public void requestRedraw() {
        l();
    }
}
