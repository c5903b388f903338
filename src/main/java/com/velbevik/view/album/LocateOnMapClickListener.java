/*
 * Forwards a tap on the locate icon to locatePictureOnMap, which stores, offers externally, or
 * asks for the picture's map position.
 */
package com.velbevik.view.album;

import android.view.View;

final class LocateOnMapClickListener
    implements View.OnClickListener
{
    private final BaseAlbumPictureFullScreenActivity activity;

    public LocateOnMapClickListener(BaseAlbumPictureFullScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.locatePictureOnMap();
    }
}
