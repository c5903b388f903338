/*
 * Stand-in for the pdfviewpager library's obfuscated page-render parameters
 * (es.voghdev.pdfviewpager.library.a.d): the bitmap size and config a page is drawn at, the render
 * quality (scale) and the pager's off-screen page limit. Members as the app calls them:
 * a(float) = quality, c(int) = off-screen limit, a(int) / b(int) = width / height;
 * a() = width, b() = height, c() = bitmap config (ARGB_8888).
 */
package es.voghdev.pdfviewpager.library.a;

import android.graphics.Bitmap;

public class d {
    private int width;
    private int height;
    private float renderQuality = 2f;
    private int offScreenSize = 1;
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }

    public Bitmap.Config c() {
        return config;
    }

    public void a(int width) {
        this.width = width;
    }

    public void b(int height) {
        this.height = height;
    }

    public void a(float renderQuality) {
        this.renderQuality = renderQuality;
    }

    public void c(int offScreenSize) {
        this.offScreenSize = offScreenSize;
    }
}
