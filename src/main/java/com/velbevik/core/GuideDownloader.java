/*
 * Static pass-throughs to DataLoader with no logic or state of their own, so their behaviour is
 * entirely that of the methods they call.
 */
package com.velbevik.core;

import android.app.Activity;
import android.content.Context;

import com.velbevik.cursors.DataLoader;
import com.velbevik.dao.entity.DownloadRequest;

/**
 * The guide download entry points of the travel screens (TravelTasks, GhostCityDownloadTask,
 * GuideDownloadFollowUpTask): the same two steps the guide store takes through DataLoader. First
 * the download request of a guide or city sku is read (prepareDownload, off the UI thread), then,
 * when it is not fully downloaded, the download service is started for it (startDownload).
 */
public final class GuideDownloader {

    private GuideDownloader() {
    }

    /**
     * The result is marked failed and retryable when the guide is not stored and the device is
     * offline. cityId becomes the request's requestId.
     */
    public static DownloadRequest prepareDownload(Context context, String sku, boolean silent,
                                                  int cityId, boolean offlineOnly, boolean autoDownload) {
        return DataLoader.loadGuideFiles(context, sku, silent, cityId, offlineOnly, autoDownload);
    }

    /**
     * Does nothing for a null activity or a blank sku.
     */
    public static void startDownload(Activity activity, String sku, boolean silent,
                                     int cityId, boolean autoDownload) {
        DataLoader.downloadGuide(activity, sku, silent, cityId, autoDownload);
    }
}
