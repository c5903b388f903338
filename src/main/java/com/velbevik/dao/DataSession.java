package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.velbevik.dao.entity.Persistable;
import com.velbevik.dao.guidesync.DownloadRecord;
import com.velbevik.dao.sqlite.DataStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One import session over a storage backend (dao.sqlite.DataStore: SqliteDataStore on the device):
 * entities parsed from the guide JSON are written through their Persistable insert, SQL runs in
 * the same batched transaction, and commit/flush end it. The importers of dao.entity and the
 * handlers of GuideData take it as their only way to the database.
 */
public class DataSession {
    /** Preferences holding the session's own values (sync timestamps, preview POI lists). */
    private static final String PREFERENCES = "guide_sync";

    protected final Context context;
    protected final DataStore store;
    /** Set when a file the guide's index names failed to download or import (QueryBuilder.fetchResourceDone). */
    public boolean fileFailed;

    public DataSession(Context context, DataStore store) {
        this.context = context;
        this.store = store;
    }

    public final DataStore getStore() {
        return store;
    }

    // ---- rows ----

    /** Writes one entity; cityId is the parent id its row points to (-1: none). */
    public final boolean insert(Persistable entity, int cityId) throws Exception {
        if (entity == null) {
            return false;
        }
        return store.insertEntity(entity, cityId, this);
    }

    /** Writes the child rows of one parent; each child's parent id is set to parentId first. */
    public final boolean insertChildren(Persistable[] children, int parentId) throws Exception {
        if (children == null || children.length == 0) {
            return true;
        }
        return store.insertEntities(children, parentId, this);
    }

    /** Parses one JSON object into the entity class and writes it. */
    public final <T extends Persistable> T insertJson(String json, Class<T> entityClass) throws Exception {
        T entity = JsonMapper.getMapper().readValue(json, entityClass);
        insert(entity, -1);
        return entity;
    }

    public final <T extends Persistable> T insertFromJson(String json, Class<T> entityClass) throws Exception {
        return insertJson(json, entityClass);
    }

    /** Parses a JSON document into its class, which writes its own rows while being read. */
    public final <T> T parseInto(String json, Class<T> type) throws Exception {
        T value = JsonMapper.getMapper().readValue(json, type);
        if (value instanceof Persistable) {
            insert((Persistable) value, -1);
        }
        return value;
    }

    // ---- SQL ----

    /** Runs SQL statements (separated by ';') inside the session's transaction. */
    public final boolean execute(String sql) throws Exception {
        return store.removeEntries(sql);
    }

    public final boolean execSql(String sql) throws Exception {
        return execute(sql);
    }

    public final boolean execSQL(String sql) throws Exception {
        return execute(sql);
    }

    /** Ends the session's transaction, keeping what was written; the next write opens another. */
    public final boolean commit() throws Exception {
        return store.flush();
    }

    public final boolean flush() throws Exception {
        return store.flush();
    }

    /** Drops what was written since the last commit. */
    public final void rollback() throws Exception {
        store.resetDatabase();
    }

    // ---- download bookkeeping ----

    public final HashMap<String, DownloadRecord> loadDownloadRecords(String sku) throws Exception {
        return store.loadDownloadRecords(sku);
    }

    /** Stores that a file of the guide was imported with the data of the given timestamp. */
    public final void saveRecord(DownloadRecord record) throws Exception {
        store.flush();
        MtripDao dao = MtripDao.getInstance(context);
        dao.delete("ZDATADOWNLOAD", "ZIDMTRIP = ? AND ifnull(ZFILE,'') = ? AND ifnull(ZLANGUAGE,'') = ? AND ZCITYID = ? AND ZSUBJECT = ? AND ZISMAIN = ?",
                new String[]{String.valueOf(record.id), record.file == null ? "" : record.file, record.language == null ? "" : record.language,
                        String.valueOf(record.cityId), String.valueOf(record.subject), record.isMain ? "1" : "0"});
        ContentValues values = new ContentValues();
        values.put("ZTIMESTAMP", record.timestamp);
        values.put("ZIDMTRIP", record.id);
        values.put("ZLANGUAGE", record.language);
        values.put("ZISMAIN", record.isMain ? 1 : 0);
        values.put("ZCITYID", record.cityId);
        values.put("ZSUBJECT", record.subject);
        values.put("ZFILE", record.file);
        values.put("ZSKU", record.sku);
        dao.insert("ZDATADOWNLOAD", values);
    }

    /** True when the guide's data are all stored (the flags of QueryBuilder.buildQuery are 1). */
    public final boolean isCached(String sku, boolean advertisingOnly, boolean allData) {
        return store.refreshGuide(sku, advertisingOnly, allData);
    }

    /** The languages, of those asked, the guide's data were stored in before. */
    public final String[] loadStrings(String[] languages, String sku) throws Exception {
        return store.filterNames(languages, sku);
    }

    /** The ids of the guide's subjects (POI categories) to import. */
    public final ArrayList<Integer> categoryIds(String sku, boolean isUpdate) {
        return store.getCityIds(sku, isUpdate);
    }

    /** The street-name and station-name files of the guide (street null when skipped). */
    public final String[] urlsFor(String sku, boolean isUpdate) throws Exception {
        return store.loadFileNames(sku, isUpdate);
    }

    /** After an import: the guide's services (subjects, languages) are reloaded. */
    public final void updateGuide(String sku) {
        store.reloadServices(sku, java.util.Locale.getDefault().getLanguage(), false);
    }

    // ---- session values ----

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public final void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public final int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    /** Keeps the preview POI ids of a subject (CSV); slowDb writes at once rather than later. */
    public final void savePreviewPois(String subject, String csv, boolean slowDb) {
        SharedPreferences.Editor editor = preferences().edit().putString("preview_pois_" + subject, csv);
        if (slowDb) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
