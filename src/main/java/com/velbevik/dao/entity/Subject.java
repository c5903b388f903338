/*
 * Imports the subject configuration in one pass over its subjects. Each subject row goes in
 * through Jackson and getInsertSql, while its configuration item, categories, category items and
 * period type links go in as TableRow statements built from the JSON numbers. Language files only
 * update the ZNAME of existing subjects and categories, matched by id. Flags the user sets on
 * subjects and categories are read back from the rows being replaced, so re-importing keeps them.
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
 * A subject of the guide (ZSUBJECT: sights, restaurants, hotels…) with its POI categories
 * (ZCATEGORY). The main file of the subject configuration holds {"id": conf id, "Subject":
 * [{"id", "name", "color", "symbol", "type", "sort_key_conf", "ancillary", "SubjectConfItem":
 * {"id", "position", "show_on_map", "show_picture", "show_rating", "is_in_genius_fav"},
 * "Category": [{"id", "name", "symbol", "SubjectConfCategoryItem": {"id", "position",
 * "is_in_genius", "max_num_genius", "duration", "intensity_weight"}}], "PeriodTypeSubject":
 * [{"id", "period_type"}]}]}. A language file {"language", "Subject": [{"id", "name",
 * "Category": [{"id", "name"}]}]} names them in that language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Subject extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("sort_key_conf")
    public int sortKeyConf;

    @JsonProperty("ancillary")
    public int ancillary;

    @JsonProperty("color")
    public String color;

    @JsonProperty("name")
    public String name;

    @JsonProperty("symbol")
    public String symbol;

    @JsonProperty("type")
    public String type;

    /**
     * The subjects, their categories and the configuration's items; the items of the
     * configuration are replaced, the user's choices on subjects and categories are kept.
     */
    public static void importConf(String json, DataSession session) throws Exception {
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        if (confId > 0) {
            // Only the two item tables are cleared, and only for a positive conf id. Subjects,
            // categories and period type links are replaced by id and never deleted here.
            session.execSQL("delete from ZSUBJECTCONFITEM where ZSUBJECTCONF=" + confId);
            session.execSQL("delete from ZSUBJECTCONFCATEGORYITEM where ZSUBJECTCONF=" + confId);
        }
        JSONArray subjects = conf.optJSONArray("Subject");
        for (int i = 0; subjects != null && i < subjects.length(); i++) {
            JSONObject subject = subjects.optJSONObject(i);
            if (subject == null) {
                continue;
            }
            // The subject id is kept to link its item, categories and period types below.
            int subjectId = subject.optInt("id");
            session.insert(JsonMapper.getMapper().readValue(subject.toString(), Subject.class), -1);

            JSONObject item = subject.optJSONObject("SubjectConfItem");
            // itemId is 0 when the subject has no item, so category items that lack
            // subject_conf_item_id then link to 0.
            int itemId = item != null ? item.optInt("id") : 0;
            if (item != null) {
                // A missing show_on_map, show_picture or show_rating reads as 1, and a missing
                // is_in_genius_fav or position as 0. The item's own subject_conf_id wins over the
                // file's id.
                session.insert(new TableRow("insert or replace into ZSUBJECTCONFITEM ( ZIDMTRIP,ZIS_IN_GENIUS_FAV,ZPOSITION,ZSHOW_ON_MAP,ZSHOW_PICTURE,ZSHOW_RATING,ZSUBJECTCONF,ZSUBJECT) VALUES (?,?,?,?,?,?,?,?)",
                        itemId, item.optInt("is_in_genius_fav"), item.optInt("position"), item.optInt("show_on_map", 1),
                        item.optInt("show_picture", 1), item.optInt("show_rating", 1), item.optInt("subject_conf_id", confId), subjectId), -1);
            }

            JSONArray categories = subject.optJSONArray("Category");
            for (int j = 0; categories != null && j < categories.length(); j++) {
                JSONObject category = categories.optJSONObject(j);
                if (category == null) {
                    continue;
                }
                int categoryId = category.optInt("id");
                // categoryId is bound twice: once as the key, and once for the subquery that reads
                // ZISSELECTED from the row about to be replaced. A category the user turned off
                // therefore stays 0, and a new one starts at 1.
                session.insert(new TableRow("insert or replace into ZCATEGORY ( ZIDMTRIP,ZSUBJECT,ZNAME,ZSYMBOL,ZISSELECTED) VALUES (?,?,?,?,coalesce((SELECT ZISSELECTED FROM ZCATEGORY WHERE ZIDMTRIP = ?),1))",
                        categoryId, subjectId, category.optString("name", null), category.optString("symbol", null), categoryId), -1);
                JSONObject categoryItem = category.optJSONObject("SubjectConfCategoryItem");
                if (categoryItem != null) {
                    // The category item links to the subject's conf item unless it names its own.
                    // Duration and intensity weight default to 0.0.
                    session.insert(new TableRow("insert or replace into ZSUBJECTCONFCATEGORYITEM ( ZIDMTRIP,ZIS_IN_GENIUS,ZMAX_NUM_GENIUS,ZPOSITION,ZSUBJECTCONF,ZCATEGORY,ZSUBJECTCONFITEM,ZDURATION,ZINTENSITY_WEIGHT) VALUES (?,?,?,?,?,?,?,?,?)",
                            categoryItem.optInt("id"), categoryItem.optInt("is_in_genius"), categoryItem.optInt("max_num_genius"),
                            categoryItem.optInt("position"), categoryItem.optInt("subject_conf_id", confId), categoryId,
                            categoryItem.optInt("subject_conf_item_id", itemId), categoryItem.optDouble("duration", 0),
                            categoryItem.optDouble("intensity_weight", 0)), -1);
                }
            }

            JSONArray periodTypes = subject.optJSONArray("PeriodTypeSubject");
            for (int j = 0; periodTypes != null && j < periodTypes.length(); j++) {
                JSONObject periodType = periodTypes.optJSONObject(j);
                if (periodType != null) {
                    // Each period type link is keyed by its own id and points at the subject.
                    session.insert(new TableRow("insert or replace into ZPERIODTYPESUBJECT ( ZIDMTRIP,ZPERIODTYPE,ZSUBJECT) VALUES (?,?,?)",
                            periodType.optInt("id"), periodType.optInt("period_type"), subjectId), -1);
                }
            }
        }
    }

    /** The names of subjects and categories in the file's language, the ones the lists show. */
    public static void importJson(JSONObject object, DataSession session) throws Exception {
        // Categories are renamed both inside each subject and from a top-level "Category" array,
        // so either file layout works.
        JSONArray subjects = object.optJSONArray("Subject");
        for (int i = 0; subjects != null && i < subjects.length(); i++) {
            JSONObject subject = subjects.optJSONObject(i);
            if (subject == null) {
                continue;
            }
            rename("ZSUBJECT", subject, session);
            JSONArray categories = subject.optJSONArray("Category");
            for (int j = 0; categories != null && j < categories.length(); j++) {
                rename("ZCATEGORY", categories.optJSONObject(j), session);
            }
        }
        JSONArray categories = object.optJSONArray("Category");
        for (int j = 0; categories != null && j < categories.length(); j++) {
            rename("ZCATEGORY", categories.optJSONObject(j), session);
        }
    }

    private static void rename(String table, JSONObject model, DataSession session) throws Exception {
        // Null entries and models without a positive id are skipped, since the update needs an id
        // to match.
        if (model == null || model.optInt("id") <= 0) {
            return;
        }
        // The name in a nested "Translation" object wins over the model's own name. When that
        // object has no name, nothing is updated, even if the model has one.
        String name = model.optJSONObject("Translation") != null
                ? model.optJSONObject("Translation").optString("name", null) : model.optString("name", null);
        if (name != null) {
            // Single quotes are doubled for the SQL literal, so "Bar's" becomes 'Bar''s'.
            session.execSQL("update " + table + " set ZNAME='" + name.replace("'", "''") + "' where ZIDMTRIP=" + model.optInt("id"));
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Positions 8 to 10 bind the id again for the three subqueries of getInsertSql, so they
        // must stay bound to the id whenever the columns change.
        batch.bindInt(1, id);
        batch.bindInt(2, sortKeyConf);
        batch.bindInt(3, ancillary);
        batch.bindString(4, color);
        batch.bindString(5, name);
        batch.bindString(6, symbol);
        batch.bindString(7, type);
        batch.bindInt(8, id);
        batch.bindInt(9, id);
        batch.bindInt(10, id);
    }

    /** The subject's active, selected and geofence flags are kept across imports. */
    @Override
    public String getInsertSql() {
        // The subqueries run before the old row is replaced, so an existing subject 5 with
        // ZISACTIVE 0 keeps 0. A new subject gets active 1, selected 1 and geofence 0.
        return "insert or replace into ZSUBJECT ( ZIDMTRIP,ZSORTKEYCONF,ZANCILLARY,ZCOLOR,ZNAME,ZSYMBOL,ZTYPE,ZISACTIVE,ZISSELECTEDBYUSER,ZAGEOFENCEACTIVE) VALUES (?,?,?,?,?,?,?,"
                + "coalesce((SELECT ZISACTIVE FROM ZSUBJECT WHERE ZIDMTRIP = ?),1),"
                + "coalesce((SELECT ZISSELECTEDBYUSER FROM ZSUBJECT WHERE ZIDMTRIP = ?),1),"
                + "coalesce((SELECT ZAGEOFENCEACTIVE FROM ZSUBJECT WHERE ZIDMTRIP = ?),0))";
    }
}
