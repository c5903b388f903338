/*
 * Stand-in for the support RenderScript element type (android.support.v8.renderscript.Element):
 * only U8_4, the 4-channel byte pixel the blur works on.
 */
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    /**
     * The argument is ignored: one element serves every context.
     */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
