package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Forwards a click to the ship routing fragment, switching it to automatic mode with all three
 * flags off.
 */
final class ShipRoutingClickListener implements View.OnClickListener {

    private final MapShipRoutingFragment fragment;

    public ShipRoutingClickListener(MapShipRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.switchToAutomatic(false, false, false);
    }
}
