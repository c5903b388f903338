package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.f.e;

public final class GlideRequestManager extends RequestManager {

    @Override
    protected final void a(e defaultRequestOptions) {
        if (defaultRequestOptions instanceof GlideRequestOptions) {
            super.a(defaultRequestOptions);
        } else {
            super.a(new GlideRequestOptions().applyRequestOptions(defaultRequestOptions));
        }
    }

    public final GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>)super.d();
    }

    @Override
    public final RequestBuilder a(Class resourceClass) {
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    public GlideRequestManager(Glide glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
}
