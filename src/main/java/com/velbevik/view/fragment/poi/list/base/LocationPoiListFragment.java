/*
 * Lists points of interest around the last device fix stored in LocationHolder. Both the list
 * query and the detail dialog opened on a row click are centred on that fix. When no fix is
 * stored, createQuery returns null and clicks are ignored.
 */
package com.velbevik.view.fragment.poi.list.base;

import android.location.Location;
import android.os.Bundle;

import com.velbevik.cursors.MapPointQuery;
import com.velbevik.settings.LocationHolder;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

public final class LocationPoiListFragment extends BasePoiListFragment {

    private boolean locationEnabled;

    /**
     * Stores the subject id, symbol and category count under the argument keys that the base
     * onCreate reads.
     */
    public static LocationPoiListFragment newInstance(int pKySubject, final String symbol, int categoryCount) {
        LocationPoiListFragment fragment = new LocationPoiListFragment();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", pKySubject);
        args.putString("SUBJECT_SYMBOLE", symbol);
        args.putInt("ZCATEGORY_COUNT", categoryCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The location flag is true only on a tablet layout.
        locationEnabled = AppUtils.isTabletLayout(getActivity().getApplicationContext());
        // Sends the stored fix through the base handler, which also writes it back to the holder.
        super.onLocationResult(-1, -1, LocationHolder.getInstance().location);
    }

    @Override
    public final boolean isLocationEnabled() {
        return locationEnabled;
    }

    @Override
    protected final void openSubject(int kyPoi, int position) {
        Location location = LocationHolder.getInstance().location;
        // With no stored fix, a row click does nothing.
        if (location == null) {
            return;
        }
        PoiDialogFragment.showPoiAtCoordinates(getChildFragmentManager(),
                131000, kyPoi,
                subjectId, position, location.getLatitude(), location.getLongitude());
    }

    @Override
    protected final MapPointQuery createQuery() {
        Location dimensions = LocationHolder.getInstance().location;
        // A null query makes the base loader deliver a null cursor instead of a list.
        if (dimensions == null) {
            return null;
        }
        return new MapPointQuery(new org.mapsforge.core.model.GeoPoint(dimensions), -1, 0);
    }
}
