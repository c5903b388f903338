/*
 * Stands in for the class Glide's annotation processor would generate for this app (it is not in
 * the project's sources): it hands the loader's set-up to the app's module com.velbevik.GlideModuleImpl
 * and makes the app's generated request manager, com.velbevik.GlideRequestManager, which
 * view/component/ImageLoader casts the request manager to. Glide finds it by name.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.velbevik.GlideModuleImpl;
import com.velbevik.GlideRequestManager;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final GlideModuleImpl appGlideModule = new GlideModuleImpl();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void a(Context context, Glide glide, Registry registry) {
        appGlideModule.a(context, glide, registry);
    }

    @Override
    public void a(Context context, GlideBuilder builder) {
        appGlideModule.a(context, builder);
    }

    @Override
    RequestManager newRequestManager(Glide glide, h lifecycle, m treeNode, Context context) {
        return new GlideRequestManager(glide, lifecycle, treeNode, context);
    }
}
