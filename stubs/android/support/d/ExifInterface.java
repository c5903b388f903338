/*
 * Stand-in for the support ExifInterface under its obfuscated package (android.support.d.ExifInterface):
 * the same thin class as a_2, handing on to the served android.support.media.ExifInterface.
 */
package android.support.d;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends a_2 {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
