/*
 * Column expressions for a bounding-box query. Each entry selects one column under a fixed alias,
 * and two entries compute the box's display title and its city id in SQL from its model type. The
 * caller supplies the FROM and JOIN clauses, and a column list works only in a query that joins
 * every table it names.
 */
package com.velbevik.dao.schema;

import android.content.Context;

/**
 * Column lists of main-database tables read by alias.
 */
public final class DbSchema {

    private DbSchema() {
    }

    public static String[] boundingBoxColumns(Context context) {
        return BoundingBoxColumns.columnNames(context);
    }

    /**
     * ZBOUNDINGBOX row under ZBOUNDINGBOX_* aliases, with the box's title and city. The query must
     * join zguide, GUIDETRANSLATION, CITY (with CITYTRANSLATION) and CITYAREA (with
     * CITYAREATRANSLATION).
     */
    public static final class BoundingBoxColumns {

        private BoundingBoxColumns() {
        }

        /** The context is the caller's; the names come from the joined rows only. */
        public static String[] columnNames(Context context) {
            // Z_PK is renamed _id, the column Android's cursor adapters look for. The title
            // expression picks names by model type, and each coalesce falls back from the
            // translation to the base name to an empty string. For example, a 'city' row whose
            // CITYTRANSLATION.ZNAME is null gets CITY.ZNAME. For 'city_area' rows CITY_ID is the
            // area's parent region; for all other rows it is CITY.ZIDMTRIP.
            return new String[]{
                    "ZBOUNDINGBOX.Z_PK AS _id",
                    "ZBOUNDINGBOX.ZMODELID AS ZBOUNDINGBOX_ZMODELID",
                    "ZBOUNDINGBOX.ZMODELTYPE AS ZBOUNDINGBOX_ZMODELTYPE",
                    "ZBOUNDINGBOX.ZMINZOOM AS ZBOUNDINGBOX_ZMINZOOM",
                    "ZBOUNDINGBOX.ZMAXZOOM AS ZBOUNDINGBOX_ZMAXZOOM",
                    "ZBOUNDINGBOX.ZCENTERLATITUDE AS ZBOUNDINGBOX_ZCENTERLATITUDE",
                    "ZBOUNDINGBOX.ZCENTERLONGITUDE AS ZBOUNDINGBOX_ZCENTERLONGITUDE",
                    "ZBOUNDINGBOX.ZMAXLATITUDE AS ZBOUNDINGBOX_ZMAXLATITUDE",
                    "ZBOUNDINGBOX.ZMAXLONGITUDE AS ZBOUNDINGBOX_ZMAXLONGITUDE",
                    "ZBOUNDINGBOX.ZMINLATITUDE AS ZBOUNDINGBOX_ZMINLATITUDE",
                    "ZBOUNDINGBOX.ZMINLONGITUDE AS ZBOUNDINGBOX_ZMINLONGITUDE",
                    "ZBOUNDINGBOX.ZISTOPTEN AS ZBOUNDINGBOX_ZISTOPTEN",
                    "CASE WHEN ZBOUNDINGBOX.ZMODELTYPE='city' THEN coalesce(CITYTRANSLATION.ZNAME, CITY.ZNAME, '')"
                            + " WHEN ZBOUNDINGBOX.ZMODELTYPE='city_area' THEN coalesce(CITYAREATRANSLATION.ZNAME, CITYAREA.ZNAME, '')"
                            + " ELSE coalesce(GUIDETRANSLATION.ZNAME, ZGUIDE.ZNAME, '') END AS ZBOUNDINGBOX_TILE",
                    "CASE WHEN ZBOUNDINGBOX.ZMODELTYPE='city_area' THEN CITYAREA.ZPARENTREGION ELSE CITY.ZIDMTRIP END AS CITY_ID",
                    "CITY.ZISMAIN AS ZISMAIN_ZCITY",
                    "CITYAREA.ZPARENTREGION AS CITYAREA_zparentregion"
            };
        }
    }
}
