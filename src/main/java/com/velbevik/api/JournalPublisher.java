/*
 * Builds a JSON description of the user's main journal and posts it to the publish endpoint in
 * encrypted form. It also queues picture uploads on the sync service and writes the ids the server
 * returns back into the local tables. The usual order is: putJournal fills a caller-supplied
 * object, publishJournal encrypts and sends that object, and on success applySyncResponse stamps
 * remote ids and share times so later queries treat those rows as synced. The two DAOs are shared
 * state, set by the constructor and cleared by release; methods that use them must not run after
 * release.
 */
package com.velbevik.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.FormPart;
import com.velbevik.network.http.HeaderConfigurers;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.S3Uploader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class JournalPublisher {
    /**
     * Reads and updates POI and picture rows and builds the unsynced POI and picture arrays.
     * Queued POI picture tasks also read its context when they run.
     */
    private MtripDao poiDao;
    /**
     * Reads and updates the journal and journal entry tables, and supplies the user filter and
     * user id used in SQL conditions.
     */
    private JournalDao journalDao;

    public JournalPublisher(MtripDao poiDao, JournalDao journalDao) {
        this.journalDao = journalDao;
        this.poiDao = poiDao;
    }

    /**
     * Tasks queued by uploadPoiPictures read poiDao when they run, not when they are queued, so
     * call this only after those tasks have finished.
     */
    public void release() {
        poiDao = null;
        journalDao = null;
    }

    /**
     * Only the first row of the main-journal cursor is used, and its columns are read by position
     * (0 is the row key, 5 the name, 8 the local id). If there is no such row, nothing is added to
     * data, including the POI and picture arrays. Any failure is logged, not thrown.
     */
    public void putJournal(JSONObject data) throws JSONException {
        JSONObject journalJson = new JSONObject();
        Cursor mainJournal = null;
        try {
            mainJournal = journalDao.getMainJournalCursor();
            if (mainJournal != null && mainJournal.moveToNext()) {
                journalJson.put("name", mainJournal.getString(5));
                String localId = mainJournal.getString(8);
                // A missing local id is generated and saved on the row so that later publishes
                // send the same id. If saving fails, it is only logged, and this payload still
                // carries the new id.
                if (CommonUtils.isBlank(localId)) {
                    localId = CommonUtils.newPrefixedLocalId();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("ZIDLOCAL", localId);
                        journalDao.updateRows("ZJOURNAL", "z_pk=" + mainJournal.getInt(0), cv);
                    } catch (Throwable throwable) {
                        AppUtils.logError(throwable, false);
                    }
                }
                journalJson.put("id_local", localId);
                journalJson.put("id", mainJournal.getInt(1));
                journalJson.put("isMain", mainJournal.getInt(6));
                journalJson.put("journal_privacy", mainJournal.getInt(7));
                // Stored times are milliseconds and are sent as whole seconds by integer division,
                // so 1700000000999 becomes 1700000000.
                journalJson.put("created_at", mainJournal.getLong(2) / 1000L);
                journalJson.put("updated_at", mainJournal.getLong(4) / 1000L);
                journalJson.put("shared_at", mainJournal.getLong(3) / 1000L);
                JSONArray journalEntries = new JSONArray();
                Cursor entries = null;
                try {
                    // Entries are fetched by the journal's row key from column 0, not by its
                    // server id in column 1.
                    entries = journalDao.getEntriesByJournal(mainJournal.getInt(0));
                    while (entries != null && entries.moveToNext()) {
                        JSONObject entryObj = new JSONObject();
                        int type = entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE"));
                        String imageFileName = entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                        // Only type 1 (picture) and type 2 (note) are sent. The continue
                        // statements inside the switch skip to the next cursor row, so unknown
                        // types and pictures whose file name is null or shorter than 3 characters
                        // never reach the array.
                        switch (type) {
                            case 1:
                                entryObj.put("type", "picture");
                                if (imageFileName == null || imageFileName.length() < 3) {
                                    continue;
                                }
                                break;
                            case 2:
                                entryObj.put("type", "note");
                                break;
                            default:
                                continue;
                        }
                        String poiLocalId = entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
                        // An entry with no POI local id gets a new one, saved on the entry row
                        // whose z_pk equals the cursor's _id column. The same id is then sent as
                        // poi_local_id.
                        if (CommonUtils.isBlank(poiLocalId) || poiLocalId.length() <= 0) {
                            poiLocalId = CommonUtils.newApoiId();
                            try {
                                ContentValues cv = new ContentValues();
                                cv.put("ZPOIIDLOCAL", poiLocalId);
                                journalDao.updateRows("zjournalentry", "z_pk=" + entries.getInt(entries.getColumnIndex("_id")), cv);
                            } catch (Throwable e) {
                                AppUtils.logError(e, true);
                            }
                        }
                        String newId = entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZIDLOCAL"));
                        // The entry local id is the key the server's journal_entry_ids map uses in
                        // applySyncResponse, so a missing one is created and saved before it is
                        // sent.
                        if (newId == null || newId.length() <= 0) {
                            newId = CommonUtils.newAaPrefixedLocalId();
                            try {
                                ContentValues cv = new ContentValues();
                                cv.put("ZIDLOCAL", newId);
                                journalDao.updateRows("zjournalentry", "z_pk=" + entries.getInt(entries.getColumnIndex("_id")), cv);
                            } catch (Throwable e) {
                                AppUtils.logError(e, true);
                            }
                        }
                        entryObj.put("id_local", newId);
                        entryObj.put("id", entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE")));
                        // date and day_date carry the same seconds value, and caption and text
                        // both come from ZTEXT.
                        entryObj.put("date", entries.getLong(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")) / 1000L);
                        entryObj.put("day_date", entries.getLong(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")) / 1000L);
                        entryObj.put("caption", entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT")));
                        entryObj.put("text", entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT")));
                        entryObj.put("image_file_name", imageFileName);
                        double longitude = entries.getDouble(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE"));
                        double latitude = entries.getDouble(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE"));
                        // -500 marks a missing coordinate
                        if (latitude != -500.0d && longitude != -500.0d) {
                            entryObj.put("longitude", longitude);
                            entryObj.put("latitude", latitude);
                        }
                        entryObj.put("poi_id", entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP")));
                        entryObj.put("user_poi_id", entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDSHARE")));
                        entryObj.put("poi_local_id", poiLocalId);
                        entryObj.put("subject_id", entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP")));
                        // Stored as an integer, and sent as true only when it equals 1.
                        entryObj.put("should_share_on_facebook", entries.getInt(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK")) == 1);
                        journalEntries.put(entryObj);
                    }
                    // These arrays go into data itself, not into the journal object, and only
                    // after the entry loop ends without an exception. An exception partway through
                    // skips them and keeps the entries gathered so far.
                    JSONArray unsharedPois = new JSONArray();
                    Poi.addUnsharedPois(unsharedPois, poiDao);
                    data.put("user_pois", unsharedPois);
                    JSONArray unsyncedPics = new JSONArray();
                    Picture.exportUnsyncedPictures(poiDao, unsyncedPics);
                    data.put("user_poi_pictures", unsyncedPics);
                } catch (Exception throwable3) {
                    AppUtils.logError(throwable3, false);
                } finally {
                    AppUtils.closeQuietly(entries);
                }
                // The entries array is attached even when the loop above stopped early, so it may
                // be partial.
                journalJson.put("entries", journalEntries);
            }
        } catch (Exception throwable4) {
            AppUtils.logError(throwable4, false);
        } finally {
            AppUtils.closeQuietly(mainJournal);
        }
        // With no main journal row found, journalJson stays empty and the "journal" key is left
        // out.
        if (journalJson.length() > 0) {
            data.put("journal", journalJson);
        }
    }

    /**
     * Selects picture entries of the main journal that have a file name and were either never
     * shared (ZIDSHARE null or below 1) or changed after the last share (ZUPDATEDAT later than
     * ZSHAREDAT). Each match becomes a task on the service. Returning true means the tasks were
     * queued, not that any upload finished.
     */
    public boolean uploadJournalPictures(final AutoSyncManadgerIntentService service) {
        Cursor entries = null;
        try {
            entries = journalDao.queryTable(
                    "ZJOURNALENTRY",
                    "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                    PoiQueries.journalColumns,
                    " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''  and ZJOURNAL.ZISMAIN=1  and ZJOURNALENTRY.ZTYPE=1 and ( (ZJOURNALENTRY.ZIDSHARE is null or ZJOURNALENTRY.ZIDSHARE<1)  OR  (ZJOURNALENTRY.ZIDSHARE is not null AND ZJOURNALENTRY.ZUPDATEDAT is not null AND ZJOURNALENTRY.ZUPDATEDAT > ZJOURNALENTRY.ZSHAREDAT) )" + journalDao.getUserFilter(),
                    null);
            while (entries != null && entries.moveToNext()) {
                final String fileName = entries.getString(entries.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                // The context and file name are captured now, because the cursor is closed before
                // the tasks run.
                final Context context = service.getApplicationContext();
                service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {
                    @Override
                    public void run() {
                        // The key is built from the signed-in user's id when the task runs. For
                        // user 7 and file Ab.JPG it is user_pictures/7/journal/ab.jpg, lowercased
                        // with the device's default locale.
                        String remoteKey = "user_pictures/" + AppSettings.getInstance(context).getUser(context).id + "/journal/" + fileName;
                        // The task counts as succeeded when the uploader returns a non-null
                        // result.
                        succeeded = S3Uploader.uploadFile(context, "cdn.example", remoteKey.toLowerCase(Locale.getDefault()), new File(StoragePaths.getInstance(context).getJournalPicPath(fileName)), CannedAccessControlList.PublicRead) != null;
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // False only when the query or the queuing threw; failures of single uploads show up
            // through each task's succeeded flag instead.
            return false;
        } finally {
            AppUtils.closeQuietly(entries);
        }
        return true;
    }

    /**
     * Queues one upload task for each unsynced picture row. The task calls uploadPicture with
     * poiDao's context, read when the task runs.
     */
    public boolean uploadPoiPictures(final AutoSyncManadgerIntentService service) {
        Cursor picturesCursor = null;
        try {
            picturesCursor = Picture.queryUnsyncedPictures(poiDao);
            while (picturesCursor != null && picturesCursor.moveToNext() && service.isCancelled()) {
                final String fileName = picturesCursor.getString(picturesCursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {
                    @Override
                    public void run() {
                        succeeded = JournalPublisher.uploadPicture(fileName, poiDao.context);
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeQuietly(picturesCursor);
        }
        return true;
    }

    /**
     * Uses the same bucket as journal pictures, with a key that has no "journal" segment, such as
     * user_pictures/7/ab.jpg. The local file still comes from the journal picture path. Returns
     * false for a null or empty name, or when the upload throws.
     */
    private static boolean uploadPicture(String fileName, Context context) {
        try {
            if (fileName != null && fileName.length() > 0) {
                String remoteKey = "user_pictures/" + AppSettings.getInstance(context).getUser(context).id + "/" + fileName;
                return S3Uploader.uploadFile(context, "cdn.example", remoteKey.toLowerCase(Locale.getDefault()), new File(StoragePaths.getInstance(context).getJournalPicPath(fileName)), CannedAccessControlList.PublicRead) != null;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
        return false;
    }

    /**
     * An empty userData returns false without a request. Any exception, including a response body
     * that is not JSON, is swallowed without logging and also gives false.
     */
    public boolean publishJournal(JSONObject userData, Context context) {
        boolean success = false;
        try {
            if (userData.length() > 0) {
                // The key comes from three string resources through the DES helper. The same key
                // encrypts both the payload and the token object.
                String passBase64 = CommonUtils.decryptDes(context.getString(R.string.share_m_publish_journal_key_sk), context.getString(R.string.share_m_publish_journal_key_em), context.getString(R.string.share_m_publish_journal_key_ss));
                byte[] dataBytes1 = CommonUtils.encryptAes(userData.toString().getBytes(StandardCharsets.UTF_8), passBase64);
                JSONObject tokenJson = new JSONObject();
                // The authentication token travels encrypted and Base64-encoded in a request
                // header, separate from the payload field.
                tokenJson.put("authentication_token", AppSettings.getInstance(context).getUser(context).getText(context));
                byte[] authHeaderBytes = CommonUtils.encryptAes(tokenJson.toString().getBytes(StandardCharsets.UTF_8), passBase64);
                HeaderConfigurers headers = new HeaderConfigurers();
                headers.addHeader("X-mTrip-Dict", Base64Util.encode(authHeaderBytes));
                // The whole payload goes as a single multipart form field named user_data[data],
                // holding Base64 of the AES output.
                ApiResult result = HttpRequests.postMultipart("https://api.example/publish_user_journal", true, new FormPart(MultipartBody.Part.createFormData("user_data[data]", Base64Util.encode(dataBytes1))), headers, context);
                if (result.isSuccess()) {
                    // Local rows are updated only after a successful response, and
                    // applySyncResponse logs its own failures, so success stays true even if some
                    // updates fail.
                    applySyncResponse(new JSONObject((String) result.body));
                    success = true;
                }
            }
        } catch (Exception exception) {
            success = false;
        }
        return success;
    }

    /**
     * Always returns null. A missing or non-integer journal_id throws before any update, is caught
     * below, and leaves every table unchanged. Each later id map has its own try block, so a
     * failure in one does not stop the others.
     */
    private String applySyncResponse(JSONObject syncChanges) throws JSONException {
        try {
            ContentValues cv = new ContentValues();
            cv.put("zidshare", syncChanges.getInt("journal_id"));
            cv.put("zsharedat", CommonUtils.localTimeNow());
            cv.put("zuserid", journalDao.getUserId());
            // Marks the current user's main journal rows as shared, giving them the server journal
            // id, the share time and the user id.
            this.journalDao.updateRows("zjournal", "zismain=1" + journalDao.getUserFilter(), cv);
            cv.clear();
            try {
                // user_poi_ids maps each local POI id to its server id. optInt gives 0 for a value
                // that is not a number. Each pair updates the entries pointing at that POI and the
                // matching zpoi row, each in its own try block.
                if (syncChanges.has("user_poi_ids")) {
                    JSONObject localIdToRemote = syncChanges.optJSONObject("user_poi_ids");
                    if (localIdToRemote != null) {
                        Iterator<String> it = localIdToRemote.keys();
                        while (it.hasNext()) {
                            String idLocal = it.next();
                            int idRemote = localIdToRemote.optInt(idLocal);
                            cv.clear();
                            cv.put("zsharedat", CommonUtils.localTimeNow());
                            cv.put("zpoiidshare", idRemote);
                            try {
                                // Single quotes are doubled so the id stays inside the SQL string
                                // literal. The pattern matches any ZPOIIDLOCAL that contains the
                                // id.
                                String condition = "ZPOIIDLOCAL like '%" + idLocal.replace("'", "''") + "%'";
                                journalDao.updateRows("zjournalentry", condition, cv);
                            } catch (Throwable e) {
                                AppUtils.logError(e, false);
                            }
                            cv.clear();
                            cv.put("zsharedat", CommonUtils.localTimeNow());
                            cv.put("zidshare", idRemote);
                            try {
                                poiDao.updateRows("zpoi", " ZIDLOCAL like '%" + idLocal.replace("'", "''") + "%'", cv);
                            } catch (Throwable e) {
                                AppUtils.logError(e, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
            try {
                // Picture ids are keyed by image file name, and the zpicture row is matched by a
                // ZIMAGEFILENAME that contains that key.
                if (syncChanges.has("user_poi_picture_ids")) {
                    JSONObject localIdToRemote = syncChanges.optJSONObject("user_poi_picture_ids");
                    if (localIdToRemote != null) {
                        Iterator<String> it = localIdToRemote.keys();
                        while (it.hasNext()) {
                            String idLocal = it.next();
                            int idRemote = localIdToRemote.optInt(idLocal);
                            cv.clear();
                            cv.put("zsharedat", CommonUtils.localTimeNow());
                            cv.put("zidshare", idRemote);
                            try {
                                poiDao.updateRows("zpicture", " ZIMAGEFILENAME like '%" + idLocal.replace("'", "''") + "%'", cv);
                            } catch (Throwable e) {
                                AppUtils.logError(e, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
            try {
                if (syncChanges.has("journal_entry_ids")) {
                    JSONObject localIdToRemote = syncChanges.optJSONObject("journal_entry_ids");
                    if (localIdToRemote != null) {
                        cv.clear();
                        // Each key has its own try block, so a value that getInt cannot read as an
                        // integer skips only that entry.
                        Iterator it = localIdToRemote.keys();
                        while (it.hasNext()) {
                            try {
                                cv.clear();
                                cv.put("zsharedat", CommonUtils.localTimeNow());
                                String entryLocalId = it.next().toString();
                                cv.put("zidshare", localIdToRemote.getInt(entryLocalId));
                                // The pattern has a leading % only, so it matches local ids that
                                // end with the given id.
                                this.journalDao.updateRows("zjournalentry", "zidlocal like '%" + entryLocalId.replace("'", "''") + "'", cv);
                            } catch (Throwable throwable) {
                                AppUtils.logError(throwable, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        } catch (Throwable throwable5) {
            AppUtils.logError(throwable5, false);
        }
        return null;
    }
}
