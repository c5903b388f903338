/*
 * Stand-in for Glide's Transformation: turns a decoded resource into another for the target's size
 * (a(context, resource, outWidth, outHeight); a side of Integer.MIN_VALUE means the original size)
 * and, as a key (load.g), writes itself into the cache key so transformed bitmaps are cached apart.
 * The generated GlideRequestOptions/GlideRequestBuilder name this type; ImageLoader names it l.
 */
package com.bumptech.glide.load;

import android.content.Context;

import com.bumptech.glide.load.b.u;

public interface Transformation<T> extends g {

    u<T> a(Context context, u<T> resource, int outWidth, int outHeight);
}
