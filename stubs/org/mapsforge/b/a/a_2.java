/*
 * Stand-in for the obfuscated mapsforge cache org.mapsforge.b.a.a_2 of the old mapsforge build the
 * app bundles. Written from the app's callers: one shared cache (c()) that the app empties with
 * a(true) when guide data changes. In the original the renderer fills it with map data; nothing
 * fills it in this build, so emptying it only drops what the map view put there.
 */
package org.mapsforge.b.a;

import java.util.HashMap;
import java.util.Map;

public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private final Map<Object, Object> entries = new HashMap<Object, Object>();

    private a_2() {
    }

    public static a_2 c() {
        return INSTANCE;
    }

    /** Empties the cache; with false only when it holds something. */
    public synchronized void a(boolean force) {
        if (force || !entries.isEmpty()) {
            entries.clear();
        }
    }
}
