/*
 * Shows a browsable itinerary map whose presenter is an ItineraryMapView; every map call casts
 * mapPresenter to that type. The presenter is built from values stored in activityHelper under the
 * label source keys, added to the layout in onMapCreated, restored to a saved position in
 * prepareMap, and then given tiles, the current accommodation and, in STREETS mode, a street path.
 * A background load task fills points from a visits cursor for the main trip. Taps on POI markers
 * or the accommodation are forwarded to a MapListener, checking the activity before the parent
 * fragment.
 */
package com.velbevik.view.fragment.map.locate;

import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.types.NavigationMode;
import com.velbevik.dao.MtripDao;
import com.velbevik.map.MapController;
import com.velbevik.model.Poi;
import com.velbevik.model.StreetQueries;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.ItineraryMapView;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.LabelSource;
import com.velbevik.view.fragment.map.MapViewFragment;

import java.util.ArrayList;

public final class BrowseMapFragment extends MapViewFragment
        implements PoiMapView.BalloonEventHandler {
    /**
     * Street path drawn in STREETS mode; -1 means no path and skips the street lookup.
     */
    private int streetPathId;
    /**
     * Set in isReadyToLoad from activityHelper, -1 when absent; it is passed to the
     * ItineraryMapView constructor and compared with tapped poi ids.
     */
    private int accommodationId;
    /**
     * Only STREETS triggers extra drawing in onMapPrepared; null skips the switch entirely.
     */
    private NavigationMode mode;

    @Override
    public void onOrientationChanged(float azimuthDegrees) {
        ((ItineraryMapView) mapPresenter).setNorthOrientation(Math.round(azimuthDegrees));
    }

    @Override
    protected void finishMapSetup() {
        // The activity takes priority; the parent fragment is notified only when the activity is
        // not a MapListener, and nobody is notified when neither is.
        if (getActivity() instanceof MapListener) {
            ((MapListener) getActivity()).onMapDismissed();
        } else if (getParentFragment() instanceof MapListener) {
            ((MapListener) getParentFragment()).onMapDismissed();
        }
    }

    @Override
    public final boolean isSuspended() {
        // The map counts as suspended until a presenter exists and it has recorded a last
        // location.
        return mapPresenter == null || ((ItineraryMapView) mapPresenter).getLastLocation() == null;
    }

    @Override
    public final void setRotation(final float rotationDegrees) {
        ((ItineraryMapView) mapPresenter).setNorthOrientation(Math.round(rotationDegrees));
    }

    @Override
    protected void bindMapViews(View rootView) {
        // The buttons are hidden here, yet onMapCreated still hands them to the map as zoom
        // controls.
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected boolean isReadyToLoad() {
        // Besides reporting readiness, this stores the accommodation id that createMapPresenter
        // reads, so the presenter only gets the id once this has run.
        accommodationId = activityHelper.getInt(getLabelSource().subtitle(), -1);
        return true;
    }

    @Override
    protected final void onMapPrepared() {
        super.onMapPrepared();
        // Without a presenter there is nothing to reload or decorate.
        if (mapPresenter == null) {
            return;
        }
        // A failure in tile reload, accommodation lookup or street loading is logged and
        // swallowed, so later steps in this block are skipped but the fragment keeps running.
        try {
            ((ItineraryMapView) mapPresenter).reloadMapTiles();
            ((ItineraryMapView) mapPresenter)
                    .setAccomodation(Poi.findCurrentAccommodation(getDatabase()));
            if (mode != null) {
                switch (mode) {
                    case STREETS:
                        // Street nodes are loaded from the database only for a real path id.
                        if (streetPathId != -1) {
                            ((ItineraryMapView) mapPresenter).setStreeViewPath(StreetQueries
                                    .loadStreetNodes(streetPathId, getDatabase()));
                        }
                        break;
                    default:
                        // do nothing
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    protected final void onMapCreated() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView))
                .addView((View) mapPresenter);
        ((ItineraryMapView) mapPresenter).setBaloonEvenHandler(this);
        ((ItineraryMapView) mapPresenter).setZoomControls(
                getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
    }

    @Override
    protected final void prepareMap() {
        // Restores the last map position stored for this class when hasSavedLocation reports one.
        UiHelper.restoreMapPosition(((PoiMapView) mapPresenter), getClass(),
                hasSavedLocation(), activityHelper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mode = null; // release object to gc
    }

    @Override
    protected MapLoadTask createLoadTask(
            BoundingBox tileDef, boolean success) {
        // Loads the trip's visits into the map on a background thread; the task's result is always
        // null.
        return new MapLoadTask(tileDef, false, success) {
            @Override
            protected Object doInBackground(Object[] params) {
                Cursor visitsCursor = null;
                try {
                    final MtripDao database = getDatabase();
                    // The main trip supplies the current day number and share id used when loading
                    // the points.
                    final Trip mainTrip = Trip.loadMainTrip(database, true, true, false);
                    // open poi cursor for the map
                    visitsCursor = Visit.queryVisitsExcludingPois("", database);
                    ((ItineraryMapView) mapPresenter).loadPoisFromCursor(
                            visitsCursor,
                            mainTrip.currentDayNumber, database, false, mainTrip.shareId);
                    ((ItineraryMapView) mapPresenter).getOverlayController().refresh();
                } catch (Exception e) {
                    // Errors are only logged; the finally block still closes the cursor whether or
                    // not loading succeeded.
                    AppUtils.logException(e, false);
                } finally {
                    // The visits cursor opened for the map is closed here.
                    AppUtils.closeCursor(visitsCursor);
                }
                return null;
            }
        };
    }

    @Override
    public void updateLocationDisplay(Location loc, String info, int type, int max, String source,
                                      boolean isOutside, int searchRadius, boolean adjustRadius) {
        // With adjustRadius the map recentres on loc and redraws its overlays; otherwise
        // showLocation is called with an empty title, so the info argument is never displayed.
        if (adjustRadius) {
            centerOnLocation(loc);
            ((ItineraryMapView) getMapPresenter()).getOverlayController().refresh();
        } else {
            ((ItineraryMapView) mapPresenter).showLocation(loc, "", type, max, source, true);
        }
    }

    @Override
    protected void resetLocationState() {
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // The loaded cursor is wrapped as the single element of the task parameters and the load
        // runs over the map's current tile bounds.
        runLoadTask(((ItineraryMapView) mapPresenter).getMapTileDef(), false, new Object[]{cursor}, true);
    }

    public void enableOverlay() {
        ((ItineraryMapView) mapPresenter).resetOverlays(true);
    }

    @Override
    public void onItemTapped(final AirportPoint item) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.guide_browser_map_activity_map_view;
    }

    @Override
    protected String getScreenName() {
        return "Map-Browse";
    }

    @Override
    public MapController createMapPresenter(View container) {
        final LabelSource labelSource = getLabelSource();
        // Builds the map from the accommodation id, the string under the short title key passed
        // through CommonUtils.parseIntList, and the string under the title key; absent strings
        // fall back to "".
        return new ItineraryMapView(getActivity(), getDatabase(), accommodationId,
                CommonUtils.parseIntList(activityHelper.getString(
                        labelSource.shortTitle(), ""), (ArrayList) null), activityHelper.getString(
                labelSource.title(), ""));
    }

    @Override
    public void onBalloonItemTapped(org.mapsforge.android.maps.c.f view, AirportPoint data,
                                    ItemOverlay overlay) {
        // Taps are ignored once the activity is gone or when the tap carries no point.
        if (isActivityUnavailable() || data == null) {
            return;
        }
        ((ItineraryMapView) mapPresenter).selectOverlay(overlay);
        // Only POI markers or the accommodation point are forwarded; the activity listener's
        // boolean result is checked, while the parent fragment's result is ignored.
        if (view instanceof PoiMapView.PoiMarker || data.poiId == accommodationId) {
            if (getActivity() instanceof MapListener) {
                if (!((MapListener) getActivity()).onMapEvent(data.poiId)) {
                    return;
                }
            } else if (getParentFragment() instanceof MapListener) {
                ((MapListener) getParentFragment()).onMapEvent(data.poiId);
            }
        }
    }

    @Override
    public void onBalloonItemLongPressed(AirportPoint item) {
        // A long press clears every overlay, guarded against a map that was never created.
        if (mapPresenter == null) {
            return;
        }
        ((ItineraryMapView) mapPresenter).clearOverlays();
    }
}
