/*
 * Handles clicks on the coupon button of InAppGuideDialog. It passes "Container",
 * "Container_Coupon" and the install id to the host activity's isValid. It then calls
 * selectOption(40), which forwards the id to a listener and dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppSession;
import com.velbevik.view.BaseMtripActivity;

final class ApplyCouponClickListener implements View.OnClickListener {

    private final InAppGuideDialog m_dialog;
    private final Context m_context;

    public ApplyCouponClickListener(InAppGuideDialog dialog, Context context) {
        super();
        m_dialog = dialog;
        m_context = context;
    }

    @Override
    public final void onClick(View view) {
        ((BaseMtripActivity)m_dialog.getActivity()).isValid("Container", "Container_Coupon",
            AppSession.getInstance(m_context).getInstallId(m_context));
        // The cast above requires the host to be a BaseMtripActivity, otherwise a
        // ClassCastException is thrown before the option is sent.
        m_dialog.selectOption(40);
    }
}
