/*
 * Stand-in for Glide's AppGlideModule, obfuscated d.a_2: the app's GlideModuleImpl extends it.
 * a(Context, Glide, Registry) registers components (model loaders); a(Context, GlideBuilder)
 * applies options before the loader is built. Both do nothing unless overridden.
 */
package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

public abstract class a_2 {

    public void a(Context context, Glide glide, Registry registry) {
    }

    public void a(Context context, GlideBuilder builder) {
    }
}
