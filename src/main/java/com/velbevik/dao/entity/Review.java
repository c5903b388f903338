/*
 * Holds one POI review, read by Jackson or built on the device, and writes it to ZREVIEW. The POI
 * id comes from "attraction" or "Attraction", or from setPoi when the caller assigns it.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * A review of a POI (ZREVIEW): imported with the guide's POIs (the importer puts the POI id under
 * "Attraction"), or written on the device by the user (no id yet, a local id, see
 * model.Review.postReview) until a sync uploads it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Review extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("attraction")
    @JsonAlias("Attraction")
    public int poiId;

    @JsonProperty("attraction_id_share")
    public int poiIdShare;

    @JsonProperty("attraction_id_local")
    public String poiIdLocal;

    @JsonProperty("user_id")
    public int userId;

    @JsonProperty("rating")
    public float rating;

    @JsonProperty("text")
    public String text;

    @JsonProperty("name")
    public String name;

    @JsonProperty("language")
    public String language;

    /** Milliseconds. */
    @JsonProperty("created_at")
    public long createdAt;

    @JsonProperty("updated_at")
    public long updatedAt;

    /**
     * Bound to ZIDLOCAL; no JSON property name is declared for it.
     */
    public String localId;

    /**
     * Replaces the POI id read from JSON with the one the caller passes.
     */
    @Override
    public void setPoi(int poi) {
        this.poiId = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // A running index binds the twelve values, so their order here must match the column list
        // of getInsertSql. Moving one line shifts every column after it.
        int i = 1;
        batch.bindInt(i++, id);
        batch.bindInt(i++, userId);
        batch.bindInt(i++, poiId);
        batch.bindInt(i++, poiIdShare);
        batch.bindString(i++, poiIdLocal);
        batch.bindLong(i++, createdAt);
        // The float rating is widened to a double for binding.
        batch.bindDouble(i++, rating);
        batch.bindLong(i++, updatedAt);
        batch.bindString(i++, localId);
        batch.bindString(i++, language);
        batch.bindString(i++, name);
        batch.bindString(i++, text);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZREVIEW ( ZIDMTRIP,ZUSERID,ZPOI,ZPOIIDSHARE,ZPOIIDLOCAL,ZCREATEDAT,ZRATING,ZUPDATEDAT,ZIDLOCAL,ZLANGUAGE,ZNAME,ZTEXT)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
