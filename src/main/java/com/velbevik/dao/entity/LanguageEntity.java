/*
 * Imports a language configuration document. importLanguages clears the ZLANGUAGECONFITEM rows of
 * that configuration, then inserts each element of its Language array as a LanguageEntity. Binding
 * a language first inserts its nested configuration item, tagged with the language id, and only
 * then fills the ZLANGUAGE row.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageEntity extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("position")
    public int position;

    @JsonProperty("code")
    public String code;

    @JsonProperty("name")
    public String name;

    @JsonProperty("LanguageConfItem")
    public LanguageConfItemEntity languageConfItem;

    /**
     * Blank input returns at once, and text that is not a JSON object makes the JSONObject
     * constructor throw.
     */
    public static void importLanguages(String data, DataSession dataFactory) throws Exception {
        if (CommonUtils.isBlank(data)) {
            return;
        }
        JSONObject jsonLangauge = new JSONObject(data);
        JSONArray languages = jsonLangauge.optJSONArray("Language");
        int languageConfId = jsonLangauge.optInt("id");
        // The delete runs only for a positive configuration id, so a document without an id adds
        // items without removing older ones.
        if (languageConfId > 0) {
            dataFactory.execSQL("delete from ZLANGUAGECONFITEM where ZLANGUAGECONF=" + String.valueOf(languageConfId));
        }
        if (languages != null) {
            languages.length();
        }
        int i;
        new EmptyHolder((byte) 0);
        for (i = 0; languages != null && i < languages.length(); i++) {
            dataFactory.insertJson(languages.optString(i), LanguageEntity.class);
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // The nested item is inserted before this row's own values are bound.
        if (languageConfItem != null) {
            languageConfItem.language=id;
            dataFactory.insert(languageConfItem, id);
        }
        batch.bindString(1, code);
        batch.bindString(2, name);
        batch.bindInt(3, id);
        batch.bindInt(4, position);
        // The id is bound twice: once as ZIDMTRIP and once for the subquery that reads the current
        // ZUSERLANGUAGE. Replacing language 7 therefore keeps its stored ZUSERLANGUAGE, while a
        // new id gets NULL.
        batch.bindInt(5, id);

    }

    @Override
    public String getInsertSql() {

        String query =
                "insert or replace into ZLANGUAGE ( ZCODE,ZNAME,ZIDMTRIP,ZPOSITION,ZUSERLANGUAGE) VALUES (?,?,?,?,(SELECT ZUSERLANGUAGE FROM ZLANGUAGE WHERE ZIDMTRIP = ?))";

        return query;
    }
}
