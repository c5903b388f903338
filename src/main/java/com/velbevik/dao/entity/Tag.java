/*
 * Imports the tag configuration's main file and maps each tag object to a Tag row in ZTAG, then
 * writes that tag's nested configuration items through ConfItem. The configuration's old items are
 * deleted before any tag is written. ZTAG rows are only inserted or replaced here, never deleted.
 * When a tag is replaced, its selection survives through the subquery in the insert.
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
 * A POI tag of the guide (ZTAG). The main file of the tag configuration holds
 * {"id": conf id, "Tag": [{"id", "name", "sku", "visible", "TagConfItem": {"id", "tag_conf_id"}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Tag extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("sku")
    public String sku;

    @JsonProperty("visible")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean visible;

    @JsonProperty("id_share")
    public int idShare;

    /**
     * The tags and their configuration items; the items of the configuration are replaced, so a
     * tag dropped from the file leaves it.
     */
    public static void importConf(String json, DataSession session) throws Exception {
        // A blank text, as given for a skipped fetch, writes nothing and deletes nothing.
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        // A missing or zero id skips the delete, so old items stay while the new ones are added.
        if (confId > 0) {
            session.execSQL("delete from ZTAGCONFITEM where ZTAGCONF=" + confId);
        }
        JSONArray tags = conf.optJSONArray("Tag");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag != null) {
                session.insert(JsonMapper.getMapper().readValue(tag.toString(), Tag.class), -1);
                ConfItem.insertNested(tag, "Tag", confId, session);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindString(2, name);
        batch.bindString(3, sku);
        // A missing visible value counts as visible; only an explicit false writes 0.
        batch.bindInt(4, Boolean.FALSE.equals(visible) ? 0 : 1);
        batch.bindInt(5, idShare);
        // The id is bound a second time for the subquery that reads the existing ZISSELECTED; a
        // tag not yet stored gets 1.
        batch.bindInt(6, id);
    }

    /** The user's selection of the tag (ZISSELECTED) is kept. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZTAG ( ZIDMTRIP,ZNAME,ZSKU,ZVISIBLE,ZIDSHARE,ZISSELECTED) VALUES (?,?,?,?,?,"
                + "coalesce((SELECT ZISSELECTED FROM ZTAG WHERE ZIDMTRIP = ?),1))";
    }
}
