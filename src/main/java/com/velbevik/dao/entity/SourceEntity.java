/*
 * Writes a source attribution to ZSOURCE, storing the kind of model it belongs to as a model id
 * plus a type label.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SourceEntity extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("external_link")
    public String externalLink;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("description")
    public int description;

    @JsonProperty("picture")
    public int picture;

    @JsonProperty("review")
    public int review;


    @JsonProperty("source_id")
    public int sourceId;

    /**
     * insertEntities passes cityId here, so any positive value makes bindValues take the poi
     * branch whatever the other links hold.
     */
    @Override
    public void setPoi(int poi) {
        this.poi = poi;
    }


    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        int i = 1;
        batch.bindInt(i++, id);
        // ZIDMTRIP gets id and ZSOURCETYPE gets sourceId.
        batch.bindInt(i++, sourceId);


        // The first positive link wins, in the order poi, review, description, picture. For
        // example, poi 0, review 12 and description 5 bind 12 with the label review, and when none
        // is positive, -1 is bound.
        if (poi > 0) {
            batch.bindInt(i++, poi);
            batch.bindString(i++, "poi");
        } else if (review > 0) {
            batch.bindInt(i++, review);
            batch.bindString(i++, "review");
        } else if (description > 0) {
            batch.bindInt(i++, description);
            batch.bindString(i++, "description");
        } else if (picture > 0) {
            batch.bindInt(i++, picture);
            batch.bindString(i++, "picture");
        } else {
            batch.bindInt(i++, -1);
            batch.bindString(i++, "unknow");
        }

        batch.bindString(i++, externalLink);


    }

    @Override
    public String getInsertSql() {
        return " insert or replace into ZSOURCE ( ZIDMTRIP,ZSOURCETYPE,ZMODELID,ZMODELTYPE,ZURL ) VALUES (?,?,?,?,?) ";
    }
}
