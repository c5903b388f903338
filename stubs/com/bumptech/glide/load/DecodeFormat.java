/*
 * Stand-in for Glide's DecodeFormat: the bitmap configuration decoded images get.
 * PREFER_ARGB_8888 (the one the app sets) decodes to Bitmap.Config.ARGB_8888.
 */
package com.bumptech.glide.load;

import android.graphics.Bitmap;

public enum DecodeFormat {
    PREFER_ARGB_8888(Bitmap.Config.ARGB_8888);

    private final Bitmap.Config config;

    DecodeFormat(Bitmap.Config config) {
        this.config = config;
    }

    /** The bitmap configuration to decode with. */
    public Bitmap.Config toConfig() {
        return config;
    }
}
