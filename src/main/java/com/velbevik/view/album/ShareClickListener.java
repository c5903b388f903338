/*
 * Forwards a tap on the share icon to showShareOptions, which opens the share choices or shows a
 * no-pictures message.
 */
package com.velbevik.view.album;

import android.view.View;

final class ShareClickListener
    implements View.OnClickListener
{

    private final BaseAlbumPictureFullScreenActivity activity;

    public ShareClickListener(BaseAlbumPictureFullScreenActivity activity)
    {
        this.activity = activity;
    }



    @Override
    public final void onClick(View view)
    {
        activity.showShareOptions();
    }
}
