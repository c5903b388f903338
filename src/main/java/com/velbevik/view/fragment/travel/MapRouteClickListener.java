/*
 * Click handler for the map-route button: it asks the travel header fragment for a location,
 * passing the button's id and true, and leaves the routing to that fragment's location callback.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.lybianspider.guide.libya.R;

final class MapRouteClickListener implements View.OnClickListener {
    private final TravelHeaderFragment fragment;

    public MapRouteClickListener(TravelHeaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.requestLocation(R.id.mapRouteBtn, true);
    }
}
