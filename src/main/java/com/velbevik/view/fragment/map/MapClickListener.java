/*
 * Passes clicks of the search button to MapFragment.openSearch with the fragment held since
 * construction. The clicked view is not used.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Opens the street and place search over the map from the search button.
 */
final class MapClickListener implements View.OnClickListener {

    private final MapFragment fragment;

    MapClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        MapFragment.openSearch(fragment);
    }
}
