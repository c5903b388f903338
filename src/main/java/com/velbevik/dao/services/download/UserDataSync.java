/*
 * Runs two user-data jobs on AutoSyncManadgerIntentService: one pulls the user's data from the
 * server into the local database, the other uploads pictures and local favorites. Each job puts a
 * SyncTask on the service queue and drains it at once with the shared Intent. When
 * service.isCancelled() answers true, it broadcasts 122, 125 or 121 for a drainQueue result of -1,
 * 0 or anything else, with 14 as the second code for the download and 12 for the upload.
 */
package com.velbevik.dao.services.download;

import android.content.Context;
import android.content.Intent;

import com.velbevik.api.ItinerarySync;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User data synchronization operations for auto-sync via AutoSyncManadgerIntentService.
 *
 * <p>Implements favorites upload and user data download.
 */
public final class UserDataSync {

    /**
     * Shared by both methods and passed to drainQueue and every broadcast.
     */
    private static final Intent intent = new Intent("com.velbevik.dl4");

    /**
     * Sync user data from the server: fetch user data, import POI descriptions,
     * and apply favorites.
     */
    public static void syncUserData(final AutoSyncManadgerIntentService service) {
        service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                try {
                    Context context = service.getApplicationContext();
                    MtripDao dao = MtripDao.getInstance(service.getApplicationContext());
                    JSONObject userData = ItinerarySync.fetchFavorites(context, dao);
                    // When no data is fetched, the task ends without touching the database.
                    if (userData == null) {
                        return;
                    }
                    dao.beginTransaction();
                    // With a null callback every POI is processed and no progress is reported, so
                    // the 1 and 0 totals go unused.
                    DownloadTasks.importPoiDescriptions(userData.optJSONArray("user_pois"),
                            dao, 1, 0, null);
                    dao.setTransactionSuccessful();
                    dao.endTransaction();
                    final JSONArray favorites = userData.optJSONArray("favorites");
                    // An empty favorites array ends the task after the descriptions have been
                    // committed.
                    if (favorites.length() <= 0) {
                        return;
                    }
                    dao.beginTransaction();
                    try {
                    for (int i = 0; i < favorites.length(); i += 1) {
                        JSONObject favorite = favorites.getJSONObject(i);
                        int itineraryShareId = favorite.optInt("poi_id");
                        // A positive poi_id marks that POI; otherwise user_poi_id is used, so
                        // {"poi_id":0,"user_poi_id":9} calls setFavorite with 9.
                        if (itineraryShareId > 0) {
                            Poi.markPoiFavorite(dao, itineraryShareId);
                        } else {
                            Poi.setFavorite(dao,
                                    favorite.optInt("user_poi_id"));
                        }
                    }
                    dao.setTransactionSuccessful();
                    } finally {
                        // endTransaction runs even when an entry throws, in which case
                        // setTransactionSuccessful has not been reached for this batch.
                        dao.endTransaction();
                    }
                } catch (Exception e) {
                    AppUtils.reportError(e, false);
                }
            }
        });
        final int synced = service.drainQueue(intent);
        if (service.isCancelled()) {
            switch (synced) {
                case -1:
                    service.broadcastIntentCodes(intent, 122, 14);
                    break;
                case 0:
                    service.broadcastIntentCodes(intent, 125, 14);
                    break;
                default:
                    service.broadcastIntentCodes(intent, 121, 14);
                    break;
            }
        }
    }

    /** Push local favorites and photos to the server. */
    public static void syncWithMapFlag(final AutoSyncManadgerIntentService service) {
        ItinerarySync sync = new ItinerarySync(MtripDao.getInstance(service
                .getApplicationContext()));
        // Pictures are uploaded directly on the calling thread before the favorites task is queued
        // and drained.
        sync.uploadPictures(service);
        service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                // The task succeeds only when uploadFavorites returns exactly 1.
                succeeded = (sync.uploadFavorites(service.getApplicationContext()) == 1);
            }
        });
        final int synced = service.drainQueue(intent);
        if (service.isCancelled()) {
            switch (synced) {
                case -1:
                    service.broadcastIntentCodes(intent, 122, 12);
                    break;
                case 0:
                    service.broadcastIntentCodes(intent, 125, 12);
                    break;
                default:
                    service.broadcastIntentCodes(intent, 121, 12);
                    break;
            }
        }
    }
}
