package com.velbevik.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.entity.Persistable;
import com.velbevik.dao.guidesync.DownloadRecord;
import com.velbevik.dao.guidesync.GuideData;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.sqlite.SqliteDataStore;
import com.velbevik.net.HttpFetcher;
import com.velbevik.tools.CommonUtils;

import com.facebook.FacebookSdk;

/**
 * The device's import session: a DataSession over SqliteDataStore, that is over the main database
 * of MtripDao. One instance serves the app (getInstance, getSession); saves made outside a guide
 * import (reviews, ancillaries, active items) go through it too and are kept with flush.
 */
public final class DataStore extends DataSession {
    private static DataStore instance;

    /** Where the index of each guide's data (GuideData JSON) is served, one folder per SKU. */
    private static final String INDEX_HOST = "https://storage.example/guides/Guides_data_android/";

    private DataStore(Context context) {
        super(context, new SqliteDataStore(context));
    }

    public static synchronized DataStore getInstance(Context context) {
        if (instance == null) {
            instance = new DataStore(context.getApplicationContext());
        }
        return instance;
    }

    public static DataSession getSession(Context context) {
        return getInstance(context);
    }

    /**
     * The session writing into the given open database, which is the main database of MtripDao:
     * the app's own session.
     */
    public static synchronized DataStore forDatabase(SQLiteDatabase database) {
        return instance != null ? instance : getInstance(FacebookSdk.getApplicationContext());
    }

    /**
     * Writes one user row (a review, an ancillary); with flush it is kept at once, else with the
     * next commit.
     */
    public boolean save(Persistable entity, boolean flush) throws Exception {
        boolean saved = insert(entity, -1);
        if (flush) {
            commit();
        }
        return saved;
    }

    public boolean saveReview(com.velbevik.dao.entity.Review review, boolean flush) throws Exception {
        return save(review, flush);
    }

    public boolean saveReview(com.velbevik.dao.entity.UserReview review, boolean flush) throws Exception {
        return save(review, flush);
    }

    public boolean saveAncillary(com.velbevik.dao.entity.Ancillary ancillary, boolean flush) throws Exception {
        return save(ancillary, flush);
    }

    public boolean saveAncillaryEntry(com.velbevik.dao.entity.relation.AncillaryEntry entry, boolean flush) throws Exception {
        return save(entry, flush);
    }

    /**
     * Downloads the guide's index (GuideData) and imports the files it names, in the given
     * languages, through GuideData.loadGuide; the files are fetched into importDir. The flags are
     * loadGuide's previewPois, allData and cityOnly. False when the index can't be had or the
     * callback was cancelled; the files that failed keep no record, and the index is then not
     * stored as current, so they are fetched again by the next call.
     */
    public boolean downloadData(String[] languages, String sku, String importDir, boolean previewPois, boolean allData,
                                boolean cityOnly, SyncCallback callback, DownloadRequest request, double[] counter) throws Exception {
        if (CommonUtils.isBlank(sku)) {
            return false;
        }
        CommonUtils.ensureDirExists(importDir);
        String json = HttpFetcher.fetchAndUnzip(INDEX_HOST + sku + "/index.json", importDir, null);
        if (CommonUtils.isBlank(json)) {
            return false;
        }
        GuideData guide = JsonMapper.getMapper().readValue(json, GuideData.class);
        fileFailed = false;
        guide.loadGuide(languages, sku, importDir, this, previewPois, allData, cityOnly, callback, request,
                request != null ? request.sku : sku, counter);
        commit();
        if (callback != null && !callback.isActive()) {
            return false;
        }
        // the index itself: loadGuide skips a guide whose stored index is as new as this one, so it
        // is stored only when no file failed
        if (!fileFailed) {
            DownloadRecord index = DownloadRecord.forItem(-1, "index", "", -1, -1, false, sku);
            index.timestamp = guide.timestamp;
            saveRecord(index);
        }
        return true;
    }
}
