/*
 * Maps one translated name to a ZTRANSLATION row. It imports a language file's "Translation" and
 * "Description" arrays by handing each item, as JSON text, to DataSession.insertJson with the
 * class that binds it. Each item gets the file's language before it is inserted, and bindValues
 * fills the seven placeholders of getInsertSql in column order.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;

/**
 * The name of any model in one language (ZTRANSLATION), told by its model type ("guide", "city",
 * "tag", "sort_key", "period_type", "article_category", …) and model id. A text without its own
 * id is keyed by its model id, so each model keeps one name per language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LocalizedText extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("model_type")
    @JsonAlias("modelType")
    public String modelType;

    @JsonProperty("model_id")
    @JsonAlias("modelId")
    public int modelId;

    @JsonProperty("model_id_share")
    public int modelIdShare;

    @JsonProperty("language")
    public String language;

    @JsonProperty("name")
    public String name;

    public LocalizedText() {
    }

    public LocalizedText(String modelType, int modelId, String language, String name) {
        this.modelType = modelType;
        this.modelId = modelId;
        this.language = language;
        this.name = name;
    }

    /**
     * Imports the texts of a language file: its "Translation" array (each item naming its model
     * type and id; the file's "language" when an item has none) and its "Description" array (the
     * HTML texts of articles and POIs).
     */
    public static void importJson(JSONObject object, DataSession session) throws Exception {
        // A null file imports nothing.
        if (object == null) {
            return;
        }
        String language = object.optString("language", null);
        JSONArray texts = object.optJSONArray("Translation");
        for (int i = 0; texts != null && i < texts.length(); i++) {
            JSONObject text = texts.optJSONObject(i);
            if (text == null) {
                continue;
            }
            // The language is written into the item object itself, so the caller's JSONObject is
            // changed. When the file has no language either, the item is inserted without one.
            if (!text.has("language") && language != null) {
                text.put("language", language);
            }
            session.insertJson(text.toString(), LocalizedText.class);
        }
        JSONArray descriptions = object.optJSONArray("Description");
        for (int i = 0; descriptions != null && i < descriptions.length(); i++) {
            JSONObject description = descriptions.optJSONObject(i);
            if (description == null) {
                continue;
            }
            // Descriptions get the same language default as translations.
            if (!description.has("language") && language != null) {
                description.put("language", language);
            }
            session.insertJson(description.toString(), Description.class);
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // When the text has no id of its own, the model id becomes the row key: id 0 and model id
        // 42 bind 42 as ZIDMTRIP, so a later text for model 42 without an id gets the same key.
        batch.bindInt(1, id > 0 ? id : modelId);
        batch.bindString(2, modelType);
        batch.bindInt(3, modelId);
        batch.bindInt(4, modelIdShare);
        batch.bindString(5, language);
        // ZNAME keeps the name as given, and the next column gets a folded copy. NFD splits "é"
        // into "e" plus a combining mark, \p{M} removes the mark, and lower-casing then gives "e".
        // A blank or null name is bound unchanged.
        batch.bindString(6, name);
        // accents dropped, as in Translation, so searches match names typed without them
        batch.bindString(7, CommonUtils.isBlank(name) ? name
                : Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase());
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZTRANSLATION ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZMODELIDSHARE,ZLANGUAGE,ZNAME,ZNAME_NFD) VALUES (?,?,?,?,?,?,?)";
    }
}
