/*
 * Handles a click on a map balloon's direction control by opening the detail view for the stored
 * point through AppNavigator, inside the owning MapPoiFragment's child fragment manager.
 */
package com.velbevik.view.fragment.map.locate;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.model.Trip;
import com.velbevik.types.ViewMode;
import com.velbevik.view.BaseMtripActivity;

final class DirectionClickListener implements View.OnClickListener {

    private final MapPoiFragment owner;
    private final AirportPoint poi;

    public DirectionClickListener(final MapPoiFragment owner, final AirportPoint poi) {

        this.owner = owner;
        this.poi = poi;
    }

    @Override
    public void onClick(final View v) {
        ((BaseMtripActivity) owner.getActivity()).getApplicationContext();
        // The boolean is true only when findCurrentVisitPoiId returns a positive value; zero or a
        // negative id counts as no current visit.
        AppNavigator.showDownloadOrBundle(poi.poiId, -1, poi.subjectId,
                owner.getActivity(), 0 < Trip
                        .findCurrentVisitPoiId(owner.getDatabase()), false,
                ViewMode.POI_DETAIL, owner.getChildFragmentManager());
    }
}
