/*
 * Imports a sort key configuration. It clears the configuration's ZSORTKEYCONFITEM rows, then
 * inserts every sort key into ZSORTKEY. When a key carries a "SortKeyConfItem", it also inserts a
 * ConfRow linking that key to the configuration; the ConfRow is built by hand from the item's
 * numbers rather than through Jackson.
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
 * A sort key of POI lists (ZSORTKEY). The main file of a sort key configuration holds
 * {"id": conf id, "SortKey": [{"id", "name", "sort_key", "SortKeyConfItem": {"id", "ascend",
 * "default_key", "sort_key_conf_id"}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SortKey extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("sort_key")
    public String sortKey;

    public static void importConf(String json, DataSession session) throws Exception {
        if (CommonUtils.isBlank(json)) {
            return;
        }
        JSONObject conf = new JSONObject(json);
        int confId = conf.optInt("id");
        // Only a positive conf id clears old items. Sort keys themselves are replaced by id here,
        // never deleted.
        if (confId > 0) {
            session.execSQL("delete from ZSORTKEYCONFITEM where ZSORTKEYCONF=" + confId);
        }
        JSONArray keys = conf.optJSONArray("SortKey");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject key = keys.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (key == null) {
                continue;
            }
            session.insert(JsonMapper.getMapper().readValue(key.toString(), SortKey.class), -1);
            JSONObject item = key.optJSONObject("SortKeyConfItem");
            if (item != null) {
                // The item's sort_key_conf_id wins over the file's id, and ZSORTKEY is the parent
                // key's id; a missing ascend or default_key reads as 0. For key 3 in configuration
                // 9, with an item lacking sort_key_conf_id, the row links key 3 to configuration
                // 9.
                session.insert(new ConfRow(item.optInt("id"), item.optInt("ascend"), item.optInt("default_key"),
                        item.optInt("sort_key_conf_id", confId), key.optInt("id")), -1);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        batch.bindInt(1, id);
        batch.bindString(2, name);
        batch.bindString(3, sortKey);
    }

    @Override
    public String getInsertSql() {
        return "insert or replace into ZSORTKEY ( ZIDMTRIP,ZNAME,ZSORTKEY) VALUES (?,?,?)";
    }

    /** A row of ZSORTKEYCONFITEM: the key's order and whether it is the default of its list. */
    static final class ConfRow extends BaseEntity {
        final int id;
        final int ascend;
        final int defaultKey;
        final int confId;
        final int sortKey;

        /**
         * The arguments follow the column order of getInsertSql, so callers must pass the conf id
         * before the sort key id. Swapping these int arguments still compiles.
         */
        ConfRow(int id, int ascend, int defaultKey, int confId, int sortKey) {
            this.id = id;
            this.ascend = ascend;
            this.defaultKey = defaultKey;
            this.confId = confId;
            this.sortKey = sortKey;
        }

        @Override
        public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
            batch.bindInt(1, id);
            batch.bindInt(2, ascend);
            batch.bindInt(3, defaultKey);
            batch.bindInt(4, confId);
            batch.bindInt(5, sortKey);
        }

        @Override
        public String getInsertSql() {
            return "insert or replace into ZSORTKEYCONFITEM ( ZIDMTRIP,ZASCEND,ZDEFAULTKEY,ZSORTKEYCONF,ZSORTKEY) VALUES (?,?,?,?,?)";
        }
    }
}
