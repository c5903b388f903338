/*
 * Loads the guide files for appId in the background and, depending on the DownloadRequest it gets
 * back, continues the place change.
 */
package com.velbevik.cursors;

import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * Loads the selected place and then resets the saved state of the app.
 */
final class PlaceLoadTask extends AsyncTask<Void, Void, DownloadRequest> {
    final BaseMtripActivity activity;
    final int targetId;
    final int containerId;
    final String appId;
    final int taskId;

    PlaceLoadTask(BaseMtripActivity activity, String appId, int taskId) {
        this.activity = activity;
        // targetId is fixed at -1 and containerId at the map layout id; targetId goes to both
        // follow-up calls and containerId to ScrollResetTask.
        this.targetId = -1;
        this.containerId = R.id.mapRL;
        this.appId = appId;
        this.taskId = taskId;
    }

    @Override
    protected DownloadRequest doInBackground(Void... voids) {
        return loadPlace();
    }

    @Override
    protected void onPostExecute(DownloadRequest result) {
        super.onPostExecute(result);
        try {
            if (activity != null && !activity.isFinishing()) {
                // A success, or a failure that cannot be retried, starts ScrollResetTask, and any
                // failure also starts a guide download. A non-retryable failure therefore does
                // both, a retryable one only downloads, and a null result does nothing.
                if (result != null && (result.isSuccess() || !result.isRetryable())) {
                    new ScrollResetTask(activity, containerId, result.sku, targetId).execute();
                }
                if (result != null && !result.isSuccess()) {
                    DataLoader.downloadGuide(activity, result.sku, false, targetId, false);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private DownloadRequest loadPlace() {
        try {
            // Any error gives null, and onPostExecute then starts nothing.
            return DataLoader.loadGuideFiles(activity.getApplicationContext(), appId, false, targetId, false, false);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }
}
