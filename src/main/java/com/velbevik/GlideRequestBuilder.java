package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.f.d;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.g;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @Override
    public final RequestBuilder a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public final RequestBuilder a(d listener) {
        return setListener(listener);
    }

    @Override
    public final RequestBuilder a(RequestBuilder thumbnailRequest) {
        return thumbnail(thumbnailRequest);
    }

    @Override
    public final RequestBuilder a(String string) {
        return loadString(string);
    }

    public final GlideRequestBuilder<TranscodeType> setPriority(Priority priority) {
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).setPriority(priority);
        } else {
            b = new GlideRequestOptions().applyRequestOptions(b).setPriority(priority);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> skipMemoryCache() {
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).setSkipMemoryCache(true);
        } else {
            b = new GlideRequestOptions().applyRequestOptions(b).setSkipMemoryCache(true);
        }
        return this;
    }

    // Integer.MIN_VALUE keeps the original image size
    public final GlideRequestBuilder<TranscodeType> overrideOriginalSize() {
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).setOverrideSize(Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else {
            b = new GlideRequestOptions().applyRequestOptions(b).setOverrideSize(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> setDiskCacheStrategy(g strategy) {
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).setDiskCacheStrategy(strategy);
        } else {
            b = new GlideRequestOptions().applyRequestOptions(b).setDiskCacheStrategy(strategy);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> setTransformation(Transformation<Bitmap> transformation) {
        if (a() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) a()).setTransformation(transformation);
        } else {
            b = new GlideRequestOptions().applyRequestOptions(b).setTransformation(transformation);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> setListener(d<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>)super.a(listener);
    }

    public final GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        return (GlideRequestBuilder<TranscodeType>)super.a(thumbnailRequest);
    }

    public final GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>)super.a(string);
    }

    public final GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>)super.a(uri);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (GlideRequestBuilder<TranscodeType>)super.b();
    }

    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }
}
