/*
 * Runs a category selection update and a filter check on a background thread. It then hands the
 * results to BaseBrowserListFragment.updateVisibilities in the same array shape that
 * BrowserListLoadTask publishes for code 6. The fragment must still be available when the result
 * arrives, or nothing is applied.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Category;
import com.velbevik.tools.AppUtils;

/**
 * Refreshes category selection and filter flags in the background, then passes them to
 * updateVisibilities.
 */
final class CategoryRefreshTask extends AsyncTask<Void, Void, Object[]> {
    final BaseBrowserListFragment browser;
    final String filter;

    CategoryRefreshTask(BaseBrowserListFragment browser, String s) {
        super();
        this.browser = browser;
        this.filter = s;
    }

    @Override
    protected final Object[] doInBackground(Void... params) {
        return this.loadItems();
    }

    @Override
    protected final void onPostExecute(Object[] values) {
        super.onPostExecute(values);
        // A null result means loading failed, and the views are left unchanged.
        if (this.browser == null || this.browser.isActivityUnavailable() || values == null) {
            return;
        }

        this.browser.updateVisibilities(values);
    }

    private Object[] loadItems() {
        try {
            // The dao comes from getInstance with the fragment's context rather than from the
            // fragment's getDatabase.
            MtripDao database = MtripDao.getInstance(browser.getContext());
            SubjectInfo info = this.browser.cityInfo;
            // Without city info, -1 is passed as the id.
            Category.updateSelectedForSubject(info != null ? info.code : -1, 1, database);
            // isFilteredOut is called only after the selection update has been written.
            boolean filteredOut = this.browser.isFilteredOut(database);
            // The array order is fixed and read by updateVisibilities: constant 6, city enabled,
            // filter empty, filtered out.
            return new Object[]{Integer.valueOf(6), Boolean.valueOf(info != null && info.enabled), Boolean.valueOf(this.browser.isFilterEmpty()), Boolean.valueOf(filteredOut)};
        } catch (Exception e) {
            // The error is logged, not shown to the user, and null is returned.
            AppUtils.logException(e, false);
            return null;
        }
    }
}
