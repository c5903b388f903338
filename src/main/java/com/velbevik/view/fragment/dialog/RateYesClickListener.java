package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class RateYesClickListener implements View.OnClickListener {

    private final RateAppDialog m_dialog;

    public RateYesClickListener(RateAppDialog dialog) {
        super();
        m_dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logUserAction("rate the app now");
        final AppSettings appSettings = AppSettings.getInstance(m_dialog.getActivity().getApplicationContext());
        appSettings.setBoolean("ALREADY_VOTED", true);
        appSettings.setBoolean("REMIND_ME_LATER", false);
        appSettings.setInt("COUNTER", 0);
        // ALREADY_VOTED, REMIND_ME_LATER and COUNTER are written before this check, so they change
        // even when offline. DONT_ASK_AGAIN, the Rating_YES call and the store page follow only
        // when ensureNetwork returns true.
        if (((BaseMtripActivity)m_dialog.getActivity()).ensureNetwork(
            R.string.You_are_not_connected_to_the_Internet
        )) {
            appSettings.setBoolean("DONT_ASK_AGAIN", true);
            ((BaseMtripActivity)m_dialog.getActivity()).isValid("Rating_request",
                "Rating_YES", "");
            // open the app's store page
            AppNavigator.openUrlInBrowser(
                "market://details?id=" + m_dialog.getActivity().getPackageName(),
                (BaseMtripActivity) m_dialog.getActivity()
            );
        }
        m_dialog.dismiss();
    }
}
