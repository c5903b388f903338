/*
 * Stand-in for the obfuscated support ExifInterface (android.support.d.a_2): a thin class handing
 * on to the served android.support.media.ExifInterface, whose public members (getLatLong,
 * getAttribute, getAttributeInt, the TAG_ and ORIENTATION_ constants …) it inherits.
 * Obfuscated member the app calls: b(tag) = the tag's integer value, 0 when absent.
 */
package android.support.d;

import java.io.IOException;
import java.io.InputStream;

public class a_2 extends android.support.media.ExifInterface {

    public a_2(String filename) throws IOException {
        super(filename);
    }

    public a_2(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    public int b(String tag) {
        return getAttributeInt(tag, 0);
    }
}
