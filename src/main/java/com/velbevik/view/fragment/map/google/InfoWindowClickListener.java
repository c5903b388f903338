/*
 * Opens the POI dialog pager when an info window is tapped, reading the POI id from snippet token
 * 0 and the pager index from token 2.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

final class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

    private final BaseGoogleMapFragment fragment;

    public InfoWindowClickListener(BaseGoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInfoWindowClick(Marker marker) {
        try {
            String snippet = marker.getSnippet();
            String[] tokens = snippet.split(",");
            // A malformed snippet throws inside the try and is only logged, so the tap then does
            // nothing.
            final int poiId = Integer.valueOf(tokens[0]);
            final int index = Integer.valueOf(tokens[2]);
            PoiDialogFragment.showPoiWithPager(fragment.getChildFragmentManager(), 11000, poiId, index, false, 0);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
}
