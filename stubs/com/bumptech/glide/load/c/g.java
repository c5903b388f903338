/*
 * Stand-in for Glide's GlideUrl, obfuscated load.c.g: the model an http(s) address is loaded as.
 * GlideModuleImpl registers OkHttpUrlLoader.Factory for it; the loader turns every http(s) string
 * or Uri it is given into a g and opens it through the registered factory.
 */
package com.bumptech.glide.load.c;

public final class g {

    private final String url;

    public g(String url) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("empty url");
        }
        this.url = url;
    }

    public String toStringUrl() {
        return url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof g && url.equals(((g) other).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
