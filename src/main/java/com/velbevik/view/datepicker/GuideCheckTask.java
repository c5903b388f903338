/*
 * Decides whether guide loading can start. The background step checks the local database for any
 * stored voyage. The UI step opens the load-voyage screen directly when one exists, or only after
 * ensureNetwork returns true when none does.
 */
package com.velbevik.view.datepicker;

import android.content.Context;
import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.view.BaseMtripActivity;

final class GuideCheckTask extends AsyncTask {
    final BaseMtripActivity activity;

    GuideCheckTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return checkGuidesDownloaded();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean hasGuides = (Boolean) result;
        super.onPostExecute(hasGuides);
        if (activity != null && !activity.isFinishing()) {
            // With guides present the ternary yields true without calling the network check;
            // without them the network check alone decides.
            if (!hasGuides ? activity.ensureNetwork(
                    R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides) : true) {
                AppNavigator.openLoadVoyage((Context) activity, false);
            }
        }
    }

    private Boolean checkGuidesDownloaded() {
        try {
            return VoyageQueries.hasAnyVoyage(
                    MtripDao.getInstance(activity.getApplicationContext()));
        } catch (Exception e) {
            // A database error is treated as having no guides, so the network check applies.
            return false;
        }
    }
}
