/*
 * Part of the Glide stand-in (no counterpart the project names): one request into one target.
 * begin() (main thread) takes the target size and queues the request, with its thumbnail; run()
 * (worker thread) loads the bitmap; the result is handed to the listener and, unless the listener
 * returns true, to the target on the main thread. A thumbnail's result is dropped once its main
 * request has succeeded; a main request's success cancels its thumbnail.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.f.a.b;
import com.bumptech.glide.f.a.h;
import com.bumptech.glide.f.d;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.b.p;

import java.util.concurrent.atomic.AtomicLong;

final class ImageRequest<T> implements Runnable, Comparable<ImageRequest<?>> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Glide glide;
    private final Object model;
    private final e options;
    private final Class<T> resourceClass;
    private final d<T> listener;
    private final h<T> target;
    private final ImageRequest<T> parent;
    private final long sequence = SEQUENCE.incrementAndGet();
    private ImageRequest<T> thumbnail;

    private volatile boolean cleared;
    private volatile int width = Integer.MIN_VALUE;
    private volatile int height = Integer.MIN_VALUE;
    private boolean complete;
    private boolean failed;

    ImageRequest(Glide glide, Object model, e options, Class<T> resourceClass, d<T> listener,
            h<T> target, ImageRequest<T> parent) {
        this.glide = glide;
        this.model = model;
        this.options = options;
        this.resourceClass = resourceClass;
        this.listener = listener;
        this.target = target;
        this.parent = parent;
    }

    void setThumbnail(ImageRequest<T> thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** Main thread. */
    void begin() {
        if (options.getOverrideWidth() != e.SIZE_UNSET) {
            width = options.getOverrideWidth();
            height = options.getOverrideHeight();
        } else if (target instanceof b) {
            ImageView view = ((b<?>) target).d();
            width = view.getWidth() > 0 ? view.getWidth() : Integer.MIN_VALUE;
            height = view.getHeight() > 0 ? view.getHeight() : Integer.MIN_VALUE;
        }
        if (thumbnail != null) {
            thumbnail.begin();
        }
        glide.submit(this);
    }

    /** Main thread: cancels the request and its thumbnail and empties the target. */
    void clear() {
        cancel();
        target.onLoadCleared();
    }

    private void cancel() {
        cleared = true;
        glide.cancel(this);
        if (thumbnail != null) {
            thumbnail.cancel();
        }
    }

    @Override
    public void run() {
        if (cleared) {
            return;
        }
        try {
            final T resource = convert(glide.load(model, options, width, height));
            glide.postToMain(new Runnable() {
                @Override
                public void run() {
                    onReady(resource);
                }
            });
        } catch (Exception | OutOfMemoryError ex) {
            final p error = ex instanceof p ? (p) ex : new p("Failed to load " + model, ex);
            glide.postToMain(new Runnable() {
                @Override
                public void run() {
                    onFailed(error);
                }
            });
        }
    }

    private T convert(Bitmap bitmap) throws p {
        if (resourceClass.isInstance(bitmap)) {
            return resourceClass.cast(bitmap);
        }
        throw new p("Cannot give a " + resourceClass.getName() + " for " + model);
    }

    private boolean isSuperseded() {
        return cleared || (parent != null && (parent.complete || parent.cleared));
    }

    private void onReady(T resource) {
        if (isSuperseded()) {
            return;
        }
        complete = true;
        if (thumbnail != null) {
            thumbnail.cancel();
        }
        boolean handled = listener != null && listener.a(resource, target);
        if (!handled) {
            target.onResourceReady(resource);
        }
    }

    private void onFailed(p error) {
        if (isSuperseded()) {
            return;
        }
        failed = true;
        boolean handled = listener != null && listener.a(error, target);
        if (handled) {
            return;
        }
        if (parent != null) {
            // a failed thumbnail empties the view only when its main request failed too
            if (parent.failed) {
                target.onLoadFailed();
            }
        } else if (thumbnail == null || thumbnail.failed || thumbnail.cleared) {
            // a shown or still loading thumbnail stays in the view
            target.onLoadFailed();
        }
    }

    @Override
    public int compareTo(ImageRequest<?> other) {
        int byPriority = Integer.compare(options.getPriority().rank, other.options.getPriority().rank);
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }
}
