/*
 * Stand-in for the obfuscated mapsforge MapFileInfo org.mapsforge.c.b.a.c of the old mapsforge
 * build the app bundles. Written from the app's callers: what the header of an opened map file
 * says: the area it covers (a), its start position (d, null when the file names none) and its
 * start zoom level (e, null when the file names none).
 */
package org.mapsforge.c.b.a;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;

public class c {

    public final BoundingBox a;

    public final a_2 d;

    public final Byte e;

    public c(BoundingBox boundingBox, a_2 startPosition, Byte startZoomLevel) {
        this.a = boundingBox;
        this.d = startPosition;
        this.e = startZoomLevel;
    }
}
