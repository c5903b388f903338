package com.velbevik.view.fragment.dialog;

import android.graphics.Bitmap;

/**
 * Hands a bitmap to AddPlaceFragment.showPicture when run, for use with a handler or a UI-thread
 * post.
 */
final class BitmapRunnable implements Runnable {

    private final AddPlaceFragment target;

    private final Bitmap bitmap;

    public BitmapRunnable(AddPlaceFragment target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        target.showPicture(bitmap);
    }

}
