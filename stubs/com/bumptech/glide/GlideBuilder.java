/*
 * Stand-in for Glide's GlideBuilder: what the app module sets before the loader is built.
 * a(f) gives the disk cache folder (load.b.b.f), a(e) the default request options.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.f.e;
import com.bumptech.glide.load.b.b.f;

public final class GlideBuilder {

    private f diskCacheFactory;
    private e defaultOptions;

    GlideBuilder() {
    }

    public GlideBuilder a(f diskCacheFactory) {
        this.diskCacheFactory = diskCacheFactory;
        return this;
    }

    public GlideBuilder a(e defaultOptions) {
        this.defaultOptions = defaultOptions;
        return this;
    }

    Glide build(Context context) {
        return new Glide(context,
                diskCacheFactory != null ? diskCacheFactory.a() : null,
                defaultOptions != null ? defaultOptions : new e());
    }
}
