/*
 * Handles restore purchases. Only when ensureNetwork returns true does it pass Container_Restore
 * to isValid and select option 44; otherwise nothing is selected and the dialog stays open.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.BaseMtripActivity;

final class RestoreClickListener implements View.OnClickListener {

    private final InAppGuideDialog m_dialog;

    public RestoreClickListener(InAppGuideDialog dialog) {
        super();
        m_dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        BaseMtripActivity activity = (BaseMtripActivity) m_dialog.getActivity();
        if (activity.ensureNetwork(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
            activity.isValid("Container", "Container_Restore", "");
            m_dialog.selectOption(44);
        }
    }
}
