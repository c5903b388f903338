/*
 * Forwards each touch on the photo to the activity's gesture detector. The detector is read on
 * every event, so it may be created after this listener is attached.
 */
package com.velbevik.view.album;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands the photo's touches to the activity's gesture detector (taps toggle full screen, flings
 * page through the album).
 */
final class PhotoTouchListener
    implements View.OnTouchListener
{
    private final BaseAlbumPictureFullScreenActivity activity;

    public PhotoTouchListener(BaseAlbumPictureFullScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Without a detector the touch is not consumed.
        return activity.gestureDetector != null && activity.gestureDetector.onTouchEvent(event);
    }
}
