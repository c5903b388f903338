/*
 * Stand-in for Glide's Util, obfuscated h.j: a(width, height) tells whether a size a
 * transformation is given is usable, each side either positive or Integer.MIN_VALUE (keep the
 * original size).
 */
package com.bumptech.glide.h;

public final class j {

    private j() {
    }

    public static boolean a(int width, int height) {
        return isValid(width) && isValid(height);
    }

    private static boolean isValid(int dimension) {
        return dimension > 0 || dimension == Integer.MIN_VALUE;
    }
}
