/*
 * Writes configuration link rows and the localized names of a guide's models. A ConfItem is one
 * link row whose table and column names are built from its type, so a single class serves every
 * simple configuration. insertNested builds one from the item nested in a model's JSON. The static
 * importers walk a language file's arrays by type and turn each item's name into a LocalizedText
 * whose model type is the type in snake case, produced by modelType.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;
import com.velbevik.tools.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A configuration item linking a model to a configuration of the guide: a row of
 * Z&lt;TYPE&gt;CONFITEM (ZIDMTRIP, Z&lt;TYPE&gt;CONF, Z&lt;TYPE&gt;) for the simple configurations
 * (tags, price categories, article categories). Its static importers read the language files of
 * the configurations: the names of their models in one language, stored as LocalizedText.
 */
public final class ConfItem extends BaseEntity {

    /** Type key as in the JSON ("Tag", "PriceCategory", "ArticleCategory"). */
    public final String type;
    /**
     * For type "Tag", id goes to ZIDMTRIP, confId to ZTAGCONF and modelId to ZTAG, in that bind
     * order.
     */
    public final int id;
    public final int confId;
    public final int modelId;

    public ConfItem(String type, int id, int confId, int modelId) {
        this.type = type;
        this.id = id;
        this.confId = confId;
        this.modelId = modelId;
    }

    /**
     * Writes the configuration item nested in a model's JSON under "&lt;type&gt;ConfItem"; its
     * configuration id is the item's "&lt;type_in_snake_case&gt;_conf_id", else the file's.
     */
    static void insertNested(JSONObject model, String type, int fileConfId, DataSession session) throws Exception {
        // Example: type "ArticleCategory" reads "ArticleCategoryConfItem" and then its
        // "article_category_conf_id", falling back to the file's id; the model's "id" becomes
        // modelId.
        JSONObject item = model.optJSONObject(type + "ConfItem");
        if (item == null) {
            return;
        }
        int confId = item.optInt(modelType(type) + "_conf_id", fileConfId);
        session.insert(new ConfItem(type, item.optInt("id"), confId, model.optInt("id")), -1);
    }

    /** Names of tags (or another type) in the language of the file. */
    public static void importItems(String json, String type, DataSession session) throws Exception {
        if (!CommonUtils.isBlank(json)) {
            importNames(new JSONObject(json), type, session);
        }
    }

    /** Names of sort keys in the language of the file. */
    public static void importSortable(String json, String type, DataSession session) throws Exception {
        // Takes the same path as importItems; the type alone decides the model type of the stored
        // names.
        importItems(json, type, session);
    }

    /** Names of period types in the language of the file. */
    public static void importPeriodic(String json, String type, DataSession session) throws Exception {
        importItems(json, type, session);
    }

    /**
     * The names a language file gives the guide's models outside the configurations: the guide,
     * its cities and city areas, ancillaries and source types.
     */
    public static void importLabels(JSONObject object, DataSession session) throws Exception {
        // Each type's array is read from the same object, so one file can carry all six; a missing
        // array adds nothing.
        String[] types = {"Guide", "City", "CityArea", "Ancillary", "SourceType", "Type"};
        for (String type : types) {
            importNames(object, type, session);
        }
    }

    /**
     * The array of the type in the object: each item's "name" (its "Translation" object's name when
     * it has one) stored as the text of the model "id" in the file's "language".
     */
    static void importNames(JSONObject object, String type, DataSession session) throws Exception {
        if (object == null) {
            return;
        }
        JSONArray items = object.optJSONArray(type);
        // Each item may override this with its own "language"; an item with neither is skipped.
        String language = object.optString("language", null);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONObject translation = item.optJSONObject("Translation");
            // When a Translation object is present it supplies both name and language, and the
            // item's own values are then ignored.
            String name = translation != null ? translation.optString("name", null) : item.optString("name", null);
            String itemLanguage = translation != null ? translation.optString("language", language) : item.optString("language", language);
            if (name == null || itemLanguage == null) {
                continue;
            }
            LocalizedText text = new LocalizedText(modelType(type), item.optInt("id"), itemLanguage, name);
            // 0 when the item has no "id_share".
            text.modelIdShare = item.optInt("id_share", 0);
            session.insert(text, -1);
        }
    }

    /** "PeriodType" gives "period_type", the model type of ZTRANSLATION. */
    static String modelType(String type) {
        // Splits only where a lowercase letter meets a capital, then lowercases: "CityArea" gives
        // "city_area" and "Tag" gives "tag".
        return type.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
    }

    private String table() {
        return type.toUpperCase(Locale.US);
    }

    @Override
    public String getTypeKey() {
        // Carries the type, so each type has its own key, just as its insert SQL differs by table.
        return "ConfItem." + type;
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindInt(2, confId);
        batch.bindInt(3, modelId);
    }

    @Override
    public String getInsertSql() {
        String table = table();
        // Example: type "PriceCategory" gives ZPRICECATEGORYCONFITEM with columns ZIDMTRIP,
        // ZPRICECATEGORYCONF and ZPRICECATEGORY.
        return "insert or replace into Z" + table + "CONFITEM ( ZIDMTRIP,Z" + table + "CONF,Z" + table + ") VALUES (?,?,?)";
    }
}
