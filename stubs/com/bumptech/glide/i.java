/*
 * Stand-in for Glide's Priority under its obfuscated name i (used by view/component/ImageLoader).
 * See Priority: i is its only subclass, so i.NORMAL and Priority.IMMEDIATE are the same kind of value.
 */
package com.bumptech.glide;

public final class i extends Priority {

    i(int rank) {
        super(rank);
    }
}
