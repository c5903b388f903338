/*
 * When the dialog is shown, hands the AlertDialog stored at construction to the fragment's
 * styleButtons, rather than the DialogInterface passed to onShow.
 */
package com.velbevik.view;

import android.content.DialogInterface;

final class AlertShowListener implements DialogInterface.OnShowListener {
    
    private final ListDialogFragment fragment;
    
    private final android.support.v7.app.AlertDialog dialog;
    
    public AlertShowListener(final ListDialogFragment fragment, final android.support.v7.app.AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }
    
    @Override
    public final void onShow(final DialogInterface di) {
        this.fragment.styleButtons(this.dialog);
    }
}
