/*
 * Keeps the UpdateSyncFragment given at construction and dismisses it on every click, whatever
 * view was clicked.
 */
package com.velbevik.view.fragment.syncdialog;

import android.view.View;

/**
 * Closes the update dialog from the back button.
 */
final class UpdateDismissClickListener implements View.OnClickListener {
    private final UpdateSyncFragment fragment;

    public UpdateDismissClickListener(UpdateSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
