/*
 * Stand-in for Glide's Transformation under its obfuscated name load.l, the name
 * view/component/ImageLoader implements. It is Transformation itself (see there); l adds nothing.
 */
package com.bumptech.glide.load;

public interface l<T> extends Transformation<T> {
}
