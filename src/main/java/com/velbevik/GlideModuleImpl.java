/*
 * Configures Glide for the whole app. registerComponents sends Glide's URL loads through the
 * shared OkHttp client from HttpFetcher, and applyOptions sets the internal-storage disk cache and
 * the default options every request starts from.
 */
package com.velbevik;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.velbevik.net.HttpFetcher;

import java.io.InputStream;

public class GlideModuleImpl extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace rather than append, so the OkHttp loader is the only GlideUrl-to-stream loader
        // Glide uses and image fetches share the client's settings.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HttpFetcher.getClient()));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context));
        // Defaults are full ARGB_8888 bitmaps with hardware bitmaps off so pixels stay readable,
        // no fade animation, a disk cache holding only the fetched source data, and no
        // transformation unless a request adds one.
        builder.setDefaultRequestOptions(new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888).disallowHardwareConfig().dontAnimate().diskCacheStrategy(DiskCacheStrategy.DATA).dontTransform());
    }
}
