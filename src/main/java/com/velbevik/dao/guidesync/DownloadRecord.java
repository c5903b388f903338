/*
 * Describes one imported file, and matches records by a key built from its identifying fields.
 * forItem builds a record without a timestamp, and needsUpdate looks that record's key up in a
 * records map. After a successful import, QueryBuilder sets the timestamp and stores the record.
 */
package com.velbevik.dao.guidesync;

import java.util.HashMap;

/**
 * One row of ZDATADOWNLOAD: which file (conf id, file kind, language, city, subject) of a guide was
 * imported, and the timestamp of the data it held. A later sync downloads a file again only when
 * the server's timestamp is newer (needsUpdate).
 */
public final class DownloadRecord {
    public long timestamp;
    public int id;
    public String language;
    public boolean isMain;
    public int cityId;
    public int subject;
    public String file;
    public String sku;

    /**
     * The timestamp stays 0 until the caller sets it.
     */
    public static DownloadRecord forItem(int id, String file, String language, int cityId, int subject, boolean isMain, String sku) {
        DownloadRecord record = new DownloadRecord();
        record.id = id;
        record.file = file;
        record.language = language;
        record.cityId = cityId;
        record.subject = subject;
        record.isMain = isMain;
        record.sku = sku;
        return record;
    }

    /**
     * True when no record of that file was stored, or the stored one is older than timestamp.
     */
    public static boolean needsUpdate(HashMap<String, DownloadRecord> records, long timestamp, int id, String file, String language,
                                      int cityId, int subject, boolean isMain, String sku) {
        // Without a map every file counts as new.
        if (records == null) {
            return true;
        }
        DownloadRecord stored = records.get(forItem(id, file, language, cityId, subject, isMain, sku).key());
        // With 100 stored, a server timestamp of 100 gives false and one of 120 gives true.
        return stored == null || stored.timestamp < timestamp;
    }

    /** The key of the file, the same for every sync of it: the SKU and timestamp are not part of it. */
    public String key() {
        // For id 5, file "poi", no language, city 12, subject 3 and main, the key is
        // "5|poi||12|3|1". A null language and an empty one give the same key.
        return id + "|" + file + "|" + (language == null ? "" : language) + "|" + cityId + "|" + subject + "|" + (isMain ? 1 : 0);
    }

    /**
     * Gives the same key under a getter name.
     */
    public String getKey() {
        return key();
    }
}
