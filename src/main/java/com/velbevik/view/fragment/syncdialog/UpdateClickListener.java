/*
 * Click handler for the update button that calls ActivityActions.checkInternetAndUpdate only when
 * the activity reports a network and no content download is running.
 */
package com.velbevik.view.fragment.syncdialog;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.view.BaseMtripActivity;

final class UpdateClickListener implements View.OnClickListener {
    private final UpdateSyncFragment fragment;

    public UpdateClickListener(UpdateSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseMtripActivity activity = (BaseMtripActivity)fragment.getActivity();
        // When ensureNetwork returns false, nothing else happens. While a download is running, a
        // wait message is shown instead of a second update being started.
        if (activity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            if (DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
                activity.showErrorMessage(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
            } else {
                ActivityActions.checkInternetAndUpdate(fragment);
            }
        }
    }
}
