/*
 * Maps one booking-contact entry of a POI from JSON and writes it as a ZBOOKINGINFO row. insertSql
 * lists five columns and bindValues fills the five placeholders in that same order, so a column
 * added to one must be added at the same position in the other.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 *
 * Module entity BookingInfo
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class BookingInfo extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("email")
    public String email;

    @JsonProperty("phone")
    public String phone;

    @JsonProperty("website")
    public String website;

    /**
     * The JSON key "attraction" carries the id of the owning POI; setPoi can overwrite it, and it
     * is written to ZPOI.
     */
    @JsonProperty("attraction")
    public int poi;


    /**
     * Positions 1 to 5 follow the column list in insertSql: website, POI id, phone, booking id,
     * email.
     */
    @Override
    public final void bindValues(Batch statement, int state, DataSession session) throws Exception {
        //ZWEBSITE
        statement.bindString(1, website);
        //ZPOI
        statement.bindLong(2, poi);
        //ZPHONE
        statement.bindString(3, phone);
        //ZIDMTRIP
        statement.bindLong(4, id);
        //ZEMAIL
        statement.bindString(5, email);

    }

    @Override
    public final void setPoi(int poiId) {
        poi = poiId;
    }

    @Override
    public final String insertSql() {
        final StringBuilder sb = new StringBuilder();

        // With "insert or replace", a row that conflicts with an existing one replaces it instead
        // of raising an error.
        sb.append("insert or replace into ZBOOKINGINFO ( ");
        //ZWEBSITE
        sb.append("ZWEBSITE").append(",");
        //ZPOI
        sb.append("ZPOI").append(",");
        //ZPHONE
        sb.append("ZPHONE").append(",");
        //ZIDMTRIP
        sb.append("ZIDMTRIP").append(",");
        //ZEMAIL
        sb.append("ZEMAIL");

        sb.append(") VALUES (");
        //ZWEBSITE
        sb.append("?,");
        //ZPOI
        sb.append("?,");
        //ZPHONE
        sb.append("?,");
        //ZIDMTRIP
        sb.append("?,");
        //ZEMAIL
        sb.append("?");
        sb.append(")");
        return sb.toString();
    }
}
