/*
 * Stand-in for the support RenderScript context (android.support.v8.renderscript.RenderScript),
 * which is not served and whose native engine does not run under Robolectric. Together with
 * Allocation, Element and ScriptIntrinsicBlur it does the one job the app asks of it, a blur of a
 * bitmap, in plain Java (see ScriptIntrinsicBlur).
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing here; the library's destroy releases the context's native resources.
     */
    public void destroy() {
    }
}
