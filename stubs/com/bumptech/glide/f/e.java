/*
 * Stand-in for Glide's RequestOptions, obfuscated f.e: the options of a request, set by chained
 * calls that change this object and return it. a(width, height) fixes the decode size
 * (Integer.MIN_VALUE: original size); a(Priority) orders the worker queue; a(Transformation)
 * transforms the decoded bitmap; a(DecodeFormat) picks the bitmap configuration; b(load.g) sets the
 * key the result is cached under (with the model, size and transformation); b(load.b.i) sets the
 * disk cache strategy; b(true) keeps the result out of the memory cache; a(other) copies what other
 * has set; a() is a copy. d(), i() and h() are switches GlideModuleImpl turns on for every request;
 * their callers don't show what they mean, so the stand-in records them and loads the same way.
 * The generated GlideRequestOptions extends this class.
 */
package com.bumptech.glide.f;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.b.i;
import com.bumptech.glide.load.g;

public class e implements Cloneable {

    /** Size not set: the target's size is used. */
    public static final int SIZE_UNSET = -1;

    private int overrideWidth = SIZE_UNSET;
    private int overrideHeight = SIZE_UNSET;
    private Priority priority;
    private Transformation<Bitmap> transformation;
    private DecodeFormat format;
    private g signature;
    private i diskCacheStrategy;
    private Boolean skipMemoryCache;
    private boolean switchD;
    private boolean switchI;
    private boolean switchH;

    public e a(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }

    public e a(Priority priority) {
        this.priority = priority;
        return this;
    }

    public e a(Transformation<Bitmap> transformation) {
        this.transformation = transformation;
        return this;
    }

    public e a(DecodeFormat format) {
        this.format = format;
        return this;
    }

    public e b(g signature) {
        this.signature = signature;
        return this;
    }

    public e b(i strategy) {
        diskCacheStrategy = strategy;
        return this;
    }

    public e b(boolean skip) {
        skipMemoryCache = skip;
        return this;
    }

    public e d() {
        switchD = true;
        return this;
    }

    public e i() {
        switchI = true;
        return this;
    }

    public e h() {
        switchH = true;
        return this;
    }

    /** Copies into this the options other has set. */
    public e a(e other) {
        if (other == null) {
            return this;
        }
        if (other.overrideWidth != SIZE_UNSET || other.overrideHeight != SIZE_UNSET) {
            overrideWidth = other.overrideWidth;
            overrideHeight = other.overrideHeight;
        }
        if (other.priority != null) {
            priority = other.priority;
        }
        if (other.transformation != null) {
            transformation = other.transformation;
        }
        if (other.format != null) {
            format = other.format;
        }
        if (other.signature != null) {
            signature = other.signature;
        }
        if (other.diskCacheStrategy != null) {
            diskCacheStrategy = other.diskCacheStrategy;
        }
        if (other.skipMemoryCache != null) {
            skipMemoryCache = other.skipMemoryCache;
        }
        switchD |= other.switchD;
        switchI |= other.switchI;
        switchH |= other.switchH;
        return this;
    }

    /** A copy of these options, of the same class. */
    public e a() {
        try {
            return (e) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // What the loader reads.

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }

    public Priority getPriority() {
        return priority != null ? priority : Priority.NORMAL;
    }

    public Transformation<Bitmap> getTransformation() {
        return transformation;
    }

    public Bitmap.Config getBitmapConfig() {
        return format != null ? format.toConfig() : Bitmap.Config.ARGB_8888;
    }

    public g getSignature() {
        return signature;
    }

    public i getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache != null && skipMemoryCache;
    }
}
