/*
 * Loads a subject's category summary in the background and then picks the next coupon screen on
 * the UI thread. The fragment and subject id are fixed at construction. doInBackground only reads
 * the database. onPostExecute acts only while the activity is available and the lookup gave a
 * non-null array.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.model.Category;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Arrays;

final class CouponTask extends AsyncTask<Void, Void, Object[]> {
    final BaseMtripFragment fragment;
    final int subjectId;

    CouponTask(BaseMtripFragment fragment, int subjectId) {
        this.fragment = fragment;
        this.subjectId = subjectId;
    }

    @Override
    protected final Object[] doInBackground(Void... params) {
        return loadCoupons();
    }

    @Override
    protected final void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        if (!fragment.isActivityUnavailable() && result != null) {
            fragment.showPermissionPrompt();
            // First entry holds the coupon count, the third one the coupon id
            if (Integer.valueOf(result[0].toString()).intValue() <= 1) {
                // A first value that parses to 1, 0 or any negative number ends here. For example,
                // "1" gives 1 and the number dialog opens instead of the category.
                AppNavigator.showNumberDialog(subjectId, fragment.getChildFragmentManager());
                return;
            }
            AppNavigator.saveCouponCategoryAndOpen(fragment.getActivity(), subjectId, Arrays.asList(new Integer[]{Integer.valueOf(result[2].toString())}));
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        ((BaseMtripActivity) fragment.getActivity()).sendEmptyMessage(95);
    }

    private Object[] loadCoupons() {
        try {
            return Category.getCategorySummary(subjectId, fragment.getDatabase());
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
            // A null result makes onPostExecute skip all navigation, so a failed query leaves the
            // screen unchanged.
            return null;
        }
    }
}
