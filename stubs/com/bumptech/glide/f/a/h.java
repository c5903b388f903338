/*
 * Stand-in for Glide's Target, obfuscated f.a.h: where a request's result goes. Called on the main
 * thread by the loader.
 */
package com.bumptech.glide.f.a;

public interface h<R> {

    /** The resource is ready to show. */
    void onResourceReady(R resource);

    /** The request failed and nothing else is shown instead. */
    void onLoadFailed();

    /** The request was cleared: stop showing its resource. */
    void onLoadCleared();
}
