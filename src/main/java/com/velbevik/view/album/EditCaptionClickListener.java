/*
 * Forwards a tap on the edit-caption icon to editPictureCaption, which opens the caption dialog;
 * the saved caption returns through onNoteSaved.
 */
package com.velbevik.view.album;

import android.view.View;

final class EditCaptionClickListener
    implements View.OnClickListener
{
    private final BaseAlbumPictureFullScreenActivity activity;

    public EditCaptionClickListener(BaseAlbumPictureFullScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.editPictureCaption();
    }
}
