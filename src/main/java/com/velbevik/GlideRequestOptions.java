package com.velbevik;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.g;

public final class GlideRequestOptions extends e implements Cloneable {

    @Override
    public final e a(int width, int height) {
        return setOverrideSize(width, height);
    }

    @Override
    public final e a(e other) {
        return applyRequestOptions(other);
    }

    @Override
    public final e a(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public final e a(Transformation transformation) {
        return setTransformation(transformation);
    }

    @Override
    public final e b(g strategy) {
        return setDiskCacheStrategy(strategy);
    }

    @Override
    public final e b(boolean value) {
        return setSkipMemoryCache(value);
    }

    public final GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions)super.a(priority);
    }

    public final GlideRequestOptions setSkipMemoryCache(boolean value) {
        return (GlideRequestOptions)super.b(value);
    }

    public final GlideRequestOptions setOverrideSize(int width, int height) {
        return (GlideRequestOptions)super.a(width, height);
    }

    public final GlideRequestOptions setDiskCacheStrategy(g strategy) {
        return (GlideRequestOptions)super.b(strategy);
    }

    public final GlideRequestOptions setTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.a(transformation);
    }

    public final GlideRequestOptions applyRequestOptions(e other) {
        return (GlideRequestOptions)super.a(other);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (GlideRequestOptions)super.a();
    }
}
