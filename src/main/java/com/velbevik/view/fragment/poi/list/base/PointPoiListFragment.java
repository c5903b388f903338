/*
 * Lists points of interest around a fixed point passed in when the fragment is made. newInstance
 * stores the point's coordinates in the arguments only when a point is given, and onCreate
 * rebuilds the point from them. Both the query and the detail dialog use that point, and location
 * tracking is reported as off.
 */
package com.velbevik.view.fragment.poi.list.base;

import android.os.Bundle;

import com.velbevik.cursors.MapPointQuery;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

public final class PointPoiListFragment extends BasePoiListFragment {

    /**
     * Read from the ID_POI_KEY argument and passed both to the query and to the detail dialog.
     */
    private int poiId;
    /**
     * Null when the arguments carry no latitude; openSubject then ignores clicks.
     */
    private org.mapsforge.a.a.a_2 point;

    public static PointPoiListFragment newInstance(int pKySubject, org.mapsforge.a.a.a_2 point, int poiId, final String symbol, int categoryCount) {
        PointPoiListFragment fragment = new PointPoiListFragment();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", pKySubject);
        args.putInt("ID_POI_KEY", poiId);
        args.putString("SUBJECT_SYMBOLE", symbol);
        args.putInt("ZCATEGORY_COUNT", categoryCount);
        // The coordinate keys are written only for a non-null point, and onCreate checks for the
        // latitude key before rebuilding it.
        if (point != null) {
            args.putDouble("com.velbevik.osm.views.latitude", point.getLatitude());
            args.putDouble("com.velbevik.osm.views.longitude", point.getLongitude());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.poiId = args.getInt("ID_POI_KEY");
            if (args.containsKey("com.velbevik.osm.views.latitude")) {
                this.point = new org.mapsforge.a.a.a_2(args.getDouble("com.velbevik.osm.views.latitude"),
                        args.getDouble("com.velbevik.osm.views.longitude"));
            }
        }
    }

    @Override
    public final boolean isLocationEnabled() {
        // Reporting false keeps row compasses hidden and makes the base fragment report itself
        // suspended.
        return false;
    }

    @Override
    protected final void openSubject(int kyPoi, int position) {
        // Without a point, no dialog is opened.
        if (point == null) {
            return;
        }
        PoiDialogFragment.showPoiAtCoordinates(getChildFragmentManager(),
                141000, poiId,
                subjectId, position, point.getLatitude(), point.getLongitude());
    }

    @Override
    protected final MapPointQuery createQuery() {
        // Needs the point from onCreate; without it the call throws, and the base loader turns
        // that into a null cursor.
        return new MapPointQuery(new org.mapsforge.core.model.GeoPoint(point.getLatitude(), point.getLongitude()), poiId, 1);
    }

}
