/*
 * Passes the show event of an AlertDialog back to PhotoSourceDialog so the fragment can restyle
 * that dialog's buttons.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Applies the fragment's button styling when the alert dialog is shown.
 */
final class PhotoSourceShowListener implements DialogInterface.OnShowListener {

    private final PhotoSourceDialog m_fragment;
    private final AlertDialog m_dialog;

    public PhotoSourceShowListener(PhotoSourceDialog fragment, AlertDialog dialog) {
        super();
        m_fragment = fragment;
        m_dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // The AlertDialog stored at construction is passed instead of the callback argument, so
        // styleButtons gets the typed dialog without a cast.
        m_fragment.styleButtons(m_dialog);
    }
}
