/*
 * Stand-in for the BoomMenu library's obfuscated boom button (com.nightonke.boommenu.b.a_2,
 * a BoomButton): one button of the open menu, a view whose id the builder sets and which the
 * boom listener receives. Part of a small working replacement (see BoomMenuButton).
 */
package com.nightonke.boommenu.b;

import android.content.Context;
import android.widget.FrameLayout;

public class a_2 extends FrameLayout {
    public a_2(Context context) {
        super(context);
    }
}
