/*
 * Imports a source configuration. It clears the configuration's ZSOURCECONFITEM rows and inserts
 * each source type into ZSOURCETYPE through Jackson. For a type that has a "SourceConfItem", it
 * also inserts a hand-built ConfRow linking the type to the configuration. bindValues writes the
 * two flags as 0 or 1.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A source type of the guide's content (ZSOURCETYPE; the links of a POI to its sources are
 * SourceEntity rows). The source configuration holds {"id": conf id, "SourceType": [{"id",
 * "name", "is_active", "visible", "ancillary", "SourceConfItem": {"id", "position",
 * "send_to_mobile", "visible", "source_conf_id"}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Source extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    /**
     * Read through NumericBooleanDeserializer, and left null when the key is missing.
     */
    @JsonProperty("is_active")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isActive;

    @JsonProperty("visible")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean visible;

    @JsonProperty("ancillary")
    public int ancillary;

    public static void importConf(String json, DataSession session) throws Exception {
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        // Only a positive conf id clears old items. Source types are replaced by id here, never
        // deleted.
        if (confId > 0) {
            session.execSQL("delete from ZSOURCECONFITEM where ZSOURCECONF=" + confId);
        }
        JSONArray types = conf.optJSONArray("SourceType");
        // Types may come under "Source" when "SourceType" is missing.
        if (types == null) {
            types = conf.optJSONArray("Source");
        }
        for (int i = 0; types != null && i < types.length(); i++) {
            // Entries that are not objects are skipped.
            JSONObject type = types.optJSONObject(i);
            if (type == null) {
                continue;
            }
            // Unknown keys, such as the nested "SourceConfItem", are ignored when the type row is
            // mapped.
            session.insert(JsonMapper.getMapper().readValue(type.toString(), Source.class), -1);
            JSONObject item = type.optJSONObject("SourceConfItem");
            if (item != null) {
                // The item's source_conf_id wins over the file's id. A missing "visible" reads as
                // 1, a missing position or send_to_mobile as 0, and ZSOURCETYPE is the parent
                // type's id.
                session.insert(new ConfRow(item.optInt("id"), item.optInt("position"), item.optInt("send_to_mobile"),
                        item.optInt("source_conf_id", confId), item.optInt("visible", 1), type.optInt("id")), -1);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        // Only an explicit false stores 0. A missing is_active or visible stays null and stores 1.
        batch.bindInt(2, Boolean.FALSE.equals(isActive) ? 0 : 1);
        batch.bindInt(3, Boolean.FALSE.equals(visible) ? 0 : 1);
        batch.bindInt(4, ancillary);
        batch.bindString(5, name);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZSOURCETYPE ( ZIDMTRIP,ZISACTIVE,ZVISIBLE,ZANCILLARY,ZNAME) VALUES (?,?,?,?,?)";
    }

    /** A row of ZSOURCECONFITEM. */
    static final class ConfRow extends BaseEntity {
        final int id;
        final int position;
        final int sendToMobile;
        final int confId;
        final int visible;
        final int sourceType;

        /**
         * The arguments follow the column order of getInsertSql, with visible between the conf id
         * and the source type. Swapping two int arguments still compiles and writes them to the
         * wrong columns.
         */
        ConfRow(int id, int position, int sendToMobile, int confId, int visible, int sourceType) {
            this.id = id;
            this.position = position;
            this.sendToMobile = sendToMobile;
            this.confId = confId;
            this.visible = visible;
            this.sourceType = sourceType;
        }

        @Override
        public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
            batch.bindInt(1, id);
            batch.bindInt(2, position);
            batch.bindInt(3, sendToMobile);
            batch.bindInt(4, confId);
            batch.bindInt(5, visible);
            batch.bindInt(6, sourceType);
        }

        @Override
        public String getInsertSql() {
            return "insert or replace into ZSOURCECONFITEM ( ZIDMTRIP,ZPOSITION,ZSEND_TO_MOBILE,ZSOURCECONF,ZVISIBLE,ZSOURCETYPE) VALUES (?,?,?,?,?,?)";
        }
    }
}
