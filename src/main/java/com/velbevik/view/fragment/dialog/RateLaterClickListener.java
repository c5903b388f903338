/*
 * Handles remind me later. It logs the action and passes Rating_MAYBE to the activity's isValid.
 * It then sets REMIND_ME_LATER, resets COUNTER to 0 and dismisses, leaving DONT_ASK_AGAIN
 * untouched.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class RateLaterClickListener implements View.OnClickListener {

    private final RateAppDialog m_dialog;

    public RateLaterClickListener(RateAppDialog dialog) {
        super();
        m_dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        Analytics.logUserAction("rate the app later");
        ((BaseMtripActivity)m_dialog.getActivity()).isValid("Rating_request", "Rating_MAYBE", "");
        final AppSettings appSettings = AppSettings.getInstance(m_dialog.getActivity().getApplicationContext());
        appSettings.setBoolean("REMIND_ME_LATER", true);
        appSettings.setInt("COUNTER", 0);
        m_dialog.dismiss();
    }
}
