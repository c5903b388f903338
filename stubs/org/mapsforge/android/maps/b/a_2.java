/*
 * Stand-in for the obfuscated mapsforge file tile cache org.mapsforge.android.maps.b.a_2 of the old
 * mapsforge build the app bundles. Written from the app's callers: a(Context) names the folder the
 * map view keeps rendered tiles in, which the app deletes on start.
 */
package org.mapsforge.android.maps.b;

import android.content.Context;

import java.io.File;

public final class a_2 {

    private a_2() {
    }

    public static File a(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, "mapsforge_tiles");
    }
}
