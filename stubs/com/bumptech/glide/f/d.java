/*
 * Stand-in for Glide's RequestListener, obfuscated f.d: told on the main thread how a request
 * ended, a(resource, target) on success, a(exception, target) on failure. Returning true means the
 * listener dealt with the result and the target is not given it; false lets the target show it.
 */
package com.bumptech.glide.f;

import com.bumptech.glide.f.a.h;
import com.bumptech.glide.load.b.p;

public interface d<R> {

    boolean a(p e, h<R> target);

    boolean a(R resource, h<R> target);
}
