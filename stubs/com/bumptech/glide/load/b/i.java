/*
 * Stand-in for Glide's DiskCacheStrategy, obfuscated load.b.i (GlideModuleImpl sets i.b on the
 * default options). The stand-in has one strategy, b: bytes downloaded from a URL are kept in the
 * disk cache folder the GlideBuilder was given and read from there next time. Without a strategy
 * nothing is written to disk.
 */
package com.bumptech.glide.load.b;

public final class i {

    public static final i b = new i();

    private i() {
    }
}
