/*
 * Maps a guide's main JSON onto the guide row and, while binding it, writes the guide's cities,
 * bounding boxes and ancillaries. bindValues first binds the twenty-four parameters of the ZGUIDE
 * insert. It then inserts each child as its own row through the session and finally records the
 * guide's timestamp in the sync settings. The insert replaces the guide row but reads the
 * user-owned columns from the row being replaced, so they survive a re-import.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

/**
 * The main data of a guide (the "main" file of the guide index), read by DataSession.parseInto:
 * the guide's own row (ZGUIDE, with the ids of its configurations) and, written with it, its
 * cities and city areas ("City": ZCITY rows), the bounding boxes of the guide and its cities
 * ("BoundingBox") and its ancillaries ("Ancillary"). The user's choices on the guide (selected,
 * download status, update times) are kept; the stored timestamp is set once the rows are written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideBundle extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("sku")
    public String sku;

    @JsonProperty("name")
    public String name;

    @JsonProperty("guide_type")
    public String guideType;

    /**
     * These four flags go through flag(), so a missing value is stored as 0.
     */
    @JsonProperty("is_main")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isMain;

    @JsonProperty("has_city_filter")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasCityFilter;

    @JsonProperty("has_city_area_filter")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasCityAreaFilter;

    @JsonProperty("has_genius")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasGenius;

    @JsonProperty("ar_max_distance")
    public double arMaxDistance;

    /**
     * Written both to ZUPDATETIMESTAMP and, after the children, to the sync setting.
     */
    @JsonProperty("timestamp")
    public long timestamp;

    @JsonProperty("article_category_conf")
    public int articleCategoryConf;

    @JsonProperty("language_conf")
    public int languageConf;

    @JsonProperty("period_type_conf")
    public int periodTypeConf;

    @JsonProperty("price_category_conf")
    public int priceCategoryConf;

    @JsonProperty("screen_item_conf")
    public int screenItemConf;

    @JsonProperty("sort_key_conf")
    public int sortKeyConf;

    @JsonProperty("source_conf")
    public int sourceConf;

    @JsonProperty("subject_conf")
    public int subjectConf;

    @JsonProperty("tag_conf")
    public int tagConf;

    @JsonProperty("bounding_box")
    public int boundingBox;

    /**
     * Kept as raw JSON; each entry is read field by field in bindValues rather than mapped onto a
     * class.
     */
    @JsonProperty("City")
    public JsonNode cities;

    @JsonProperty("BoundingBox")
    public JsonNode boundingBoxes;

    /**
     * Mapped onto entities that are inserted with their own SQL.
     */
    @JsonProperty("Ancillary")
    public Ancillary[] ancillaries;

    private static int flag(Boolean value) {
        // Null and false both give 0.
        return Boolean.TRUE.equals(value) ? 1 : 0;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession session) throws Exception {
        // Bind order must match the column list of getInsertSql; the running index makes each line
        // one parameter.
        int i = 1;
        batch.bindInt(i++, id);
        batch.bindInt(i++, articleCategoryConf);
        batch.bindInt(i++, flag(hasCityAreaFilter));
        batch.bindInt(i++, flag(hasCityFilter));
        batch.bindInt(i++, flag(hasGenius));
        batch.bindInt(i++, flag(isMain));
        batch.bindInt(i++, languageConf);
        batch.bindInt(i++, periodTypeConf);
        batch.bindInt(i++, priceCategoryConf);
        batch.bindInt(i++, screenItemConf);
        batch.bindInt(i++, sortKeyConf);
        batch.bindInt(i++, sourceConf);
        batch.bindInt(i++, subjectConf);
        batch.bindInt(i++, tagConf);
        batch.bindInt(i++, boundingBox);
        batch.bindDouble(i++, arMaxDistance);
        batch.bindLong(i++, timestamp);
        batch.bindString(i++, guideType);
        batch.bindString(i++, name);
        batch.bindString(i++, sku);
        // Parameters 21 to 24 bind the guide id once for each subquery on the stored row.
        batch.bindInt(i++, id);
        batch.bindInt(i++, id);
        batch.bindInt(i++, id);
        batch.bindInt(i++, id);

        // the rows that belong to the guide
        for (int c = 0; cities != null && c < cities.size(); c++) {
            JsonNode city = cities.get(c);
            session.insert(new TableRow("insert or replace into ZCITY ( ZIDMTRIP,ZISMAIN,ZPOSITION,ZCURRENCY,ZGUIDE,ZPARENTREGION,ZREGIONTYPE,ZUPDATETIMESTAMP,ZNAME,ZSKU) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    city.path("id").asInt(), city.path("is_main").asInt(), city.path("position").asInt(),
                    city.path("currency").asInt(), city.path("guide").asInt(id), city.path("parent_region").asInt(),
                    city.path("region_type").asInt(), city.path("timestamp").asLong(), city.path("name").asText(null),
                    city.path("sku").asText(null)), -1);
        }
        for (int b = 0; boundingBoxes != null && b < boundingBoxes.size(); b++) {
            JsonNode box = boundingBoxes.get(b);
            // A box without "model_type" or "model_id" is taken as the guide's own, with "guide"
            // and this guide's id.
            session.insert(new TableRow("insert or replace into ZBOUNDINGBOX ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZCENTERLATITUDE,ZCENTERLONGITUDE,ZMAXLATITUDE,ZMAXLONGITUDE,ZMAXZOOM,ZMINLATITUDE,ZMINLONGITUDE,ZMINZOOM,ZMAPPACKAGE,ZISTOPTEN) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    box.path("id").asInt(), box.path("model_type").asText("guide"), box.path("model_id").asInt(id),
                    box.path("center_latitude").asDouble(), box.path("center_longitude").asDouble(),
                    box.path("max_latitude").asDouble(), box.path("max_longitude").asDouble(), box.path("max_zoom").asDouble(),
                    box.path("min_latitude").asDouble(), box.path("min_longitude").asDouble(), box.path("min_zoom").asDouble(),
                    box.path("map_package").asText(null), box.path("is_top_ten").asInt()), -1);
        }
        for (int a = 0; ancillaries != null && a < ancillaries.length; a++) {
            // Each ancillary uses its own insert SQL and is inserted after the cities and boxes.
            session.insert(ancillaries[a], -1);
        }
        // The setting is an int, so the cast keeps only the low 32 bits of the timestamp.
        session.setInt(SyncSettings.timestampKey(), (int) timestamp);
    }

    @Override
    public String getInsertSql() {
        // A new guide's download status falls back to 2, STATUS_DOWNLOADING, and its selected,
        // user update and travel update columns stay null.
        return "insert or replace into ZGUIDE ( ZIDMTRIP,ZARTICLECATEGORYCONF,ZHASCITYAREAFILTER,ZHASCITYFILTER,ZHASGENIUS,ZISMAIN,"
                + "ZLANGUAGECONF,ZPERIODTYPECONF,ZPRICECATEGORYCONF,ZSCREENITEMCONF,ZSORTKEYCONF,ZSOURCECONF,ZSUBJECTCONF,ZTAGCONF,"
                + "ZBOUNDINGBOX,ZAR_MAX_DISTANCE,ZUPDATETIMESTAMP,ZGUIDETYPE,ZNAME,ZSKU,"
                + "ZISSELECTED,ZUSERUPDATE,ZDOWNLOADSTATUS,ZTRAVELUPDATE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                + "(SELECT ZISSELECTED FROM ZGUIDE WHERE ZIDMTRIP = ?),"
                + "(SELECT ZUSERUPDATE FROM ZGUIDE WHERE ZIDMTRIP = ?),"
                + "coalesce((SELECT ZDOWNLOADSTATUS FROM ZGUIDE WHERE ZIDMTRIP = ?),2),"
                + "(SELECT ZTRAVELUPDATE FROM ZGUIDE WHERE ZIDMTRIP = ?))";
    }
}
