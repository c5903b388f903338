/*
 * Click handler for the journal dialog's mail button: it calls isValid on the host activity with
 * three labels, passes the activity and the dialog's DAO helper and service to
 * ShareHelper.shareJournal, then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.share.ShareHelper;
import com.velbevik.view.BaseMtripActivity;

final class JournalShareMailListener implements View.OnClickListener {

    private final JournalShareLinkDialog owner;

    public JournalShareMailListener(JournalShareLinkDialog theOwner) {
        owner = theOwner;
    }

    @Override
    public final void onClick(View v) {
        ((BaseMtripActivity) owner.getActivity()).isValid("Journal", "Share", "Email");

        // Both casts need the host activity to be a BaseMtripActivity, otherwise they throw
        // ClassCastException; the share runs whatever isValid returned.
        ShareHelper.shareJournal((BaseMtripActivity) owner.getActivity(), owner.getDaoHelper(), owner.getDaoService());
        owner.dismiss();
    }
}
