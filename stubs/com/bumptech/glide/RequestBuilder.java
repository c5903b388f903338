/*
 * Stand-in for Glide's RequestBuilder: what to load and how. a(String) and a(Uri) set the model
 * (http(s) address, file path or Uri), a(d) the listener, a(RequestBuilder) a thumbnail request
 * loaded beside this one into the same view, a() the options this builder will use (field b; the
 * generated GlideRequestBuilder replaces them), b() a copy of the builder, a(ImageView) starts the
 * request into the view. The thumbnail is shown until this request succeeds and stays shown if
 * this request fails.
 */
package com.bumptech.glide;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.f.a.b;
import com.bumptech.glide.f.d;
import com.bumptech.glide.f.e;

public class RequestBuilder<T> implements Cloneable {

    private final Glide glide;
    private final RequestManager requestManager;
    private final Class<T> resourceClass;

    protected e b;

    private Object model;
    private d<T> listener;
    private RequestBuilder<T> thumbnail;

    protected RequestBuilder(Glide glide, RequestManager requestManager, Class<T> resourceClass, Context context) {
        this.glide = glide;
        this.requestManager = requestManager;
        this.resourceClass = resourceClass;
        b = requestManager.defaultOptions().a();
    }

    protected e a() {
        return b;
    }

    public RequestBuilder<T> a(d<T> listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder<T> a(RequestBuilder<T> thumbnailRequest) {
        thumbnail = thumbnailRequest;
        return this;
    }

    public RequestBuilder<T> a(String string) {
        model = string;
        return this;
    }

    public RequestBuilder<T> a(Uri uri) {
        model = uri;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RequestBuilder<T> b() {
        try {
            RequestBuilder<T> copy = (RequestBuilder<T>) super.clone();
            copy.b = b.a();
            copy.thumbnail = thumbnail != null ? thumbnail.b() : null;
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Starts the request (main thread); the view's earlier request is cleared. */
    public b<T> a(ImageView view) {
        if (view == null) {
            throw new IllegalArgumentException("No view to load into");
        }
        b<T> target = new b<>(view);
        requestManager.track(view, buildRequest(target, null));
        return target;
    }

    private ImageRequest<T> buildRequest(b<T> target, ImageRequest<T> parent) {
        ImageRequest<T> request = new ImageRequest<>(glide, model, b.a(), resourceClass, listener, target, parent);
        if (thumbnail != null && thumbnail != this) {
            request.setThumbnail(thumbnail.buildRequest(target, request));
        }
        return request;
    }
}
