/*
 * Stand-in for Glide's request-manager lifecycle, obfuscated c.h; only named as a constructor
 * parameter of RequestManager. The stand-in loader ties no request to a screen's lifecycle:
 * requests end when they finish or when their view is cleared or loaded again.
 */
package com.bumptech.glide.c;

public interface h {
}
