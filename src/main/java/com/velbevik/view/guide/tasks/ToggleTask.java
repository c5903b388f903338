/*
 * Updates category selection for a POI type in the background and then picks a navigation step on
 * the main thread. It returns three values: whether the type has more than one POI, a list holding
 * only tourId, and whether the tour has several POIs. When the first and third values are both
 * true it opens the coupon category screen with those ids; otherwise it shows the number dialog.
 * The fragment is held weakly and checked both before and after the work.
 */
package com.velbevik.view.guide.tasks;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Category;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class ToggleTask extends AsyncTask<Void, Void, Object[]> {

    private final WeakReference<GuideActivityFragment> fragmentRef;

    private final int tourId;

    private final int type;

    public ToggleTask(GuideActivityFragment fragment, int tourId, int type) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.tourId = tourId;
        this.type = type;
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return queryAndUpdate();
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        // Any result that is not a three-element array, such as the null returned on failure or a
        // detached fragment, is ignored.
        if (fragmentRef == null || result == null || result.length != 3) {
            return;
        }

        final GuideActivityFragment fragment = fragmentRef.get();

        if (null == fragment || fragment.isActivityUnavailable()) {
            return;
        }

        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            final List<Integer> ids = (List<Integer>) result[1];
            // Parses both flags through toString. For example, 3 POIs and tourId 0 give [true,
            // [0], true], which opens the coupon category.
            if (Boolean.valueOf(result[0].toString()) && Boolean.valueOf((result[2].toString()))) {
                AppNavigator.saveCouponCategoryAndOpen(activity, type, ids);
            } else {
                AppNavigator.showNumberDialog(type, fragment.getChildFragmentManager());
            }
        }
    }

    private Object[] queryAndUpdate() {
        Cursor cursor = null;
        try {
            final GuideActivityFragment fragment = fragmentRef.get();
            if (null == fragment || fragment.isActivityUnavailable()) {
                return null;
            }

            final MtripDao dao = fragment.getDatabase();
            // The cursor is queried before the selection updates, only its count is used, and the
            // finally block closes it even when an exception occurs.
            cursor = Category.queryPois(type, false, dao);
            // With a positive tourId, the type is updated with 0 and then only that tour is marked
            // selected; otherwise the type is updated with 1.
            if (tourId > 0) {
                Category.updateSelectedForSubject(type, 0, dao);
                Category.setCategorySelected(true, tourId, dao);
            } else {
                Category.updateSelectedForSubject(type, 1, dao);
            }

            return new Object[]{
                    (cursor.getCount() > 1),
                    Arrays.asList(tourId),
                    tourId <= 0 || Category.hasMultiplePois(type, tourId, dao)
            };
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        // Reached only after an exception has been logged.
        return null;
    }
}
