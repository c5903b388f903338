package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;

import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;

import java.util.Date;

/**
 * First load of a browse list: binds the views on the main thread, reads the subject, city and
 * stored screen state off it (initState), then sets up the list, the header button, the search
 * field and the stored sort, and starts loading the places.
 */
final class InitSubjectInfoTask extends AsyncTask<Void, Void, Boolean> {

    private final BaseBrowserListFragment fragment;

    InitSubjectInfoTask(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final void onPreExecute() {
        if (fragment.isActivityUnavailable() || fragment.getView() == null) {
            cancel(false);
            return;
        }
        fragment.initBrowserMode();
        fragment.bindViews();
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        if (isCancelled() || fragment.isActivityUnavailable()) {
            return Boolean.FALSE;
        }
        try {
            fragment.initState();
            return Boolean.TRUE;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return Boolean.FALSE;
        }
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        if (isCancelled() || fragment.isActivityUnavailable() || fragment.getView() == null
                || !Boolean.TRUE.equals(result)) {
            return;
        }
        fragment.recyclerView.setAdapter(fragment.adapter);
        if (fragment.mapButton != null) {
            fragment.onHeaderClick(fragment.mapButton);
        }
        BaseBrowserListFragment.attachSearchListeners(fragment);
        new SubjectOptionsReloadTask(fragment).execute();

        // The sort stored for this screen (see onFilterChosen), else the default one.
        String sortKey = fragment.activityHelper.getString(fragment.getFilterKey(), "");
        if (CommonUtils.isBlank(sortKey)) {
            sortKey = GuideUtils.getDefaultSortField();
        }
        AppSession.getInstance(fragment.getActivity().getApplicationContext());
        boolean descending = fragment.activityHelper.getBoolean("optComp_new2_" + fragment.getScreenKey() + "_"
                + fragment.subjectId + "_" + AppSession.getAppName(), false);
        long start = fragment.activityHelper.getLong(fragment.getStartDateKey(), -1L);
        long end = fragment.activityHelper.getLong(fragment.getEndDateKey(), -1L);
        fragment.onFilterChosen(sortKey, start > 0 ? new Date(start) : null, end > 0 ? new Date(end) : null, descending);
    }
}
