/*
 * Click handler that dials the number in the emergency_phone string resource of the contact-help
 * dialog it holds, using the application context.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

final class CallClickListener implements View.OnClickListener {

    private final ContactHelpFragment dialog;

    public CallClickListener(ContactHelpFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AppUtils.dialPhone(dialog.getActivity().getApplicationContext(), dialog.getString(R.string.emergency_phone));
    }
}
