/*
 * Request manager that makes every request builder a GlideRequestBuilder and every default options
 * object a GlideRequestOptions, so the typed setters on both classes are reachable from any
 * request. as creates the builders; setRequestOptions wraps plain defaults by copying them.
 */
package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestManager extends RequestManager {

    @Override
    protected final void setRequestOptions(RequestOptions defaultRequestOptions) {
        if (defaultRequestOptions instanceof GlideRequestOptions) {
            super.setRequestOptions(defaultRequestOptions);
        } else {
            // Plain RequestOptions are copied into a new subclass instance; the passed object
            // itself is not changed here.
            super.setRequestOptions(new GlideRequestOptions().applyRequestOptions(defaultRequestOptions));
        }
    }

    public final GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast holds because the superclass builds the request through as, which is overridden
        // below.
        return (GlideRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    public final RequestBuilder as(Class resourceClass) {
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
}
