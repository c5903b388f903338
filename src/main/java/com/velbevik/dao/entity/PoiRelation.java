/*
 * Reads the "PoiRelation" array of a file, maps each object to a PoiRelation through the shared
 * Jackson mapper, and inserts it. Id, from POI, to POI and type are bound into ZPOIRELATION in
 * that order.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A relation between two POIs (ZPOIRELATION), such as a stop of a tour. The file holds
 * {"PoiRelation": [{"id", "from_poi", "to_poi", "type"}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiRelation extends BaseEntity {

    @JsonProperty("id")
    public int id;

    /**
     * Either "from_poi" or "from_attraction" fills this field, and "to_attraction" fills toPoi
     * below in the same way.
     */
    @JsonProperty("from_poi")
    @JsonAlias("from_attraction")
    public int fromPoi;

    @JsonProperty("to_poi")
    @JsonAlias("to_attraction")
    public int toPoi;

    @JsonProperty("type")
    public String type;

    public static void importJson(JSONObject object, DataSession session) throws Exception {
        JSONArray relations = object.optJSONArray("PoiRelation");
        // A missing array imports nothing, and entries that are not objects are skipped. Unknown
        // keys are ignored, and a missing POI id reads as 0.
        for (int i = 0; relations != null && i < relations.length(); i++) {
            JSONObject relation = relations.optJSONObject(i);
            if (relation != null) {
                session.insert(JsonMapper.getMapper().readValue(relation.toString(), PoiRelation.class), -1);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindInt(2, fromPoi);
        batch.bindInt(3, toPoi);
        batch.bindString(4, type);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZPOIRELATION ( ZIDMTRIP,ZFROMPOI,ZTOPOI,ZTYPE) VALUES (?,?,?,?)";
    }
}
