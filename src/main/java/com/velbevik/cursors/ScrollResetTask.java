/*
 * Middle step of the place-change chain, started by PlaceLoadTask. It resets the scroll state and
 * starts a trip sync in the background. If the reset succeeded and the activity is still alive, it
 * then clears the trip-changed flag and starts MainVoyageTask.
 */
package com.velbevik.cursors;

import android.os.AsyncTask;

import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * Resets the scroll state after a place was loaded and then reopens the app.
 */
final class ScrollResetTask extends AsyncTask<Void, Void, Boolean> {
    final BaseMtripActivity activity;
    final int containerId;
    final String placeId;
    final int targetId;

    ScrollResetTask(BaseMtripActivity activity, int containerId, String placeId, int targetId) {
        this.activity = activity;
        this.containerId = containerId;
        this.placeId = placeId;
        this.targetId = targetId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return resetState();
    }

    @Override
    protected void onPostExecute(Boolean reset) {
        super.onPostExecute(reset);
        if (activity != null && !activity.isFinishing()) {
            // reset is a non-null boxed boolean here, because resetState returns one on both of
            // its paths.
            if (reset) {
                activity.getApplicationContext();
                AppSession.setTripChanged(false, activity.getApplicationContext());
                new MainVoyageTask(activity).execute();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private Boolean resetState() {
        try {
            boolean reset = ActivityActions.resetScrollState(activity);
            // syncTrips is called again whatever the reset returned; if it throws, false is
            // returned even after a successful reset.
            SyncLauncher.syncTrips(activity.getApplicationContext());
            return reset;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return Boolean.FALSE;
        }
    }
}
