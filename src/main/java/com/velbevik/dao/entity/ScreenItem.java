/*
 * Imports a guide screen item configuration. It deletes the configuration's ZGUIDESCREENITEM rows,
 * maps each item with Jackson, and inserts it, filling in the configuration id where the item has
 * none. bindValues fills the nine placeholders of getInsertSql in column order, and any link the
 * item lacks binds as 0.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An item of the guide home (ZGUIDESCREENITEM): a subject, category, article category, ancillary
 * or a specific screen, in its position. The screen item configuration holds {"id": conf id,
 * "GuideScreenItem": [{"id", "position", "subject", "category", "article_category", "ancillary",
 * "guide", "specific"}]}; its items replace those of the configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScreenItem extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("position")
    public int position;

    @JsonProperty("screen_item_conf_id")
    public int confId;

    @JsonProperty("ancillary")
    public int ancillary;

    @JsonProperty("article_category")
    public int articleCategory;

    @JsonProperty("category")
    public int category;

    @JsonProperty("guide")
    public int guide;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("specific")
    public String specific;

    public static void importConf(String json, DataSession session) throws Exception {
        // A blank string changes nothing.
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        // Rows are cleared only for a positive conf id, so a configuration without "id" adds its
        // items beside the old ones.
        if (confId > 0) {
            session.execSQL("delete from ZGUIDESCREENITEM where ZSCREENITEMCONF=" + confId);
        }
        JSONArray items = conf.optJSONArray("GuideScreenItem");
        // Items may come under "ScreenItem" when "GuideScreenItem" is missing. With neither key,
        // nothing is inserted after the delete.
        if (items == null) {
            items = conf.optJSONArray("ScreenItem");
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Entries that are not objects are skipped above, and unknown keys are ignored by the
            // class annotation.
            ScreenItem entity = JsonMapper.getMapper().readValue(item.toString(), ScreenItem.class);
            // A positive screen_item_conf_id on the item wins; otherwise the file's id is used.
            // For example, an item without that key in a configuration with id 7 is stored with
            // ZSCREENITEMCONF 7.
            if (entity.confId <= 0) {
                entity.confId = confId;
            }
            session.insert(entity, -1);
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindInt(2, position);
        batch.bindInt(3, confId);
        batch.bindInt(4, ancillary);
        batch.bindInt(5, articleCategory);
        batch.bindInt(6, category);
        batch.bindInt(7, guide);
        batch.bindInt(8, subject);
        batch.bindString(9, specific);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZGUIDESCREENITEM ( ZIDMTRIP,ZPOSITION,ZSCREENITEMCONF,ZANCILLARY,ZARTICLECATEGORY,ZCATEGORY,ZGUIDE,ZSUBJECT,ZSPECIFIC) VALUES (?,?,?,?,?,?,?,?,?)";
    }
}
