/*
 * Decides in the background how a guide entry opens. If the database holds city-area data for
 * guideId, the task yields 200 and the guide itself opens; otherwise it yields 201 and the guide's
 * article text is shown as a local HTML page. A failed check yields -1, which matches neither
 * code, so nothing opens. All UI work also waits for an available activity and a non-null
 * getActivity().
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Article;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.AppUtils;

final class GuideOpenTask extends AsyncTask<Object, Void, Integer> {
    final GuideActivityFragment fragment;
    final int guideId;

    GuideOpenTask(GuideActivityFragment fragment, int guideId) {
        this.fragment = fragment;
        this.guideId = guideId;
    }

    protected final Integer doInBackground(Object[] params) {
        return checkGuideStatus();
    }

    protected final void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (!fragment.isActivityUnavailable()) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                if (result == 200) {
                    GuideLauncher.openGuideById(guideId, activity);
                } else if (result == 201) {
                    Context context = fragment.getActivity().getApplicationContext();
                    // Unlike the check, the article text is read on the UI thread, through
                    // MtripDao.getInstance rather than the fragment's database, with the data
                    // path's files folder as the HTML base.
                    AppNavigator.openFileWebView(activity, Article.loadArticleText(MtripDao.getInstance(context), guideId), "", "file://" + StoragePaths.getInstance(context).getDataPath() + "/files", -16777216);
                }
            }
        }
    }

    private Integer checkGuideStatus() {
        try {
            return CityAreaModel.hasCityAreaData(fragment.getDatabase(), guideId) ? 200 : 201;
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
            return -1;
        }
    }
}
