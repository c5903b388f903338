package com.velbevik.dao.entity.query;

import com.velbevik.dao.DataSession;
import com.velbevik.dao.guidesync.DownloadRecord;
import com.velbevik.dao.guidesync.GuideConf;
import com.velbevik.dao.guidesync.Resource;
import com.velbevik.net.HttpFetcher;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import bolts.Continuation;
import bolts.Task;

/**
 * Steps of the guide import (GuideData's task chain): fetchResource/fetchConf/fetchDownload give a
 * task whose result is the text of a file of the guide index (null when it has no URL or the stored
 * copy is current), cleanup commits the session, and the *Done continuations store the file's
 * DownloadRecord once its import succeeded. Files are fetched at once on the calling thread, so the
 * chains run to their end before the caller goes on.
 *
 * SQL of the guide import. buildQuery (build is the same query, as JdbcDataStore names it) gives
 * one row of 0/1 columns telling which parts of a guide are stored; a guide counts as stored when
 * every column is 1 (GuideDataAccess.checkAllFlagsSet).
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    /**
     * Columns: the guide's row; its cities; unless advertisingOnly, active POIs in its cities; with
     * withPictures, pictures of those POIs; with withLanguages, its language configuration.
     */
    public static String buildQuery(String guideSku, boolean advertisingOnly, boolean withPictures, boolean withLanguages) {
        String sku = "'" + String.valueOf(guideSku).replace("'", "''") + "'";
        String guideId = "(select zidmtrip from zguide where zsku = " + sku + " limit 1)";
        String cities = "(select zidmtrip from zcity where zguide = " + guideId + ")";
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(" (CASE WHEN ").append(guideId).append(" > 0 THEN 1 ELSE 0 END) AS GUIDE_STORED ");
        sql.append(", (CASE WHEN EXISTS (select 1 from zcity where zguide = ").append(guideId).append(") THEN 1 ELSE 0 END) AS CITIES_STORED ");
        if (!advertisingOnly) {
            sql.append(", (CASE WHEN EXISTS (select 1 from zpoi where zpoi.zidmtrip > 0 and zpoi.zisactive = 1 and zpoi.zcity in ")
                    .append(cities).append(") THEN 1 ELSE 0 END) AS POIS_STORED ");
        }
        if (withPictures) {
            sql.append(", (CASE WHEN EXISTS (select 1 from zpicture left join zpoi on zpoi.zidmtrip = zpicture.zpoi where zpoi.zcity in ")
                    .append(cities).append(") THEN 1 ELSE 0 END) AS PICTURES_STORED ");
        }
        if (withLanguages) {
            sql.append(", (CASE WHEN (select zlanguageconf from zguide where zsku = ").append(sku)
                    .append(" limit 1) > 0 THEN 1 ELSE 0 END) AS LANGUAGES_STORED ");
        }
        return sql.toString();
    }

    public static String build(String guideSku, boolean advertisingOnly, boolean withPictures, boolean withLanguages) {
        return buildQuery(guideSku, advertisingOnly, withPictures, withLanguages);
    }

    /**
     * The text of a resource, fetched into importDir (unzipped when its URL ends in ".zip"). The
     * result is null when the resource has no URL or its stored record is as new as its timestamp;
     * the task fails when the download fails, so its record is not stored and it is tried again.
     */
    public static Task<Object> fetchResource(Resource resource, String importDir, HashMap<String, DownloadRecord> records,
                                             int id, String file, String language, int cityId, int subject,
                                             boolean isMain, String sku, DataSession session) {
        if (resource == null || !resource.isValid()) {
            return Task.forResult(null);
        }
        if (!DownloadRecord.needsUpdate(records, resource.timestamp, id, file, language, cityId, subject, isMain, sku)) {
            return Task.forResult(null);
        }
        return download(resource, importDir);
    }

    /** fetchResource with the record key given as a DownloadRecord. */
    public static Task<Object> fetchDownload(Resource resource, String importDir, HashMap<String, DownloadRecord> records,
                                             DownloadRecord record, DataSession session) {
        return fetchResource(resource, importDir, records, record.id, record.file, record.language, record.cityId,
                record.subject, record.isMain, record.sku, session);
    }

    /** The main (language-independent) file of a configuration. */
    public static Task<Object> fetchConf(GuideConf conf, String importDir, HashMap<String, DownloadRecord> records,
                                         int id, String file, boolean isMain, String sku, DataSession session) {
        return fetchResource(conf != null ? conf.urlMain : null, importDir, records, id, file, null, -1, -1, isMain, sku, session);
    }

    /**
     * A configuration's main file, imported by confHandler, then its file of each language, imported
     * by itemHandler; each committed and recorded on its own.
     */
    public static Task<Void> fetchConfList(HashMap<String, DownloadRecord> records, GuideConf conf, String file, String sku,
                                           String[] languages, Continuation<Object, Task<Object>> confHandler,
                                           Continuation<Object, Task<Object>> itemHandler, String importDir, DataSession session) {
        ArrayList<Task<Object>> tasks = new ArrayList<Task<Object>>();
        int id = conf != null ? conf.id : -1;
        tasks.add(fetchConf(conf, importDir, records, id, file, true, sku, session)
                .onSuccessTask(confHandler)
                .continueWithTask(cleanup(session))
                .continueWithTask(fetchConfDone(conf, id, file, -1, -1, true, sku, session, records)));
        for (int i = 0; languages != null && i < languages.length; i++) {
            Resource resource = conf != null ? conf.resourceFor(languages[i]) : null;
            tasks.add(fetchResource(resource, importDir, records, id, file, languages[i], -1, -1, false, sku, session)
                    .onSuccessTask(itemHandler)
                    .continueWithTask(cleanup(session))
                    .continueWithTask(fetchResourceDone(resource, id, file, languages[i], -1, -1, false, sku, session, records)));
        }
        return Task.whenAll(tasks);
    }

    /** Commits what the previous step wrote and passes its outcome on. */
    public static Continuation<Object, Task<Object>> cleanup(final DataSession session) {
        return new Continuation<Object, Task<Object>>() {
            @Override
            public Task<Object> then(Task<Object> task) throws Exception {
                try {
                    session.commit();
                } catch (Exception ex) {
                    return Task.forError(ex);
                }
                return task;
            }
        };
    }

    /**
     * After the import of a resource: when it succeeded, stores its record with the resource's
     * timestamp, so the file is not fetched again until the index names a newer one.
     */
    public static Continuation<Object, Task<Object>> fetchResourceDone(final Resource resource, final int id, final String file,
                                                                      final String language, final int cityId, final int subject,
                                                                      final boolean isMain, final String sku, final DataSession session,
                                                                      final HashMap<String, DownloadRecord> records) {
        return new Continuation<Object, Task<Object>>() {
            @Override
            public Task<Object> then(Task<Object> task) throws Exception {
                if (task.isFaulted() || task.isCancelled() || resource == null || !resource.isValid()) {
                    // a file of the index that failed keeps no record, and the index is then not stored as
                    // current (the street and station names, which a guide may not have, are not in the index)
                    session.fileFailed |= task.isFaulted() && resource != null && resource.isValid()
                            && !"street_names".equals(file) && !"station_names".equals(file);
                    return task;
                }
                DownloadRecord record = DownloadRecord.forItem(id, file, language, cityId, subject, isMain, sku);
                record.timestamp = resource.timestamp;
                if (records != null) {
                    records.put(record.key(), record);
                }
                try {
                    session.saveRecord(record);
                } catch (Exception ex) {
                    // the data are stored; without its record the file is only fetched again
                    AppUtils.logException(ex, false);
                }
                return task;
            }
        };
    }

    /** fetchResourceDone for the main file of a configuration. */
    public static Continuation<Object, Task<Object>> fetchConfDone(GuideConf conf, int id, String file, int cityId, int subject,
                                                                  boolean isMain, String sku, DataSession session,
                                                                  HashMap<String, DownloadRecord> records) {
        return fetchResourceDone(conf != null ? conf.urlMain : null, id, file, null, cityId, subject, isMain, sku, session, records);
    }

    private static Task<Object> download(Resource resource, String importDir) {
        try {
            String url = resource.url;
            String text;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                String folder = CommonUtils.isBlank(importDir) ? System.getProperty("java.io.tmpdir") : importDir;
                CommonUtils.ensureDirExists(folder);
                text = HttpFetcher.fetchAndUnzip(url, folder, null);
            } else {
                // a file already on the device (a local import)
                String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
                text = new File(path).isFile() ? CommonUtils.readFileText(path) : null;
            }
            if (CommonUtils.isBlank(text)) {
                return Task.forError(new IOException("no data at " + url));
            }
            return Task.<Object>forResult(text);
        } catch (Exception ex) {
            return Task.forError(ex);
        }
    }
}
