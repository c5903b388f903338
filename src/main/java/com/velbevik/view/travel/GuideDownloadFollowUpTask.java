/*
 * Second step after GuideDownloadTask: it prepares a DownloadRequest for the parent's city and
 * cityCode in the background and, unless the activity is finishing, starts the download when the
 * request is incomplete and either some content part is not ready or auto-download is on. It takes
 * every input from the parent task.
 */
package com.velbevik.view.travel;

import android.os.AsyncTask;

import com.velbevik.core.GuideDownloader;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.tools.AppUtils;

final class GuideDownloadFollowUpTask extends AsyncTask<Void, Void, DownloadRequest> {
    final GuideDownloadTask parent;

    GuideDownloadFollowUpTask(final GuideDownloadTask task) {
        super();
        this.parent = task;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected DownloadRequest doInBackground(Void... params) {
        return loadInBackground();
    }

    private DownloadRequest loadInBackground() {
        try {
            // city carries the trip id and cityCode the voyage city pk that startGuideDownload
            // took from style and promoteMode.
            DownloadRequest ret = GuideDownloader.prepareDownload(parent.activity.getApplicationContext(), parent.city, false,
                    parent.cityCode, false, false);
            return ret;
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final DownloadRequest result) {
        super.onPostExecute(result);
        try {
            if (parent.activity.isFinishing()) {
                return;
            }
            // Example: all twelve ready flags true but not fully downloaded starts the download
            // only with auto-download enabled; a single false flag starts it regardless of that
            // setting.
            if (result != null
                    && !result.isFullyDownloaded()
                    && (!(result.guideReady && result.mapReady && result.poisReady && result.audioReady
                    && result.toursReady && result.imagesReady && result.eventsReady && result.transportReady
                    && result.offlineMapReady && result.routesReady
                    && result.videosReady && result.documentsReady)
                    || AppUtils.isAutoDownloadEnabled(parent.activity
                    .getApplicationContext()))) {
                GuideDownloader.startDownload(parent.activity, parent.city, false,
                        parent.cityCode, false);
            }

        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
    }
}
