/*
 * Stand-in for Glide's InternalCacheDiskCacheFactory, obfuscated load.b.b.f: names the disk cache
 * folder inside the app's cache directory. GlideBuilder.a(f) gives it to the loader.
 */
package com.bumptech.glide.load.b.b;

import android.content.Context;

import java.io.File;

public final class f {

    private final File directory;

    public f(Context context) {
        directory = new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    /** The disk cache folder. */
    public File a() {
        return directory;
    }
}
