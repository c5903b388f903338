/*
 * Shows a TourMapView positioned on a place passed in through the fragment's arguments or, failing
 * that, the activity's extras, with the balloon and zoom buttons hidden. isReadyToLoad copies the
 * centre latitude, longitude and zoom into fields, and finishMapSetup later applies each one that
 * differs from its sentinel to the map view position. Choosing a search result loads that street's
 * node lists from the database on a background thread and draws them as a path. Balloon taps, long
 * presses and rotation are forwarded to the presenter, each skipped when no presenter exists.
 */
package com.velbevik.view.fragment.map.locate;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.map.MapController;
import com.velbevik.model.StreetQueries;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.TourMapView;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

import org.mapsforge.a.a.a_2;

public final class MapLocateFragment extends MapViewFragment
        implements
        PoiMapView.BalloonEventHandler {

    /**
     * Sentinel for an absent coordinate; -500 lies outside every valid latitude and longitude, so
     * it cannot match a real position.
     */
    final double unsetCoordinate = -500.0;

    private double centerLatitude;

    private double centerLongitude;

    /**
     * Zoom from the bundle, -100 when absent; only values of zero or more are applied.
     */
    private int zoomLevel;

    @Override
    protected final MapLoadTask createLoadTask(final BoundingBox boundingBox, final boolean localOnly) {
        return new MapLoadTask(boundingBox, false, localOnly) {

            // loads nothing
            @Override
            protected Object doInBackground(final Object[] params) {
                return null;
            }

        };
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public final MapController createMapPresenter(final View rootView) {

        return new TourMapView(getActivity()
                .getApplicationContext(), getDatabase());
    }

    @Override
    protected final boolean isReadyToLoad() {

        // The fragment's own arguments (the cruise dialog hands it the ship's place), else the
        // activity's extras; with neither, the bundle is null and this throws.
        Bundle bundle = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();

        // A missing key yields unsetCoordinate, which finishMapSetup treats as no centre to apply.
        centerLatitude = bundle.getDouble("center_latitude_key",
                unsetCoordinate);

        centerLongitude = bundle.getDouble("center_longitude_key",
                unsetCoordinate);

        zoomLevel = bundle.getInt("com.velbevik.osm.views.zoom", -100);

        return true;
    }

    @Override
    protected final void bindMapViews(final View rootView) {

        // The locate map shows no balloon and no zoom controls, though onMapCreated still wires
        // the hidden zoom buttons to the presenter.
        rootView.findViewById(R.id.balloon_main_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected final void onMapPrepared() {
        super.onMapPrepared();
        if (mapPresenter == null) {
            return;
        }
        // A failed refresh is reported with the fatal flag false and swallowed here.
        try {
            ((TourMapView) mapPresenter).refresh();
        } catch (Exception e) {
            AppUtils.reportException(e, false);
        }
    }

    @Override
    protected void onMapCreated() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapPresenter);
        ((TourMapView) mapPresenter).setZoomButtons(getView().findViewById(
                R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
        ((TourMapView) mapPresenter).setBaloonEvenHandler(this);
    }

    @Override
    protected void prepareMap() {
        // center map to last saved location
        UiHelper.restoreMapPosition((PoiMapView) mapPresenter, getClass(), hasSavedLocation(),
                settings);
    }

    @Override
    protected void finishMapSetup() {
        try {

            // Applied only when a zoom was supplied: 14 is passed as byte 14, while the -100
            // default is skipped; the byte cast keeps values up to 127 unchanged.
            if (zoomLevel >= 0) {
                ((TourMapView) mapPresenter)
                        .getMapViewPosition().a((byte) zoomLevel);
            }

            // Both coordinates must be present; if only one was passed, the centre is left as it
            // was.
            if (centerLatitude != unsetCoordinate && centerLongitude != unsetCoordinate) {
                ((TourMapView) mapPresenter).getMapViewPosition().a(
                        new a_2(centerLatitude,
                                centerLongitude));
            }

        } catch (Exception e) {
            AppUtils.reportException(e, false);
        }
    }

    @Override
    protected final void resetLocationState() {
    }

    @Override
    protected String getScreenName() {
        return "Map-Locate";
    }

    @Override
    public void onItemTapped(final AirportPoint tapped) {

    }

    @Override
    public void onSearchResultSelected(final SKSearchResult skSearchResult) {

        // Runs the street lookup off the UI thread; its one parameter is the search result's id
        // narrowed to int, so ids beyond the int range wrap.
        new AsyncTask<Integer, Void, ArrayList<ArrayList<a_2>>>() {

            private ArrayList<ArrayList<a_2>> loadStreetPoints(
                    final Integer... rsPointsToDraw) {
                // Any failure in the lookup is swallowed and yields null, which onPostExecute
                // still hands to showStreetViewPath.
                try {
                    return StreetQueries.loadStreetNodes(
                            rsPointsToDraw[0], getDatabase());
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(
                    final ArrayList<ArrayList<a_2>> result) {
                super.onPostExecute(result);
                ((TourMapView) mapPresenter).showStreetViewPath(result,
                        true);
            }

            @Override
            protected ArrayList<ArrayList<a_2>> doInBackground(
                    final Integer... params) {
                return loadStreetPoints(params);
            }
        }.execute((int) skSearchResult.getId());
    }

    @Override
    public void updateLocationDisplay(final Location location,
                                      final String distance, final int value, final int time, final String direction,
                                      final boolean radialMapMiniButtonState, final int northOrientation,
                                      final boolean northLock) {
    }

    @Override
    public void onBalloonItemTapped(final org.mapsforge.android.maps.c.f balloon, final AirportPoint marker,
                                    final ItemOverlay layer) {

        // Each handler here returns early when there is no presenter.
        if (mapPresenter == null) {
            return;
        }

        ((TourMapView) mapPresenter).selectOverlay(layer);

    }

    @Override
    public void onBalloonItemLongPressed(final AirportPoint tapped) {

        if (mapPresenter == null) {
            return;
        }

        ((TourMapView) mapPresenter).clearSelection();
    }

    @Override
    public void onOrientationChanged(float roation) {
        if (mapPresenter == null) {
            return;
        }
        ((TourMapView) mapPresenter)
                .setNorthOrientation(Math.round(roation));
    }

    @Override
    public void setRotation(float roation) {
        if (mapPresenter == null) {
            return;
        }
        ((TourMapView) mapPresenter)
                .setNorthOrientation(Math.round(roation));
    }

    @Override
    public boolean isSuspended() {
        // Suspended while there is no presenter or it has no last known location yet.
        return mapPresenter == null
                || ((TourMapView) mapPresenter).getLastLocation() == null;
    }

}
