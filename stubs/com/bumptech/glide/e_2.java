/*
 * Stand-in for Glide's static entry points under the obfuscated name e_2 (used by
 * view/component/ImageLoader): a(Context) is the loader itself (Glide), a(View) and b(Context) the
 * request manager for a view or a context. The stand-in has one request manager for the whole app,
 * made by the generated module, so it is the app's GlideRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

public final class e_2 {

    private e_2() {
    }

    public static Glide a(Context context) {
        return Glide.get(context);
    }

    public static RequestManager a(View view) {
        return Glide.get(view.getContext()).requestManager();
    }

    public static RequestManager b(Context context) {
        return Glide.get(context).requestManager();
    }
}
