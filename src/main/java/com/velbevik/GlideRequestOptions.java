/*
 * RequestOptions subclass whose set* methods return the subclass type. Each overridden superclass
 * method forwards to its set* counterpart, which calls the superclass implementation, so both
 * entry points do the same work and never call themselves.
 */
package com.velbevik;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final RequestOptions override(int width, int height) {
        return setOverrideSize(width, height);
    }

    @Override
    public final RequestOptions apply(RequestOptions other) {
        return applyRequestOptions(other);
    }

    @Override
    public final RequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public final RequestOptions transform(Transformation transformation) {
        return setTransformation(transformation);
    }

    @Override
    public final RequestOptions signature(Key signature) {
        return setSignature(signature);
    }

    @Override
    public final RequestOptions skipMemoryCache(boolean value) {
        return setSkipMemoryCache(value);
    }

    public final GlideRequestOptions setPriority(Priority priority) {
        // Casts in these methods hold as long as the superclass returns this object or a clone of
        // it; clone below keeps the runtime class.
        return (GlideRequestOptions)super.priority(priority);
    }

    public final GlideRequestOptions setSkipMemoryCache(boolean value) {
        return (GlideRequestOptions)super.skipMemoryCache(value);
    }

    /**
     * GlideRequestBuilder.overrideOriginalSize passes Integer.MIN_VALUE for both values here.
     */
    public final GlideRequestOptions setOverrideSize(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    public final GlideRequestOptions setSignature(Key signature) {
        return (GlideRequestOptions)super.signature(signature);
    }

    public final GlideRequestOptions setTransformation(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.transform(transformation);
    }

    public final GlideRequestOptions applyRequestOptions(RequestOptions other) {
        // Copies the options that other has set onto this object; used when converting plain
        // options in GlideRequestBuilder and GlideRequestManager.
        return (GlideRequestOptions)super.apply(other);
    }

    @Override
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions)super.clone();
    }
}
