/*
 * Last step of the place-change chain, started by ScrollResetTask. It shows a waiting dialog,
 * resets the scroll state and reads two voyage flags off the UI thread, then hides the dialog and
 * opens one screen.
 */
package com.velbevik.cursors;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

/**
 * Reads the start flags of the stored voyages and opens the matching screen.
 */
final class MainVoyageTask extends AsyncTask<Void, Void, Boolean[]> {
    final BaseMtripActivity activity;

    MainVoyageTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean[] doInBackground(Void... voids) {
        return loadFlags();
    }

    @Override
    protected void onPostExecute(Boolean[] flags) {
        super.onPostExecute(flags);
        if (!activity.isFinishing()) {
            WaitingDialog.hide(activity.getSupportFragmentManager());
            // When flags[0] is true, the voyage opens. Otherwise a false flags[1] opens downloads
            // and a true one starts the guide activity; for example, {false, true} starts the
            // guide.
            if (flags[0]) {
                AppNavigator.openVoyage(activity);
                return;
            }
            if (!flags[1]) {
                AppNavigator.openDownloads((Context) activity, false);
                return;
            }
            AppNavigator.startGuideActivity(activity);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        WaitingDialog.show(activity.getSupportFragmentManager(), 95);
    }

    private Boolean[] loadFlags() {
        try {
            if (ActivityActions.resetScrollState(activity)) {
                // getSubjectFlags must return at least two non-null entries, since onPostExecute
                // unboxes both.
                return VoyageQueries.getSubjectFlags(MtripDao.getInstance(activity.getApplicationContext()));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        // Reached when the reset returns false or anything throws; both flags are then false,
        // which leads to the downloads screen.
        Boolean[] flags = new Boolean[2];
        flags[1] = flags[0] = Boolean.FALSE;
        return flags;
    }
}
