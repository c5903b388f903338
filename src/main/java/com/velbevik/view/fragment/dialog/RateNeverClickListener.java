/*
 * Handles don't ask again. It logs the action, passes Rating_NO to isValid and sets
 * DONT_ASK_AGAIN. It then opens a contact email through AppNavigator and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class RateNeverClickListener implements View.OnClickListener {

    private final RateAppDialog m_dialog;

    public RateNeverClickListener(RateAppDialog dialog) {
        super();
        m_dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logUserAction("rate the app never");
        final AppSettings appSettings = AppSettings.getInstance(m_dialog.getActivity().getApplicationContext());
        ((BaseMtripActivity)m_dialog.getActivity()).isValid("Rating_request", "Rating_NO", "");
        appSettings.setBoolean("DONT_ASK_AGAIN", true);
        // Called before dismiss, while getActivity still returns the host activity.
        AppNavigator.sendContactEmail(m_dialog.getActivity());
        m_dialog.dismiss();
    }
}
