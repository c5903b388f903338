package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Search button of the routing fragment: opens its search screen.
 */
final class RoutingClickListener implements View.OnClickListener {

    private final MapRoutingFragment fragment;

    public RoutingClickListener(MapRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        MapRoutingFragment.openSearch(fragment);
    }
}
