/*
 * Runs the filter check of a BaseBrowserListFragment on a background thread and applies the answer
 * on the main thread. doInBackground calls checkFiltered, which asks the fragment through
 * isFilteredOut with the MtripDao for its context. onPostExecute unboxes the Boolean and passes it
 * to setSearchTextColor.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;

import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;

/**
 * Checks off the main thread whether the browser's filter hides results, then recolours the search
 * text.
 */
final class FilterCheckTask extends AsyncTask {
    final com.velbevik.view.fragment.browse.BaseBrowserListFragment browser;

    FilterCheckTask(final com.velbevik.view.fragment.browse.BaseBrowserListFragment browser) {
        super();
        this.browser = browser;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // The result is boxed because this raw AsyncTask carries results as Object; onPostExecute
        // casts it back to Boolean before using it.
        return Boolean.valueOf(this.checkFiltered());
    }

    @Override
    protected final void onPostExecute(final Object result) {
        boolean filtered = (Boolean) result;
        super.onPostExecute(filtered);
        // The fragment may have lost its activity while the query ran, so the UI update is dropped
        // in that case.
        if (this.browser == null || this.browser.isActivityUnavailable()) {
            return;
        }

        this.browser.setSearchTextColor(filtered);
    }

    /**
     * Any database error counts as not filtered, leaving the search text in its unfiltered colour.
     */
    private Boolean checkFiltered() {
        try {
            return this.browser.isFilteredOut(MtripDao.getInstance(this.browser.getContext()));
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return Boolean.FALSE;
        }
    }
}
