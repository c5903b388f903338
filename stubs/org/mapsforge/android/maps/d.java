/*
 * Stand-in for the obfuscated mapsforge MapZoomControls org.mapsforge.android.maps.d of the old
 * mapsforge build the app bundles (the map renderer is not published). Written from the app's
 * callers: the lowest (b) and highest (a) zoom level a map view allows.
 */
package org.mapsforge.android.maps;

public class d {

    /** Highest zoom level a view allows unless told otherwise. */
    public static final byte DEFAULT_ZOOM_LEVEL_MAX = 20;

    private final MapView mapView;

    private byte zoomLevelMin = 0;

    private byte zoomLevelMax = DEFAULT_ZOOM_LEVEL_MAX;

    d(MapView mapView) {
        this.mapView = mapView;
    }

    /** Sets the highest zoom level. */
    public void a(byte zoomLevelMax) {
        synchronized (this) {
            this.zoomLevelMax = (byte) Math.max(zoomLevelMax, 0);
            // A new highest level below the lowest one pulls the lowest level down to match.
            // Mapsforge's zoom controls throw IllegalArgumentException for such a value instead.
            if (zoomLevelMin > this.zoomLevelMax) {
                zoomLevelMin = this.zoomLevelMax;
            }
        }
        mapView.getMapViewPosition().a(mapView.getMapViewPosition().b());
    }

    /** Sets the lowest zoom level. */
    public void b(byte zoomLevelMin) {
        synchronized (this) {
            this.zoomLevelMin = (byte) Math.max(zoomLevelMin, 0);
            if (zoomLevelMax < this.zoomLevelMin) {
                zoomLevelMax = this.zoomLevelMin;
            }
        }
        mapView.getMapViewPosition().a(mapView.getMapViewPosition().b());
    }

    public synchronized byte a() {
        return zoomLevelMax;
    }

    /** The map view's current zoom level. */
    public int getZoomLevel() {
        return mapView.getMapViewPosition().b();
    }

    synchronized byte clamp(byte zoomLevel) {
        return (byte) Math.min(Math.max(zoomLevel, zoomLevelMin), zoomLevelMax);
    }
}
