/*
 * Imports the article categories of a guide's category configuration and the items that link them
 * to it. importConf first clears the configuration's stored items. For each category it then
 * writes or replaces the ZARTICLECATEGORY row and passes the nested item to ConfItem.insertNested,
 * with the file's configuration id as fallback.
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
 * A category of the guide's articles (ZARTICLECATEGORY). The main file of the article category
 * configuration holds {"id": conf id, "ArticleCategory": [{"id", "name", "color", "symbol",
 * "guide", "is_active", "ArticleCategoryConfItem": {"id", "article_category_conf_id"}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ArticleCategory extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("is_active")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isActive;

    @JsonProperty("guide")
    public int guide;

    @JsonProperty("color")
    public String color;

    @JsonProperty("name")
    public String name;

    @JsonProperty("symbol")
    public String symbol;

    public static void importConf(String json, DataSession session) throws Exception {
        // A blank file imports nothing and leaves stored rows untouched.
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        // With no positive id nothing is cleared, so items stored from earlier files stay
        // alongside the new ones.
        if (confId > 0) {
            session.execSQL("delete from ZARTICLECATEGORYCONFITEM where ZARTICLECATEGORYCONF=" + confId);
        }
        JSONArray categories = conf.optJSONArray("ArticleCategory");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                session.insert(JsonMapper.getMapper().readValue(category.toString(), ArticleCategory.class), -1);
                // Runs after the category's own row; a category without a nested item gets no
                // link.
                ConfItem.insertNested(category, "ArticleCategory", confId, session);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        // Only an explicit false stores 0; a missing or null is_active counts as active (1).
        batch.bindInt(2, Boolean.FALSE.equals(isActive) ? 0 : 1);
        batch.bindInt(3, guide);
        batch.bindString(4, color);
        batch.bindString(5, name);
        batch.bindString(6, symbol);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZARTICLECATEGORY ( ZIDMTRIP,ZISACTIVE,ZGUIDE,ZCOLOR,ZNAME,ZSYMBOL) VALUES (?,?,?,?,?,?)";
    }
}
