/*
 * On a background thread, clears the stored scroll state and asks whether the guide has
 * advertising pictures. Then, on the main thread, it hides the splash progress, starts
 * FirstTimeEventTask and opens either the ads screen or the guide.
 */
package com.velbevik.view;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppUtils;

/**
 * Reads whether ads should show and then opens either the ads or the guide screen.
 */
final class GuideLaunchTask extends AsyncTask<Void, Void, Boolean> {
    final GuideContainerSplashScreenActivity activity;

    GuideLaunchTask(GuideContainerSplashScreenActivity splashScreenActivity) {
        this.activity = splashScreenActivity;
    }

    protected final Boolean doInBackground(Void... params) {
        return loadTripStatus();
    }

    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // A null progress view means onDestroy already ran, so nothing is launched.
        if (this.activity.waitingProgress != null && !this.activity.isFinishing()) {
            // 4 is View.INVISIBLE, so the progress view keeps its layout space while hidden.
            this.activity.waitingProgress.setVisibility(4);
            new FirstTimeEventTask(this.activity).execute(new Void[0]);
            // A loading failure yields false, so the guide opens without ads.
            if (result.booleanValue()) {
                AppNavigator.openAds(this.activity);
            } else {
                AppNavigator.startGuideActivity(this.activity);
            }
        }
    }

    protected final void onPreExecute() {
        super.onPreExecute();
    }

    private Boolean loadTripStatus() {
        try {
            // Dropped before every launch, so a saved scroll position is not carried into this
            // one, whichever screen opens.
            this.activity.prefs.removeKey("KY_KEY_SCROLL_STATE");
            return Boolean.valueOf(GuideDataAccess.hasAdvertisingPictures(MtripDao.getInstance(this.activity.getApplicationContext())));
        } catch (Exception e) {
            AppUtils.reportException(e, false);
            return Boolean.valueOf(false);
        }
    }
}
