/*
 * Runs the guide-opening step for GuideVoyageActivity: it marks the activity busy, then in the
 * background refreshes active items for the trip, resets the guide cache, syncs trips, clears the
 * saved scroll state and looks up a POI pk. On the UI thread it clears busy, shows the first-day
 * POI dialog when a pk was found and chains GuideDownloadFollowUpTask, which reads this task's
 * activity, city and cityCode.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.ActiveItemsUpdater;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

/**
 * Fields stay package-visible because GuideDownloadFollowUpTask reads them through its parent
 * reference.
 */
final class GuideDownloadTask extends AsyncTask<Void, Void, Object[]> {
    final GuideVoyageActivity activity;
    final String city;
    final int cityCode;
    final int scrollPosition;
    final int useTourismPass;
    final boolean isMainCity;
    final int grouping;
    final int ghostPk;
    final int tripSpecId;

    GuideDownloadTask(final GuideVoyageActivity activity,
                      final String city, final int cityCode, final int scrollPosition,
                      final int useTourismPass, final boolean isMainCity, final int grouping,
                      final int ghostPk, final int tripSpecId) {
        super();
        this.activity = activity;
        this.city = city;
        this.cityCode = cityCode;
        this.scrollPosition = scrollPosition;
        this.useTourismPass = useTourismPass;
        this.isMainCity = isMainCity;
        this.grouping = grouping;
        this.ghostPk = ghostPk;
        this.tripSpecId = tripSpecId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.setBusy(true);

    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return loadInBackground();
    }

    private Object[] loadInBackground() {
        this.getClass().getName();
        new EmptyHolder();
        try {
            MtripDao dao = MtripDao
                    .getInstance(activity.getApplicationContext());

            ActiveItemsUpdater
                    .refreshActiveItems(city, dao);
            Context context = activity.getApplicationContext();

            GuideCache.getInstance(context)
                    .reset(context);
            // Trip sync starts after the cache reset; the scroll-state key removed next is the
            // same one resetTripData clears.
            SyncLauncher.syncTrips(context);
            AppSettings.getInstance(context)
                    .removeKey("KY_KEY_SCROLL_STATE");
            // Array layout is [0, POI pk, ghostPk]. Example: ghostPk 12 looks the pk up by share
            // id 12, while ghostPk 0 falls back to tripSpecId as remote id.
            return new Object[]{
                    0,
                    ghostPk > 0
                            ? dao.findPkByShareIdBound(ghostPk, "ZPOI")
                            : dao.getPkForRemoteId(tripSpecId, "ZPOI"),
                    ghostPk};
        } catch (Throwable e) {
            // Any Throwable yields null, so onPostExecute skips the dialog.
            AppUtils.handleException(e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        // A finishing activity returns before busy is cleared and before the follow-up is created.
        if (activity.isFinishing()) {
            return;
        }

        activity.setBusy(false);
        if (result != null) {
            // Values are read back through toString and Integer.valueOf, so each slot must hold
            // decimal integer text.
            int codeNo = Integer.valueOf(result[1].toString());
            // When no POI pk is found, the dialog is skipped but the follow-up download task
            // still runs. A null result still runs the follow-up.
            if (codeNo > 0) {
                PoiDialogFragment.showPoiTakeFirstDay(
                        activity.getSupportFragmentManager(), codeNo,
                        Integer.valueOf(result[0].toString()),
                        Integer.valueOf(result[2].toString()));
            }
        }
        GuideDownloadFollowUpTask followUpTask = new GuideDownloadFollowUpTask(this);
        followUpTask.execute();
    }
}
