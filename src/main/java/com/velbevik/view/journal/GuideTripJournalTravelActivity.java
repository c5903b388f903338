/*
 * Journal screen for a travel. Leaving it, by back or after the journal is deleted, clears its
 * saved tab and map-mode keys, turns edit mode off and then opens the voyage screen.
 */
package com.velbevik.view.journal;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;

public class GuideTripJournalTravelActivity extends GuideTripJournalActivity {

    @Override
    public final void handleBackButton() {
        prefs.removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(), "IS_MAP_MODE" + GuideTripJournalTravelActivity.class.getName()});
        prefs.setBoolean("is_edit_mode", false);
        (new AsyncTask<Void, Void, Boolean>() {

            // The main-voyage lookup runs on a background task; a thrown exception is logged and
            // read as false, and onPostExecute opens the voyage screen in either case.
            private Boolean loadHasMainVoyage() {
                try {
                    return VoyageQueries.hasMainVoyage(MtripDao.getInstance(getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logException(e, Boolean.FALSE.booleanValue());
                    return Boolean.valueOf(false);
                }
            }

            protected Boolean doInBackground(Void ... args) {
                return this.loadHasMainVoyage();
            }

            protected void onPostExecute(Boolean hasMainVoyage) {
                super.onPostExecute(hasMainVoyage);
                AppNavigator.openVoyage((Context) GuideTripJournalTravelActivity.this);
            }
        }).execute(new Void[0]);
    }

    @Override
    public final void onJournalDeleted() {
        handleBackButton();
    }
}
