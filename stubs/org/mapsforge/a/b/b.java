/*
 * Stand-in for the obfuscated mapsforge MercatorProjection org.mapsforge.a.b.b of the old
 * mapsforge build the app bundles. Written from the app's callers: the spherical Mercator
 * projection of degrees to pixels of a map made of 256-pixel tiles at a given zoom level.
 */
package org.mapsforge.a.b;

public final class b {

    /** Width and height of one map tile in pixels. */
    public static final int TILE_SIZE = 256;

    private b() {
    }

    /** Width (and height) of the whole world map in pixels at the zoom level. */
    public static long mapSize(byte zoomLevel) {
        return (long) TILE_SIZE << zoomLevel;
    }

    /** Longitude to pixel X. */
    public static double g(double longitude, byte zoomLevel) {
        return (longitude + 180) / 360 * mapSize(zoomLevel);
    }

    /** Latitude to pixel Y, kept within the map. */
    public static double a(double latitude, byte zoomLevel) {
        double sinLatitude = Math.sin(latitude * (Math.PI / 180));
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        long size = mapSize(zoomLevel);
        return Math.min(Math.max(0, y * size), size);
    }
}
