/*
 * Passes clicks of the display-option button to BaseMapFragment.showDisplayOptions with the
 * fragment given at construction. The clicked view is not used.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the map's display (routing) options from the display-option button.
 */
final class DisplayOptionClickListener implements View.OnClickListener {

    private final BaseMapFragment fragment;

    DisplayOptionClickListener(BaseMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseMapFragment.showDisplayOptions(fragment);
    }
}
