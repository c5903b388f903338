/*
 * Stand-in for the obfuscated mapsforge MapPosition org.mapsforge.a.a.b of the old mapsforge build
 * the app bundles. Written from the app's callers: a map centre (a) and a zoom level (b).
 */
package org.mapsforge.a.a;

public class b {

    public final a_2 a;

    public final byte b;

    public b(a_2 center, byte zoomLevel) {
        this.a = center;
        this.b = zoomLevel;
    }

    @Override
    public String toString() {
        return "center=" + a + ", zoomLevel=" + b;
    }
}
