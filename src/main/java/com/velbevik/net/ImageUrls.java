/*
 * Builds CDN image URLs by appending a picture id and a percent-encoded source URL to a fixed
 * base.
 */
package com.velbevik.net;

import com.velbevik.tools.CommonUtils;

public final class ImageUrls {
    public static String buildImageUrl(int pictureId, String url) {
        return "https" + "://cdn.images.example/img/" + pictureId + "/original/" + encodeUrl(url);
    }

    public static String encodeUrl(String url) {
        try {
            // Blank input gives an empty string, so buildImageUrl then ends in /original/.
            if (CommonUtils.isBlank(url)) {
                return "";
            }
            // Encoding works byte by byte on the UTF-8 form, so é becomes %C3%A9.
            byte[] bytes = url.getBytes("UTF-8");
            StringBuilder stringBuilder = new StringBuilder(bytes.length);
            for (int intValue : bytes) {
                int intValue2 = intValue;
                // Java bytes are signed; adding 256 maps a byte such as -61 to 195.
                if (intValue2 < 0) {
                    intValue2 = intValue2 + 256;
                }
                // Control characters, space, bytes from 127 up and the characters " % < > [ \ ] ^
                // ` { | } become uppercase %XX; letters, slashes and colons stay, so "a b/c"
                // becomes "a%20b/c".
                if (intValue2 <= 32 || intValue2 >= 127 || intValue2 == 34 || intValue2 == 37 || intValue2 == 60 || intValue2 == 62 || intValue2 == 32 || intValue2 == 91 || intValue2 == 92 || intValue2 == 93 || intValue2 == 94 || intValue2 == 96 || intValue2 == 123 || intValue2 == 124 || intValue2 == 125) {
                    stringBuilder.append(String.format("%%%02X", new Object[]{Integer.valueOf(intValue2)}));
                } else {
                    stringBuilder.append((char) intValue2);
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            // If encoding fails, the URL is returned unchanged.
            return url;
        }
    }
}
