/*
 * Holds a user's review of a POI as plain fields filled by the review screens and writes it as one
 * ZUSERREVIEW row. The parent row can set the POI through setPoi.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

/**
 * The user's own rating and review of a POI of a voyage (ZUSERREVIEW), as the review screens
 * load and save it.
 */
public final class UserReview extends BaseEntity {
    /** The POI's row id in the lists. */
    public int id;
    public int poiId;
    public int poiIdShare;
    public String name;
    public String text;
    public float rating;
    public int user_id;
    public int voyage_id;
    /** Milliseconds. */
    public long createdAt;
    public long updatedAt;

    @Override
    public void setPoi(int poi) {
        this.poiId = poi;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // The counter keeps the binding order equal to the column list in getInsertSql, so a new
        // column must go at the same place in both. The id field is not written.
        int i = 1;
        batch.bindInt(i++, user_id);
        batch.bindInt(i++, voyage_id);
        batch.bindInt(i++, poiId);
        batch.bindInt(i++, poiIdShare);
        batch.bindLong(i++, createdAt);
        batch.bindLong(i++, updatedAt);
        // The float rating is widened to a double when bound.
        batch.bindDouble(i++, rating);
        batch.bindString(i++, name);
        batch.bindString(i++, text);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZUSERREVIEW ( ZUSERID,ZVOYAGEID,ZPOI,ZPOIIDSHARE,ZCREATEDAT,ZUPDATEDAT,ZRATING,ZNAME,ZTEXT)"
                + " VALUES (?,?,?,?,?,?,?,?,?)";
    }
}
