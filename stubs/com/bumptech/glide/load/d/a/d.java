/*
 * Stand-in for Glide's BitmapResource, obfuscated load.d.a.d: a(bitmap, pool) wraps a bitmap as a
 * resource (null for a null bitmap); d() returns the bitmap.
 */
package com.bumptech.glide.load.d.a;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.a.e;
import com.bumptech.glide.load.b.u;

public final class d implements u<Bitmap> {

    private final Bitmap bitmap;

    private d(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static d a(Bitmap bitmap, e bitmapPool) {
        return bitmap == null ? null : new d(bitmap);
    }

    @Override
    public Bitmap d() {
        return bitmap;
    }
}
