/*
 * Imports the price category configuration. It first clears the configuration's item rows, then
 * for each category inserts its ZPRICECATEGORY row and hands the category object, with the conf
 * id, to ConfItem.insertNested. Names from language files go through ConfItem.importNames under
 * the "PriceCategory" key.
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
 * A price category of POIs (ZPRICECATEGORY: adult, child, …). The main file of the price category
 * configuration holds {"id": conf id, "PriceCategory": [{"id", "name", "PriceCategoryConfItem":
 * {"id", "price_category_conf_id"}}]}; a language file {"language", "PriceCategory": [{"id",
 * "name"}]} gives their names in that language (model type "price_category").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PriceCategory extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    public static void importConf(String json, DataSession session) throws Exception {
        // A blank configuration string changes nothing.
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        // Old items are deleted only when the configuration has a positive id. Without one, the
        // new rows are added beside any existing ones, and categories themselves are only replaced
        // by id, never deleted.
        if (confId > 0) {
            session.execSQL("delete from ZPRICECATEGORYCONFITEM where ZPRICECATEGORYCONF=" + confId);
        }
        JSONArray categories = conf.optJSONArray("PriceCategory");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                // For each category, in file order, the category row is written before its nested
                // item.
                session.insert(JsonMapper.getMapper().readValue(category.toString(), PriceCategory.class), -1);
                ConfItem.insertNested(category, "PriceCategory", confId, session);
            }
        }
    }

    public static void importJson(JSONObject object, DataSession session) throws Exception {
        ConfItem.importNames(object, "PriceCategory", session);
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindString(2, name);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZPRICECATEGORY ( ZIDMTRIP,ZNAME) VALUES (?,?)";
    }
}
