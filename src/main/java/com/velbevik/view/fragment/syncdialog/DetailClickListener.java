/*
 * Click handler that opens ShareItemsDialog through show34 on the child fragment manager of the
 * UpdateSyncFragment it was built with.
 */
package com.velbevik.view.fragment.syncdialog;

import android.view.View;

final class DetailClickListener implements View.OnClickListener {
    private final UpdateSyncFragment fragment;

    public DetailClickListener(UpdateSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ShareItemsDialog.show34(fragment.getChildFragmentManager());
    }
}
