/*
 * Stand-in for Glide's request-manager tree node, obfuscated c.m; only named as a constructor
 * parameter of RequestManager. The stand-in keeps one request manager, so there is no tree.
 */
package com.bumptech.glide.c;

public interface m {
}
