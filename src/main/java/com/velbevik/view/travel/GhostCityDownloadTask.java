/*
 * Prepares and starts the guide download for a ghost-city voyage item, as launched by
 * TravelTasks.onVoyageItemClick. The background step refreshes active items with an empty trip id,
 * resets the guide cache and prepares a DownloadRequest for the "ghost_city" trip at voyageCityPk.
 * Back on the UI thread, unless the activity is finishing, it hands the request's tripId to
 * TravelTasks.checkAndNavigate and then starts the download when the request is incomplete.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.core.GuideDownloader;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.model.ActiveItemsUpdater;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;

/**
 * Raw AsyncTask, so the DownloadRequest travels as Object and onPostExecute casts it back.
 */
final class GhostCityDownloadTask extends AsyncTask {
    final GuideVoyageActivity activity;
    final int buttonId;
    final int voyageCityPk;
    final int dayPk;
    final int scrollPosition;
    final boolean isMainCity;
    final int useTourismPass;
    final Context context;

    GhostCityDownloadTask(final GuideVoyageActivity activity,
                          final int buttonId, final int voyageCityPk, final int dayPk, final int scrollPosition,
                          final boolean isMainCity, final int useTourismPass, final Context context) {
        super();
        this.activity = activity;
        this.buttonId = buttonId;
        this.voyageCityPk = voyageCityPk;
        this.dayPk = dayPk;
        this.scrollPosition = scrollPosition;
        this.isMainCity = isMainCity;
        this.useTourismPass = useTourismPass;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected DownloadRequest doInBackground(Object[] params) {
        return loadInBackground();
    }

    private DownloadRequest loadInBackground() {
        try {
            // A negative pk returns null at once; onPostExecute still calls checkAndNavigate, with
            // a null trip id.
            if (voyageCityPk < 0) {
                return null;
            }
            ActiveItemsUpdater
                    .refreshActiveItems("",
                            MtripDao.getInstance(activity
                                    .getApplicationContext()));
            GuideCache.getInstance(context)
                    .reset(context);
            DownloadRequest ret = GuideDownloader.prepareDownload(context,
                    "ghost_city", false,
                    voyageCityPk, false, false);
            return ret;
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Object param) {
        DownloadRequest result = (DownloadRequest) param;
        super.onPostExecute(result);
        try {
            if (activity.isFinishing()) {
                return;
            }
            // checkAndNavigate runs its own AsyncTask and returns at once, so the download below
            // starts without waiting for navigation.
            TravelTasks.checkAndNavigate(activity, result != null ? result.tripId
                    : null, buttonId);
            // The download uses the request's tripId rather than the "ghost_city" literal, again
            // with voyageCityPk.
            if (result != null && !result.isFullyDownloaded()) {
                GuideDownloader.startDownload(activity, result.tripId, false,
                        voyageCityPk,
                        false);
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
    }
}
