/*
 * Static helpers that read metro station data for the guide flagged as selected, plus a cached
 * mapping parsed from a plist file. getStationName and hasStations each run one SQL query, close
 * their cursor in every case and turn any error into a logged empty result. loadMetroNumToLine
 * parses the file on first use and keeps the map in a static field. clearCache drops that map, so
 * the next load parses the file again from the current route path.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.XmlDictParser;

import java.io.FileInputStream;
import java.util.HashMap;

import org.xml.sax.InputSource;

public final class MetroStations {

    /**
     * Null until the first successful parse, and null again after clearCache.
     */
    private static HashMap<String, String> stationCache;

    public static String getStationName(final int key, final Database db) {
        Cursor cursor = null;
        try {
            // Only stations whose city belongs to the selected guide can match, so a key from
            // another guide yields "".
            cursor = db
                    .rawQuery(" SELECT ZSTATIONNAME.zname FROM ZSTATIONNAME LEFT JOIN zguide ON zguide.zisselected=1 LEFT JOIN zcity city ON zguide.zidmtrip=city.zguide "
                            + "WHERE  city.zidmtrip=ZSTATIONNAME.zcity  AND ZSTATIONNAME.ZKEY = ?", new String[] { String.valueOf(key) });
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            // An empty string means no station matched; a failure also ends with "", so callers
            // cannot tell the two apart.
            return "";
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }

    public static boolean hasStations(final String sku, final Database db) {
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(" select zstationname.z_pk  from zguide left join zcity city on city.zguide=zguide.zidmtrip  "
                            + "left join zstationname on zstationname.zcity=city.zidmtrip  where  zguide.zsku =?  "
                            + "AND ifnull( zstationname.zname , '') != ''  LIMIT 1 ", new String[] { sku });
            // The WHERE clause keeps only rows with a non-empty station name, so a returned
            // positive key means the guide has at least one named station.
            if (cursor != null && cursor.moveToFirst()) {
                return (cursor.getInt(0) > 0);
            }
            return false;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    public static void clearCache() {
        if (stationCache != null) {
            stationCache.clear();
            stationCache = null;
        }
    }

    // Lazily parses the metro number to line mapping from the guide's plist file
    public static HashMap<String, String> loadMetroNumToLine(final Database db) {
        // A failed parse leaves the cache null, so this returns null and the next call tries the
        // file again.
        if (stationCache == null) {
            try {
                // The file is "/metro_num_to_line.plist" under the route path, and its key
                // elements are paired with string values.
                stationCache = new XmlDictParser(new InputSource(new FileInputStream(StoragePaths.getInstance(db.context)
                        .getRoutePath(db)
                        + "/metro_num_to_line.plist")), "key", "string").getEntries();
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        return stationCache;
    }
}
