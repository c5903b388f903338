/*
 * Imports street names under the "StreetName" key into ZSTREETNAME, using its own insert
 * statement.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;

import org.json.JSONObject;

/** A street name of the guide's cities (ZSTREETNAME), searched by name. */
public final class StreetName extends CityName {

    public static void importJson(JSONObject object, String sku, DataSession session) throws Exception {
        importNames(object, "StreetName", StreetName.class, sku, session);
    }

    @Override
    String table() {
        return "ZSTREETNAME";
    }

    /** A street names its city by SKU (StreetQueries matches ZSTREETNAME.zcity with zcity.zsku). */
    @Override
    public String getInsertSql() {
        // The second value is a city id, turned into that city's SKU. When the id is 0, nullif
        // makes the lookup find nothing and coalesce stores the third value instead; the same
        // happens for an id with no ZCITY row.
        return "insert or replace into ZSTREETNAME ( ZKEY,ZCITY,ZNAME) VALUES (?,"
                + "coalesce((SELECT ZSKU FROM ZCITY WHERE ZIDMTRIP = nullif(?,0)),?),?)";
    }
}
