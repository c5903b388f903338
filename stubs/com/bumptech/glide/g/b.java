/*
 * Stand-in for Glide's ObjectKey, obfuscated g.b: a cache key (load.g) made from any object, equal
 * when the objects are equal; its digest is the object's text.
 */
package com.bumptech.glide.g;

import java.security.MessageDigest;

public final class b implements com.bumptech.glide.load.g {

    private final Object object;

    public b(Object object) {
        if (object == null) {
            throw new NullPointerException("object");
        }
        this.object = object;
    }

    @Override
    public void a(MessageDigest messageDigest) {
        messageDigest.update(object.toString().getBytes(a));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b && object.equals(((b) other).object);
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey(" + object + ")";
    }
}
