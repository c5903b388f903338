/*
 * Typed request builder that GlideRequestManager.as hands out. Each option setter makes sure the
 * builder's options object is a GlideRequestOptions, converting it once by copying the current
 * options, so later calls can change it in place. The public load and listener overrides forward
 * to loadString, loadUri and setListener, which call the superclass directly, so the narrowed
 * return type is kept without the overrides calling themselves.
 */
package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestListener;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @Override
    public final RequestBuilder load(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public final RequestBuilder listener(RequestListener listener) {
        return setListener(listener);
    }

    @Override
    public final RequestBuilder load(String string) {
        return loadString(string);
    }

    /**
     * Pattern shared by every setter below: the first branch edits options that are already
     * GlideRequestOptions, while the else branch builds a new one, copies requestOptions into it
     * with applyRequestOptions, applies the change and stores it back, so the next call takes the
     * first branch.
     */
    public final GlideRequestBuilder<TranscodeType> setPriority(Priority priority) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setPriority(priority);
        } else {
            requestOptions = new GlideRequestOptions().applyRequestOptions(requestOptions).setPriority(priority);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> skipMemoryCache() {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setSkipMemoryCache(true);
        } else {
            requestOptions = new GlideRequestOptions().applyRequestOptions(requestOptions).setSkipMemoryCache(true);
        }
        return this;
    }

    // Integer.MIN_VALUE keeps the original image size
    public final GlideRequestBuilder<TranscodeType> overrideOriginalSize() {
        // Both width and height get the value, so neither dimension is scaled.
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setOverrideSize(Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else {
            requestOptions = new GlideRequestOptions().applyRequestOptions(requestOptions).setOverrideSize(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> setSignature(Key signature) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setSignature(signature);
        } else {
            requestOptions = new GlideRequestOptions().applyRequestOptions(requestOptions).setSignature(signature);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> setTransformation(Transformation<Bitmap> transformation) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).setTransformation(transformation);
        } else {
            requestOptions = new GlideRequestOptions().applyRequestOptions(requestOptions).setTransformation(transformation);
        }
        return this;
    }

    public final GlideRequestBuilder<TranscodeType> setListener(RequestListener<TranscodeType> listener) {
        // The cast relies on the superclass returning this same builder; listener(...) above
        // forwards here.
        return (GlideRequestBuilder<TranscodeType>)super.listener(listener);
    }

    public final GlideRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        // The thumbnail builder must produce the same resource type as this one.
        return (GlideRequestBuilder<TranscodeType>)super.thumbnail(thumbnailRequest);
    }

    public final GlideRequestBuilder<TranscodeType> loadString(String string) {
        // Called by load(String); invoking super.load keeps that override from calling itself.
        return (GlideRequestBuilder<TranscodeType>)super.load(string);
    }

    public final GlideRequestBuilder<TranscodeType> loadUri(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>)super.load(uri);
    }

    @Override
    public final GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    /**
     * Package-private, so only GlideRequestManager.as creates builders, passing its own glide and
     * context.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }
}
