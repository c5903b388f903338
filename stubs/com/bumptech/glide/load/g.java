/*
 * Stand-in for Glide's Key, obfuscated load.g: something that writes itself into a cache key's
 * digest with a(MessageDigest); a is the charset keys use for their text. Request options take a
 * key as the signature their cached bitmap is filed under (GlideRequestOptions calls that
 * setDiskCacheStrategy; ImageLoader passes a g.b of the file path and its last-modified time).
 */
package com.bumptech.glide.load;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface g {

    Charset a = Charset.forName("UTF-8");

    void a(MessageDigest messageDigest);
}
