/*
 * Click handler for the album's camera button that hands the activity to AppNavigator, so the
 * camera result comes back to that activity.
 */
package com.velbevik.view.album;

import android.view.View;

import com.velbevik.AppNavigator;

/**
 * Starts the camera from the album; the shot comes back to the activity under request code 84.
 */
final class TakePictureClickListener
    implements View.OnClickListener
{
    private final BaseAlbumPictureFullScreenActivity activity;

    public TakePictureClickListener(BaseAlbumPictureFullScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppNavigator.takeCameraPhotoFromActivity(activity);
    }
}
