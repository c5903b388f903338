/*
 * Handles clicks on the buy button by passing option 43 to InAppGuideDialog.selectOption, which
 * notifies a listener and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class BuyClickListener implements View.OnClickListener {

    private final InAppGuideDialog m_dialog;

    public BuyClickListener(InAppGuideDialog dialog) {
        super();
        m_dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        m_dialog.selectOption(43);
    }
}
