/*
 * Maps a picture record into ZPICTURE and chooses how the row points at its attraction.
 * getInsertSql, bind and getTypeKey each apply the same order of checks: a share id above zero,
 * then a non-blank local id, then the poi foreign key. The statement, the value bound in slot four
 * and the key therefore agree. bind also inserts any nested source entity through the session
 * first.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.databind.ServerDateSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Picture extends BaseEntity {
    @JsonProperty("id")
    public int id;

    @JsonProperty("copyright")
    public String copyright;

    @JsonProperty("copyright_owner")
    public String copyrightOwner;

    @JsonProperty("image_file_name")
    public String imageFileName;

    @JsonProperty("image_path")
    public String imagePath;

    @JsonProperty("image_updated_at")
    @JsonDeserialize(using = ServerDateSerializer.class)
    public long imageUpdatedAt;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("ModelSource")
    public SourceEntity modelSource;

    @JsonProperty("position")
    public int position;

    @JsonProperty("lang")
    public String lang;

    @JsonProperty("uri")
    public String uri;

    public double latitude = 0d;

    public double longitude = 0d;

    public String poiIdLocal;

    public int poiIdShare;

    /**
     * The three statements differ only in the fourth column: ZPOIIDSHARE, ZPOIIDLOCAL or ZPOI.
     */
    @Override
    public final String getInsertSql() {
        if (poiIdShare>0)      // use poi from share
            return "insert or replace into ZPICTURE ( ZUPDATEDAT,ZCOPYRIGHT,ZCOPYRIGHTOWNER,ZPOIIDSHARE, ZIMAGEFILENAME,ZIDMTRIP,ZPOSITION,ZLANGUAGE,ZURI,ZLATITUDE,ZLONGITUDE,ZISSYNC) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        else if (!CommonUtils.isBlank(poiIdLocal))   // use poi from local
            return "insert or replace into ZPICTURE ( ZUPDATEDAT,ZCOPYRIGHT,ZCOPYRIGHTOWNER,ZPOIIDLOCAL, ZIMAGEFILENAME,ZIDMTRIP,ZPOSITION,ZLANGUAGE,ZURI,ZLATITUDE,ZLONGITUDE,ZISSYNC) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        else  // use fk
            return "insert or replace into ZPICTURE ( ZUPDATEDAT,ZCOPYRIGHT,ZCOPYRIGHTOWNER,ZPOI, ZIMAGEFILENAME,ZIDMTRIP,ZPOSITION,ZLANGUAGE,ZURI,ZLATITUDE,ZLONGITUDE,ZISSYNC) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public final void bind(Batch b, int rank, DataSession session) throws Exception {
        if (modelSource!=null) {
            modelSource.picture = id;
            session.insert(modelSource, modelSource.picture);
        }
        // imageUpdatedAt holds milliseconds and is stored as seconds.
        b.bind(1, CommonUtils.secondsFromMillis(imageUpdatedAt));
        b.bind(2, copyright);
        b.bind(3, copyrightOwner);
        // This must stay in step with getInsertSql; if poiIdShare is 5 and poiIdLocal is also set,
        // the share id wins and the local id is ignored.
        if (poiIdShare>0)  // use poi from share
            b.bind(4, poiIdShare);
        else if (!CommonUtils.isBlank(poiIdLocal)) // use poi from local
            b.bind(4, poiIdLocal);
        else
            b.bind(4,  poi);
        b.bind(5, imageFileName);
        b.bind(6, id);
        b.bind(7, position);
        b.bind(8, CommonUtils.nullToEmpty(lang));
        b.bind(9, uri);
        b.bind(10, latitude);
        b.bind(11, longitude);
        // New or replaced rows always start with ZISSYNC 0.
        b.bind(12, 0);
    }

    /**
     * Each SQL variant gets its own suffix: poiIdShare 5 gives 3, a blank local id with no share
     * id gives 5, and a non-blank local id with no share id gives 4.
     */
    @Override
    public final String getTypeKey() {
        return getClass().getName()+(poiIdShare>0?"3":CommonUtils.isBlank(poiIdLocal)?"5":"4");
    }
}
