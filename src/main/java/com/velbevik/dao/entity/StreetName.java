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
}
