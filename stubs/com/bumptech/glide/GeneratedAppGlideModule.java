/*
 * Stand-in for the base of what Glide's annotation processor generates for an app that has an
 * AppGlideModule: the app's module plus the factory of the app's own request manager class.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;

abstract class GeneratedAppGlideModule extends com.bumptech.glide.d.a_2 {

    abstract RequestManager newRequestManager(Glide glide, h lifecycle, m treeNode, Context context);
}
