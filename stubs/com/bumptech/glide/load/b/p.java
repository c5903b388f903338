/*
 * Stand-in for Glide's GlideException, obfuscated load.b.p: why a request failed, given to
 * RequestListener.a(p, target).
 */
package com.bumptech.glide.load.b;

public final class p extends Exception {

    public p(String message) {
        super(message);
    }

    public p(String message, Throwable cause) {
        super(message, cause);
    }
}
