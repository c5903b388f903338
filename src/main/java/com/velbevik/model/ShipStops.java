/*
 * Runs one grouped query over the main voyage's destinations and records each row's destination id
 * and sku in the static lastStops map before handing the cursor back; reset empties that map. Both
 * methods lock on the class, so a reset cannot run in the middle of a filling pass. A destination
 * id seen again keeps its first insertion place but takes the later sku.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;

/**
 * The stops (destinations) of the main voyage whose guide content is downloaded in one bulk
 * import.
 */
public class ShipStops {

    /** Destination id and guide sku of the main voyage's destinations at the last query. */
    private static final java.util.LinkedHashMap<Integer, String> lastStops = new java.util.LinkedHashMap<>();

    /** Forgets the stops read by the previous bulk import. */
    public static synchronized void reset() {
        lastStops.clear();
    }

    /**
     * One row per guide sku among the main voyage's destinations: ZDS_ZIDM (destination id) and
     * ZGUIDE_SKU, in destination order. Null when the query fails.
     */
    public static synchronized Cursor getDownloadCursor(MtripDao dao) {
        Cursor cursor = dao.rawQuery("SELECT min(ZDESTINATIONS.Z_PK) AS _id, ZDESTINATIONS.zidmtrip AS ZDS_ZIDM,"
                + " ZDESTINATIONS.zguidesku AS ZGUIDE_SKU FROM zvoyage"
                + " LEFT JOIN zdestinations ON zdestinations.zvoyageid=zvoyage.zidmtrip"
                + " WHERE zvoyage.zismain=1 AND ifnull(ZDESTINATIONS.zguidesku,'')!=''"
                + " GROUP BY ZDESTINATIONS.zguidesku ORDER BY min(ZDESTINATIONS.zstartdate) ASC", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                lastStops.put(cursor.getInt(1), cursor.getString(2));
            }
            // The recording loop leaves the cursor past the last row, so it is rewound to before
            // the first row for the caller to iterate from the start.
            cursor.moveToPosition(-1);
        }
        return cursor;
    }
}
