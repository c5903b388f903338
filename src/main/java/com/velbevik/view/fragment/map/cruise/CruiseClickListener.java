/*
 * Shared click listener that does nothing; setting it on a view makes the view clickable, so the
 * view takes taps and ignores them.
 */
package com.velbevik.view.fragment.map.cruise;

import android.view.View;

final class CruiseClickListener implements View.OnClickListener {

    public static final CruiseClickListener instance = new CruiseClickListener();

    @Override
    public final void onClick(View v) {
        // DO NOTHING
    }
}
