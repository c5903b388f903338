/*
 * Stand-in for Glide's RequestManager: starts request builders and clears views. a(Class) starts a
 * builder for that resource class (the generated GlideRequestManager makes it a
 * GlideRequestBuilder), d() one for a Bitmap; a(e) sets the default options builders start from
 * (the loader's defaults, given once when the manager is made); a(View) cancels the view's request
 * and empties the view. A view has at most one request: loading into it again replaces the last.
 * Fields a and b are the loader and the context the generated subclass passes to its builders.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.f.e;

import java.util.Map;
import java.util.WeakHashMap;

public class RequestManager {

    protected final Glide a;
    protected final Context b;

    private e defaultOptions = new e();
    private final Map<View, ImageRequest<?>> requests = new WeakHashMap<>();

    public RequestManager(Glide glide, h lifecycle, m treeNode, Context context) {
        a = glide;
        b = context;
        a(glide.defaultOptions());
    }

    protected void a(e defaultRequestOptions) {
        defaultOptions = defaultRequestOptions.a();
    }

    public <R> RequestBuilder<R> a(Class<R> resourceClass) {
        return new RequestBuilder<>(a, this, resourceClass, b);
    }

    public RequestBuilder<Bitmap> d() {
        return a(Bitmap.class);
    }

    public void a(View view) {
        if (view == null) {
            return;
        }
        ImageRequest<?> request = requests.remove(view);
        if (request != null) {
            request.clear();
        }
    }

    e defaultOptions() {
        return defaultOptions;
    }

    /** Main thread: the view's earlier request is cleared and the new one started. */
    void track(View view, ImageRequest<?> request) {
        ImageRequest<?> previous = requests.put(view, request);
        if (previous != null && previous != request) {
            previous.clear();
        }
        request.begin();
    }
}
