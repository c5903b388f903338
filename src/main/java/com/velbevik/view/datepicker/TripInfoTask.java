/*
 * Opens the about-trip screen. The background step reads the main voyage description from the
 * local database. The UI step opens it under the "About your trip" title only when the activity is
 * alive and the text is non-empty; otherwise nothing happens.
 */
package com.velbevik.view.datepicker;

import android.content.Context;
import android.os.AsyncTask;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

final class TripInfoTask extends AsyncTask {
    final BaseMtripActivity activity;

    TripInfoTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return fetchTripInfo();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String description = (String) result;
        super.onPostExecute(description);
        if (activity != null && !activity.isFinishing()
                && !CommonUtils.isEmpty(description)) {
            AppNavigator.openAboutVoyage((Context) activity, description,
                    activity.getString(R.string.About_your_trip));
        }
    }

    private String fetchTripInfo() {
        try {
            return VoyageQueries.getMainDescription(
                    MtripDao.getInstance(activity.getApplicationContext()));
        } catch (Exception e) {
            AppUtils.reportException(e, false);
            // Returning "" on error lets the empty check in onPostExecute skip the screen
            // silently.
            return "";
        }
    }
}
