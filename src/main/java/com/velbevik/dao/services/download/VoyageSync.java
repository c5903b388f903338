/*
 * Downloads a voyage from the voyage API and stores it, reporting outcome codes with request code
 * 16 through one shared intent. syncVoyage first decides from stored timestamps and connectivity
 * whether an update is due. A 200 reply is saved as a full voyage after clearing timers, visits
 * and check-ins, while other successes apply a partial update. It then schedules the location job,
 * stamps ZUSERUPDATE and switches tracking. Codes left at the end are mapped to broadcasts, and a
 * null service sends none.
 */
package com.velbevik.dao.services.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velbevik.api.VoyageApi;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationJobService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.AppConstants;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import org.json.JSONObject;

public class VoyageSync {

    /**
     * One static Intent instance serves every broadcast in this class, so extras put on it by
     * sendFeedbackBroadcast remain on that object.
     */
    private static final Intent broadcastIntent = new Intent("com.velbevik.dl6");

    public static void syncVoyage(AutoSyncManadgerIntentService service, SyncCallback callback, Context context, int voyageId, boolean markCurrent, boolean offline, boolean forceTracking) {

        VoyageSync.class.getName();
        new EmptyHolder();
        MtripDao dao = MtripDao.getInstance(context);
        // Any id of zero or below means the current (main) voyage, -1 when there is none.
        final int ID = voyageId <= 0 ? VoyageQueries.getMainVoyageId(dao) : voyageId;

        boolean dueForUpdate = false;
        boolean voyageDiffRec = false;
        // 502 means no outcome yet; if it is still 502 at the end, a 502 broadcast is sent instead
        // of the result mapping.
        int result = 502;
        boolean changed = false;
        boolean trackCurrent = markCurrent;
        try {

            AppSettings settings = AppSettings.getInstance(context);
            // Step 1: Load timestamps

            long[] timestamps = VoyageQueries.getTimestamps(dao, ID);
            // timestamps[1] is treated as seconds (multiplied by 1000 below), while timestamps[0]
            // is passed to the API request.
            long appDataUpdPeriod = timestamps[1];

            // Step 2: Evaluate conditions

            if (!offline) {
                // Due when online and the stored value is below 2 or at least 120 seconds old; a
                // stamp 90 seconds old is not due, and only voyageDiffRec can then trigger a
                // download.
                dueForUpdate = AppUtils.isOnline(context) && (appDataUpdPeriod < 2 ||
                        CommonUtils.secondsBetween(appDataUpdPeriod * 1000, System
                                .currentTimeMillis()) >= 120);
                voyageDiffRec = VoyageQueries.isUpdateNeeded(dao, ID);
            }

            // offline takes the download path even though both checks above were skipped.
            if (dueForUpdate || voyageDiffRec || offline) {
                // 124 is broadcast only when the download was triggered by the difference check or
                // by offline, not by the time rule.
                if (service != null && !dueForUpdate) {
                    service.broadcastIntentCodes(broadcastIntent, 124, 16);
                }

                // Step 3: Download voyage data
                ApiResult rsp = VoyageApi.getVoyage(context, ID, timestamps[0]);
                if (rsp != null && rsp.isSuccess()) {
                    // HTTP 200 carries a full voyage body; any other success code takes the
                    // partial-update branch.
                    boolean full = rsp.statusCode == 200;
                    if (full) {
                        changed = true;
                        JSONObject jo = new JSONObject((String) rsp.body);
                        JSONObject voyage = jo.optJSONObject("voyage");
                        ContentValues values = new ContentValues();
                        // Before the full save, the per-voyage TIMER_SET_ key, the event visit
                        // receiver and the flight check-in for this id are cleared.
                        settings.removeKey("TIMER_SET_".concat(String.valueOf(ID)));
                        EventVisitReceiver.release();
                        CheckingFlightReceiver.cancelCheckIn(context, ID);
                        VoyageQueries.fillValuesFromJson(dao, voyage, ID, values);
                        if (service != null) {
                            service.broadcastIntentCodes(broadcastIntent, 501, 16);
                        }
                        result = VoyageSyncHelper.saveVoyage(dao, jo, ID, false, callback);
                        // Only -10 from saveVoyage continues; any other result broadcasts 121 and
                        // returns, skipping the location job, the timestamp update and tracking.
                        if (result != -10) {
                            sendStatus(service);
                            return;
                        }
                        if (!callback.isCancelled()) {
                            return;
                        }
                        // The raw body is written to the voyage JSON path, result is set to -1 for
                        // the final mapping, events 10 and 12 are queued and auto sync is started.
                        CommonUtils.writeToFile(StoragePaths.getInstance(context).getVoyageJsonPath(), (String) rsp.body);
                        result = -1;
                        EventIntentService.enqueueEvent(context, 10);
                        EventIntentService.enqueueEvent(context, 12);
                        SyncLauncher.startAutoSync(context);
                    } else {
                        JSONObject voyage = new JSONObject((String) rsp.body).optJSONObject("voyage");
                        changed = VoyageQueries.updateVoyage(dao, voyage, ID);
                        VoyageSyncHelper.saveVoyageDetails((Database)
                                dao, voyage, ID, false, callback);
                    }

                    // Step 4: Schedule the location job
                    LocationJobService.scheduleJob(context, full);

                    // Step 5: Save voyage update timestamp
                    dao.execute(" update ZVOYAGE set ZUSERUPDATE=" + CommonUtils.unixTimeSeconds()
                            + " WHERE  zidmtrip=" + ID);

                    // After a full sync, or when forced with pending downloads, tracking is
                    // enabled only if a main voyage exists and has not ended. Without a full sync
                    // and pending downloads it is disabled.
                    if (full || AppConstants.hasPendingDownloads(dao)) {
                        if (full || forceTracking) {
                            VoyageMenu vm = VoyageQueries.loadMainVoyage(dao);
                            if (vm != null && !vm.isEnded()) {
                                VoyageSyncHelper.updateTracking(context, true);
                            }
                        }
                    } else {
                        VoyageSyncHelper.updateTracking(context, false);
                    }
                } else {
                    boolean failed = rsp != null && !rsp.isVersionRejected();

                    // With a response, online, and a stored timestamps[1] above 2, 122 is
                    // broadcast and the method returns.
                    if (rsp != null && !offline && timestamps[1] > 2 && !failed) {
                        if (service != null) {
                            // reported again below if this broadcast throws
                            result = -1;
                            trackCurrent = false;
                            service.broadcastIntentCodes(broadcastIntent, 122, 16);
                        }
                        return;
                    }
                    // Any remaining case that is not failed, including a null response, broadcasts
                    // 121121 and returns.
                    if (!failed) {
                        if (service != null) {
                            service.broadcastIntentCodes(broadcastIntent, 121121, 16);
                        }
                        return;
                    }
                    // A failed response ends with a 121 broadcast through sendStatus.
                    sendStatus(service);
                    return;
                }
            }

        }
        catch(Throwable ex){
            AppUtils.logError(ex, false);
        }

        boolean refresh;
        // When only the time rule triggered the check (online, due, no difference), the outcome
        // becomes -1 with refresh off; this also holds after an exception in the try.
        if (!offline && dueForUpdate && !voyageDiffRec) {
            result = -1;
            refresh = false;
        } else {
            refresh = trackCurrent;
        }

        // -1 sends 554 if a full voyage was saved, else 122; 0 sends 125; any other value except
        // 502 sends 121.
        if (result != 502) {
            switch (result) {
                case -1:
                    if (refresh && VoyageQueries.loadMainVoyage(dao) != null && callback.isCancelled()) {
                        VoyageSyncHelper.release();
                    }
                    if (service != null) {
                        service.broadcastIntentCodes(broadcastIntent, changed ? 554 : 122, 16);
                    }
                    break;
                case 0:
                    if (service != null) {
                        service.broadcastIntentCodes(broadcastIntent, 125, 16);
                    }
                    break;
                default:
                    sendStatus(service);
                    break;
            }
        } else if (service != null) {
            service.broadcastIntentCodes(broadcastIntent, 502, 16);
        }

    }


    /**
     * Broadcasts 121 with request code 16 and does nothing when the service is null.
     */
    private static void sendStatus(AutoSyncManadgerIntentService service) {
        if(service == null)return;
        service.broadcastIntentCodes(broadcastIntent, 121, 16);
    }

    /**
     * Sends the feedback broadcast.
     */
    public static void sendFeedbackBroadcast(Context context) {
        // Sends fbMode 122 and rq_code 16 through LocalBroadcastManager directly rather than
        // through the service.
        broadcastIntent.putExtra("fbMode", 122);
        broadcastIntent.putExtra("rq_code", 16);

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }



}
