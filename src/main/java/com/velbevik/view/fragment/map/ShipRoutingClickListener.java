package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Search button of the ship routing fragment: opens its search screen.
 */
final class ShipRoutingClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment fragment;

    public ShipRoutingClickListener(MapShipRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        MapShipRoutingFragment.openSearch(fragment);
    }
}
