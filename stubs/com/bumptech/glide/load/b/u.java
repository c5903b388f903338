/*
 * Stand-in for Glide's Resource, obfuscated load.b.u: a decoded resource handed to
 * transformations; d() returns it.
 */
package com.bumptech.glide.load.b;

public interface u<Z> {

    Z d();
}
