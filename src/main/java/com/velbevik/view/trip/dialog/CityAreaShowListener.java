/*
 * Show listener for CityAreaDialogFragment: when the dialog appears, it passes the AlertDialog
 * given at construction, not the shownDialog argument, to the fragment's styleButtons.
 */
package com.velbevik.view.trip.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class CityAreaShowListener implements DialogInterface.OnShowListener {
    private final CityAreaDialogFragment fragment;
    private final AlertDialog dialog;

    public CityAreaShowListener(final CityAreaDialogFragment fragment, final AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface shownDialog) {
        fragment.styleButtons(dialog);
    }
}
