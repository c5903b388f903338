/*
 * Stand-in for the obfuscated mapsforge pixel Point org.mapsforge.a.a.c of the old mapsforge build
 * the app bundles. Written from the app's callers: x (a) and y (b) in map pixels.
 */
package org.mapsforge.a.a;

public class c {

    public final double a;

    public final double b;

    public c(double x, double y) {
        this.a = x;
        this.b = y;
    }

    @Override
    public String toString() {
        return "x=" + a + ", y=" + b;
    }
}
