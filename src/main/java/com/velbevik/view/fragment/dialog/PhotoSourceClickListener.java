/*
 * Routes item clicks from the alert dialog to PhotoSourceDialog.dismissPhotoSource, passing the
 * clicked index unchanged.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class PhotoSourceClickListener implements DialogInterface.OnClickListener {

    private final PhotoSourceDialog m_photoSourceDialog;

    public PhotoSourceClickListener(PhotoSourceDialog photoSourceDialog) {
        super();
        m_photoSourceDialog = photoSourceDialog;
    }

    @Override public final void onClick(final DialogInterface dialog, final int which) {
        m_photoSourceDialog.dismissPhotoSource(m_photoSourceDialog, which);
    }
}
