package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * Forwards a click to the routing fragment, switching it to automatic mode with all three flags
 * off.
 */
final class RoutingClickListener implements View.OnClickListener {

    private final MapRoutingFragment fragment;

    public RoutingClickListener(MapRoutingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.switchToAutomatic(false, false, false);
    }
}
