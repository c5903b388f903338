/*
 * Stand-in for Glide's BitmapPool, obfuscated load.b.a.e: Glide.a() returns it and transformations
 * wrap new bitmaps with it (load.d.a.d.a). The stand-in reuses no bitmaps: it is a token, and
 * bitmaps are left to the garbage collector.
 */
package com.bumptech.glide.load.b.a;

public final class e {
}
