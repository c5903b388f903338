/*
 * Routes a click on the POI balloon panel to the owning MapPoiFragment's onItemTapped with the
 * stored point, so the balloon acts like a tap on that marker.
 */
package com.velbevik.view.fragment.map.locate;

import android.view.View;

import com.velbevik.osm.airport.AirportPoint;

final class PoiBalloonClickListener implements View.OnClickListener {

    private final MapPoiFragment owner;
    private final org.mapsforge.android.maps.c.f marker;
    private final AirportPoint poi;

    public PoiBalloonClickListener(final MapPoiFragment owner, final org.mapsforge.android.maps.c.f marker, final AirportPoint poi) {

        this.owner = owner;
        this.marker = marker;
        this.poi = poi;
    }

    @Override
    public void onClick(final View v) {
        owner.onItemTapped(poi);
    }
}
