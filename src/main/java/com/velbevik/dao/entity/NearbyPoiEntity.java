/*
 * Links a POI to a nearby POI in ZNEARBYPOI: the attraction id from JSON fills ZPOI, the record id
 * fills ZIDMTRIP and nearby_poi_id fills ZNEARBYZPOI.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class NearbyPoiEntity extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("nearby_poi_id")
    public int nearbyPoiId;

    @JsonProperty("attraction")
    public int poi;

    /**
     * SqliteDataStore.insertEntities calls this with its cityId argument, replacing the parsed
     * attraction id before binding.
     */
    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, poi);
        batch.bindInt(2, id);
        batch.bindInt(3, nearbyPoiId);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZNEARBYPOI ( ZPOI,ZIDMTRIP,ZNEARBYZPOI) VALUES (?,?,?)";
    }
}
