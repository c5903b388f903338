/*
 * Click handler that dismisses the contact-help dialog it was built with.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private final ContactHelpFragment dialog;

    public CloseClickListener(ContactHelpFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
