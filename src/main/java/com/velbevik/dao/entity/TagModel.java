/*
 * Writes one link between a tag and a POI into ZMODELTAG with the model type fixed to poi. The POI
 * id comes from the JSON attraction field unless the importer sets it through setPoi.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * A tag of a POI (ZMODELTAG row of model type 'poi'), imported with its POI.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TagModel extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("tag")
    public int tag;

    @JsonProperty("attraction")
    public int poi;

    /**
     * Overwrites the parsed attraction value, so the parent POI the importer passes wins over the
     * file's field.
     */
    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindString(2, "poi");
        batch.bindInt(3, poi);
        // ZMODELIDSHARE is always written as 0 for these links.
        batch.bindInt(4, 0);
        batch.bindInt(5, tag);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZMODELTAG ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZMODELIDSHARE,ZTAG) VALUES (?,?,?,?,?)";
    }
}
