/*
 * Stand-in for Glide's ImageView target, obfuscated f.a.b: shows a request's bitmap (or drawable)
 * in an ImageView; d() returns the view. A failed or cleared request leaves the view empty (the app
 * sets no placeholder or error drawable).
 */
package com.bumptech.glide.f.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class b<Z> implements h<Z> {

    private final ImageView view;

    public b(ImageView view) {
        if (view == null) {
            throw new NullPointerException("view");
        }
        this.view = view;
    }

    public ImageView d() {
        return view;
    }

    @Override
    public void onResourceReady(Z resource) {
        if (resource instanceof Bitmap) {
            view.setImageBitmap((Bitmap) resource);
        } else if (resource instanceof Drawable) {
            view.setImageDrawable((Drawable) resource);
        }
    }

    @Override
    public void onLoadFailed() {
        view.setImageDrawable(null);
    }

    @Override
    public void onLoadCleared() {
        view.setImageDrawable(null);
    }
}
