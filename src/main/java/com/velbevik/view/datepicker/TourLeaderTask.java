/*
 * Shows the tour-leader page. onPreExecute puts up a waiting dialog, the background step asks
 * VoyageApi.getTracking for a result whose body is itself the link, and onPostExecute opens that
 * link in a web dialog. Unlike the partner tasks there is no fallback address, so an empty body
 * opens nothing.
 */
package com.velbevik.view.datepicker;

import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.dao.MtripDao;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

final class TourLeaderTask extends AsyncTask {
    final BaseMtripActivity activity;

    TourLeaderTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return fetchAgentLink();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String link = (String) result;
        super.onPostExecute(link);
        if (activity != null && !activity.isFinishing()) {
            try {
                // An empty link skips both analytics and the web dialog, yet finally still removes
                // the waiting dialog.
                if (!CommonUtils.isEmpty(link)) {
                    Analytics.logActivityView("Tour-leader");
                    AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(),
                            "", link, false);
                }
            } finally {
                WaitingDialog.dismiss(activity.getSupportFragmentManager());
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (!activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        int size = 95;
        WaitingDialog.show(activity.getSupportFragmentManager(), size);
    }

    private String fetchAgentLink() {
        // Starts empty, so a null result, an empty body or an exception all return "" and lead to
        // no dialog.
        String body = "";
        try {
            MtripDao.getInstance(activity.getApplicationContext());
            ApiResult result = VoyageApi.getTracking(activity.getApplicationContext());
            if (result != null && !CommonUtils.isEmpty((String) result.body)) {
                body = (String) result.body;
            }
        } catch (Exception e) {
            // Errors are reported but not shown to the user.
            AppUtils.reportException(e, false);
        }
        return body;
    }
}
