/*
 * Holds one ZHOTELDESCRIPTION row, mapped from JSON and written or replaced by its id, with the
 * POI id, text type, body and language.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * The hotel text of an accommodation POI in one language (ZHOTELDESCRIPTION); the importer puts
 * the POI id under "Attraction".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class HotelDescription extends BaseEntity {

    @JsonProperty("id")
    public int id;

    /**
     * Reads "attraction" or "Attraction"; setPoi can overwrite the value after mapping.
     */
    @JsonProperty("attraction")
    @JsonAlias("Attraction")
    public int poi;

    /**
     * A missing type binds 0.
     */
    @JsonProperty("type")
    public int type;

    @JsonProperty("body")
    public String body;

    @JsonProperty("language")
    public String language;

    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Five bindings in the column order of getInsertSql; the two must change together.
        batch.bindInt(1, id);
        batch.bindInt(2, poi);
        batch.bindInt(3, type);
        batch.bindString(4, body);
        batch.bindString(5, language);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZHOTELDESCRIPTION ( ZIDMTRIP,ZPOI,ZTYPE,ZBODY,ZLANGUAGE) VALUES (?,?,?,?,?)";
    }
}
