/*
 * Stand-in for the support RenderScript blur intrinsic (android.support.v8.renderscript.ScriptIntrinsicBlur):
 * a real blur done in Java, three passes of a box blur of the given radius (0 < radius <= 25),
 * which is close to a Gaussian. Each channel, alpha included, is averaged.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    /**
     * The element is not checked here; the library's create rejects elements other than U8_4 and
     * U8.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        if (input == null) {
            throw new IllegalStateException("No input set");
        }
        int w = input.width;
        int h = input.height;
        // Three box passes of radius r stand for the library's Gaussian of the given radius: 25
        // gives r = 8 (25 / 3 rounded), and any radius under 4.5 gives r = 1.
        int r = Math.max(1, Math.round(radius / 3f));
        int[] src = input.pixels.clone();
        int[] tmp = new int[src.length];
        for (int pass = 0; pass < 3; pass++) {
            boxHorizontal(src, tmp, w, h, r);
            boxVertical(tmp, src, w, h, r);
        }
        int n = Math.min(src.length, output.pixels.length);
        System.arraycopy(src, 0, output.pixels, 0, n);
    }

    private static void boxHorizontal(int[] in, int[] out, int w, int h, int r) {
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                out[row + x] = average(in, row, 1, w, x, r);
            }
        }
    }

    private static void boxVertical(int[] in, int[] out, int w, int h, int r) {
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                out[y * w + x] = average(in, x, w, h, y, r);
            }
        }
    }

    /** Average of the pixels start + i * step for i in [pos - r, pos + r], clamped to [0, count). */
    private static int average(int[] in, int start, int step, int count, int pos, int r) {
        int a = 0, red = 0, g = 0, b = 0, n = 0;
        int from = Math.max(0, pos - r);
        int to = Math.min(count - 1, pos + r);
        for (int i = from; i <= to; i++) {
            int c = in[start + i * step];
            a += c >>> 24;
            red += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
            n++;
        }
        return ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
    }
}
