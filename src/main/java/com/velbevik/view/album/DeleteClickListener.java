/*
 * Forwards a tap on the delete icon to confirmPictureDeletion, which asks for confirmation before
 * onDialogConfirmed handles the removal.
 */
package com.velbevik.view.album;

import android.view.View;

final class DeleteClickListener
    implements View.OnClickListener
{
    private final BaseAlbumPictureFullScreenActivity activity;

    public DeleteClickListener(BaseAlbumPictureFullScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.confirmPictureDeletion();
    }
}
