/*
 * Loads the download request for one app name on a background thread and hands the outcome to the
 * splash activity. A null result becomes a download error dialog. Otherwise the activity either
 * opens the map, refreshes its state, or does both. Nothing is delivered once the activity is
 * finishing.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.cursors.DataLoader;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.tools.AppUtils;

final class DownloadCheckTask extends AsyncTask<Void, Void, DownloadRequest> {
    final String appName;
    final GuideContainerSplashScreenActivity activity;

    DownloadCheckTask(GuideContainerSplashScreenActivity splashScreenActivity, String str) {
        this.activity = splashScreenActivity;
        this.appName = str;
    }

    protected final DownloadRequest doInBackground(Void... params) {
        return loadUserState();
    }

    protected final void onPostExecute(DownloadRequest result) {
        super.onPostExecute(result);
        if (!this.activity.isFinishing()) {
            if (result == null) {
                this.activity.showDownloadError((Intent) null);
            } else if (result.isDownloaded() || !result.isUpdateAvailable()) {
                if (!result.isDownloaded()) {
                    this.activity.openMap();
                }
                this.activity.refreshState();
            } else {
                this.activity.openMap();
            }
        }
    }

    private DownloadRequest loadUserState() {
        try {
            Context context = this.activity.getApplicationContext();
            return DataLoader.loadDownloadRequest(context, this.appName, BaseInAppActivity.isTablet(), -1, false, AppUtils.getClientInfo(context));
        } catch (Exception e) {
            AppUtils.reportException(e, false);
            return null;
        }
    }
}
