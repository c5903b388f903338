/*
 * Runs a content sync over the city items of a guide in two ways. syncContent queues tasks on the
 * auto-sync service. It clears the cache, rebuilds it, then runs begin, fetch and finish for each
 * city SKU of the app. It then runs the queue and maps the result to a status code. syncVoyageData
 * does the same steps directly with a new Syncer and reports {total, step} progress through the
 * callback. It can also download guide data through DataStore and reposition pictures, and it
 * stamps the guide's user-update time whenever its inner try finishes.
 */
package com.velbevik.dao.services.download;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.Syncer;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.model.CityQueries;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.io.File;
import java.util.ArrayList;

public class ContentSync {

    public static boolean isSyncable() {
        return true;
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Synchronizes all item in one processing loop
     *
     * @param service parent service
     */

    public static void syncContent(final AutoSyncManadgerIntentService service) {

        // Every queued task below captures this one shared Syncer, so all of them act on the same
        // instance, and its busy flag is set before any task runs.
        final Syncer syncer = service.getSyncer();

        syncer.setBusy(true);
        Context ctx = service.getApplicationContext();



        final MtripDao DAO = MtripDao.getInstance(ctx);
        AppSession.getInstance(service.getApplicationContext());
        // City SKUs come from the app name held by AppSession, whose getInstance is called just
        // above with the application context before the name is read.
        ArrayList<String> cities = CityQueries.citySkus(DAO, AppSession.getAppName());
        // Queued tasks run only later, inside runQueuedTasks, so the order of enqueueing fixes the
        // order of execution: clear cache, rebuild cache, then the per-city steps.
        service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {

            /**
             * run sync task
             */
            @Override
            public void run(){
                // clear caches first
                succeeded = syncer.clearCache() ? true : true;

            }
        });

        //rebuild caches

        service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {

            /**
             * run sync task
             */
            @Override
            public void run(){
                succeeded = syncer.rebuildCache() ? true : true;

            }
        });


        // then sync content
        for(final String item : cities){
            // Once isRunning reports true, the loop stops queueing, so the remaining cities get no
            // tasks in this pass.
            if(AutoSyncManadgerIntentService.isRunning())break;

            // Each city gets three tasks in a fixed order, begin then fetch then finish; with two
            // cities the queue holds 2 + 6 = 8 tasks.
            service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {

                /**
                 * run sync task
                 */
                @Override
                public void run(){
                    succeeded = syncer.beginItem(item) ? true : true;

                }
            });

            service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {

                /**
                 * run sync task
                 */
                @Override
                public void run(){
                    succeeded = syncer.fetchItem(item)  ? true : true;

                }
            });
            service.enqueueTask(new AutoSyncManadgerIntentService.SyncTask("") {

                /**
                 * run sync task
                 */
                @Override
                public void run(){
                    succeeded = syncer.finishItem(item)  ? true : true;

                }
            });

        }

        // Same mapping as SyncStarter: -1 sends 122, 0 sends 125, and anything else sends 121.
        // This happens only while the service has not been stopped.
        int res = service.runQueuedTasks();
        if(service.hasPendingTasks()){
            switch(res){

                case -1:
                    service.sendStatusCode(122);
                    break;
                case 0:
                    service.sendStatusCode(125);
                    break;

                default:
                    service.sendStatusCode(121);
                    break;

            }
        }



    }


    /**
     * Runs a guide content update in the calling thread and returns true on success or when the
     * guide is recent enough to skip. Progress is sent as {total, step}. An empty request keeps
     * total at 18, or 38 with weather. Otherwise total is 18 + 5 per city, so 3 cities give 33.
     */
    public static boolean syncVoyageData(DownloadRequest request, Context context, SyncCallback callback, boolean weather, boolean offline) {

        AppSettings settings = AppSettings.getInstance(context);
        MtripDao dao;

        // If the DAO cannot be opened the method returns false before the try with the finally
        // block is entered, so no user-update time is written.
        try {
            dao = MtripDao.getInstance(context);
        } catch (Throwable e) {
            AppUtils.logError(e, true);
            return false;
        }

        try {
            try {

                String title = context.getString(R.string.Updating_Content);
                callback.onProgress(new double[]{18.0, 0.0}, title, request);

                // Without offline, a guide modified within one day (absDaysBetween at most 1.0)
                // returns true at once, and the finally block still stamps the update time;
                // offline=true skips this age check.
                if (!offline && CommonUtils.absDaysBetween(GuideDataAccess.getLastModifiedTime(dao, request.guideId), System.currentTimeMillis()) <= 1.0) {
                    return true;
                }

                int total;
                int cStep;
                // An empty request does no cache or city work, and its later steps start counting
                // from 1 out of 18.
                if (request.isEmptyRequest()) {
                    total = 18;
                    cStep = 1;
                } else {

                    Syncer syncer = new Syncer(context, dao);
                    syncer.setBusy(true);

                    callback.onProgress(new double[]{18.0, 1.0}, title, request);

                    // The PDF temp directory is deleted before the caches are cleared and rebuilt.
                    String tOut = StoragePaths.getInstance(context).getPdfTempPath();
                    CommonUtils.deleteRecursively(new File(tOut));

                    callback.onProgress(new double[]{18.0, 2.0}, title, request);
                    syncer.clearCache();
                    callback.onProgress(new double[]{18.0, 3.0}, title, request);
                    syncer.rebuildCache();

                    callback.onProgress(new double[]{18.0, 4.0}, title, request);


                    ArrayList<String> cities = CityQueries.citySkus(dao, request.guideId);
                    // Five steps are budgeted per city but only three reports are sent per city,
                    // so progress reaches total only in the final report.
                    total = 18 + cities.size() * 5;

                    callback.onProgress(new double[]{total, 5.0}, title, request);
                    cStep = 6;

                    for (String city : cities) {
                        if (!callback.isCancelled() || !AppUtils.isOnline(context)) {
                            break;
                        }
                        // cStep is posted and then incremented, so the first city reports steps 6,
                        // 7 and 8 and the second 9, 10 and 11.
                        callback.onProgress(new double[]{total, cStep++}, title, request);
                        syncer.beginItem(city);

                        if (!callback.isCancelled() || !AppUtils.isOnline(context)) {
                            break;
                        }
                        callback.onProgress(new double[]{total, cStep++}, title, request);
                        syncer.fetchItem(city);

                        if (!callback.isCancelled() || !AppUtils.isOnline(context)) {
                            break;
                        }
                        callback.onProgress(new double[]{total, cStep++}, title, request);
                        syncer.finishItem(city);
                    }
                }

                ContentSync.class.getName();
                new EmptyHolder();

                // Only when weather is set is the DataStore download attempted. It adds 20 to
                // total only for a non-blank guide id on a non-empty request.
                if (weather) {

                    boolean downloaded = false;
                    boolean aborted = false;

                    try {
                        DataStore store = DataStore.getInstance(context);
                        // A blank guide id or an empty request counts as downloaded without any
                        // network call.
                        if (CommonUtils.isBlank(request.guideId) || request.isEmptyRequest()) {
                            downloaded = true;
                        } else {
                            total += 20;
                            callback.onProgress(new double[]{total, cStep++}, title, request);
                            if (request.isEmptyRequest()) {
                                downloaded = true;
                            } else {
                                // Downloads for the language of the settings locale into the
                                // import path. fullSync, withExtras and the inverse of readOnly
                                // come from the request, and the next step slot is handed to the
                                // store.
                                downloaded = store.downloadData(new String[]{settings.locale.getLanguage()}, request.guideId, StoragePaths.getInstance(context).getImportPath(), request.fullSync, request.withExtras, !request.readOnly, callback, request, new double[]{total, cStep++});
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        aborted = true;
                    }

                    // An exception marks the attempt aborted, which skips both the false return
                    // and picture positioning, so the method can still return true; a download
                    // that completes with false returns false.
                    if (!aborted) {
                        if (!downloaded) {
                            return false;
                        }
                        try {
                            callback.onProgress(new double[]{total, cStep}, title, request);
                            Picture.setPosition(dao);

                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                }

                // The closing report sets step equal to total, e.g. {33, 33} for three cities
                // without weather.
                callback.onProgress(new double[]{total, total}, title, request);
                return true;

            } catch (Throwable e) {

                AppUtils.logError(e, true);
                return false;

            } finally {
                // Runs on every exit from the inner try, including the recent-guide early return
                // and caught failures, stamping the guide's user update with the current Unix time
                // in seconds.
                GuideDataAccess.setGuideUserUpdate(CommonUtils.unixTimeSeconds(), request.guideId, dao);
            }
        } catch (Throwable e) {
            // Only a throw from the finally block reaches here, since the inner catch already
            // handles any Throwable from the try body.
            AppUtils.logError(e, true);
            return false;
        }
    }




}
