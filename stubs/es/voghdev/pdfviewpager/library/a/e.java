/*
 * Stand-in for the pdfviewpager library's obfuscated page view state
 * (es.voghdev.pdfviewpager.library.a.e): the zoom a page starts at, a() = scale (1 = fit),
 * b() / c() = the focus point x / y of that zoom, in view pixels.
 */
package es.voghdev.pdfviewpager.library.a;

public class e {
    private float zoom = 1f;
    private float centerX = 0f;
    private float centerY = 0f;

    public float a() {
        return zoom;
    }

    public float b() {
        return centerX;
    }

    public float c() {
        return centerY;
    }
}
