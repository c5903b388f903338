/*
 * Serves as the base for per-city name lists, whose subclasses choose the table. importNames maps
 * each item of the type's array onto the subclass, attaches the guide's SKU and writes or replaces
 * the row. The SKU is bound inside the insert so that an item without a city gets the id of the
 * first ZCITY row with that SKU.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A name of the guide's cities searched by name (StreetName, StationName). The file holds
 * {"<Type>": [{"key", "city", "name"}]}; an item without a city belongs to the city whose SKU is
 * the guide's.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract class CityName extends BaseEntity {

    @JsonProperty("key")
    public int key;

    @JsonProperty("city")
    public int city;

    @JsonProperty("name")
    public String name;

    /**
     * Not in the JSON; set only by importNames.
     */
    private String sku;

    static void importNames(JSONObject object, String type, Class<? extends CityName> entityClass, String sku,
                            DataSession session) throws Exception {
        JSONArray names = object.optJSONArray(type);
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject item = names.optJSONObject(i);
            if (item != null) {
                CityName entity = JsonMapper.getMapper().readValue(item.toString(), entityClass);
                entity.sku = sku;
                session.insert(entity, -1);
            }
        }
    }

    /** ZSTREETNAME or ZSTATIONNAME. */
    abstract String table();

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Four bindings feed three columns: the third, the SKU, is used only by the city lookup.
        // Example: city 0 becomes null through nullif, and coalesce takes the ZCITY id whose ZSKU
        // is the SKU, or null if there is none.
        batch.bindInt(1, key);
        batch.bindInt(2, city);
        batch.bindString(3, sku);
        batch.bindString(4, name);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into " + table() + " ( ZKEY,ZCITY,ZNAME) VALUES (?,"
                + "coalesce(nullif(?,0),(SELECT ZIDMTRIP FROM ZCITY WHERE ZSKU = ? LIMIT 1)),?)";
    }
}
