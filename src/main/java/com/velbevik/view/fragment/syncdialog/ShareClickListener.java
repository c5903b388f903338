/*
 * Click handler that passes its UpdateSyncFragment to ActivityActions.checkInternetAndUpdate, with
 * none of the network or download checks that UpdateClickListener makes.
 */
package com.velbevik.view.fragment.syncdialog;

import android.view.View;

import com.velbevik.cursors.ActivityActions;

final class ShareClickListener implements View.OnClickListener {
    private final UpdateSyncFragment fragment;

    public ShareClickListener(UpdateSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ActivityActions.checkInternetAndUpdate(fragment);
    }
}
