/*
 * Click handler for the journal dialog's Facebook button that asks the host activity, cast to
 * BaseFacebookActivity, to share with code 311 and then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.view.BaseFacebookActivity;

final class JournalShareFacebookListener implements View.OnClickListener {

    private final JournalShareLinkDialog owner;

    public JournalShareFacebookListener(JournalShareLinkDialog theOwner) {
        owner = theOwner;
    }

    @Override
    public final void onClick(View v) {
        ((BaseFacebookActivity) owner.getActivity()).shareWithFacebook(311);
        owner.dismiss();
    }
}
