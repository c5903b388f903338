/*
 * Runs a tag-selection update for the POI's mtripId off the UI thread. On the UI thread it then
 * sets the shared AppState guide type to GuideType.GUIDE and opens the check-in trip dialog for
 * the POI's subjectId and mtripId. The dialog opens even when the update threw, because updateTags
 * only logs the error and returns normally.
 */
package com.velbevik.view.fragment.poi;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.TagQueries;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.GuideType;
import com.velbevik.view.fragment.browse.dialog.TripDialog;

/**
 * Async task that updates the tag selection for the POI's guide and
 * then opens the guide dialog for the POI's subject.
 */
final class BrowseCategoryTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected final Void doInBackground(Void[] params) {
        return updateTags();
    }

    @Override
    protected final void onPostExecute(Void answer) {
        super.onPostExecute(answer);

        final FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity, and so no fragment manager to show the dialog with;
        // in that case the guide type is also left unchanged.
        if (activity == null) {
            return;
        }
        final GuideType guideType = GuideType.GUIDE;
        final Poi poi = fragment.poi;
        final int subjectId = poi.subjectId;
        final int guideId = poi.mtripId;
        final AppState appSession = AppState.getInstance();
        appSession.guideType = guideType;
        TripDialog.showCheckIn(activity.getSupportFragmentManager(), subjectId, guideId);
    }

    private Void updateTags() {
        try {
            final MtripDao database = fragment.getDatabase();

            TagQueries.updateTagSelection(
                    -1,
                    false,
                    fragment.poi.mtripId,
                    database,
                    true);

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // Null is returned to satisfy AsyncTask's Void result type; the result is not read in
        // onPostExecute.
        return null;
    }

    final BasePoiFragment fragment;
    BrowseCategoryTask(BasePoiFragment theFragment) {
        fragment = theFragment;
    }
}
