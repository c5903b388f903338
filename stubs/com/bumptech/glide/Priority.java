/*
 * Stand-in for Glide's Priority (the real library can't share this package with the project's
 * obfuscated Glide names). Most files name the type Priority; view/component/ImageLoader names the
 * same type by its obfuscated name i. So that either name is accepted where the other is expected,
 * i is Priority's only subclass and the constants are of type i. The loader's worker queue takes
 * requests of a lower rank first.
 */
package com.bumptech.glide;

public class Priority {

    public static final i IMMEDIATE = new i(0);
    public static final i NORMAL = new i(2);

    final int rank;

    Priority(int rank) {
        this.rank = rank;
    }
}
