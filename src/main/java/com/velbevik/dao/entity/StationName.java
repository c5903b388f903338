/*
 * Passes the "StationName" key, this class and the SKU to the inherited importNames, and table()
 * names ZSTATIONNAME as the target.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;

import org.json.JSONObject;

/** A station name of the guide's cities (ZSTATIONNAME), searched by name. */
public final class StationName extends CityName {

    public static void importJson(JSONObject object, String sku, DataSession session) throws Exception {
        importNames(object, "StationName", StationName.class, sku, session);
    }

    @Override
    String table() {
        return "ZSTATIONNAME";
    }
}
