/*
 * Shows an airport map for a flight together with its gates. loadMapData runs an AsyncTask: the
 * background step creates a PoiGateOverlay presenter, publishes it unless the fragment is
 * destroyed, finds the airport's bounding box from the IATA argument, widens and shows it, and
 * resolves the departure gate and the previous flight's arrival gate into flightGates before
 * calling onMapPrepared. onPostExecute then attaches the view, enables my-location, resumes the
 * map and calls prepareMap, which chooses the starting camera from the user's location, the gates
 * or the whole airport. flightGates is filled on the background thread and read in prepareMap
 * afterwards. Balloon taps and long presses are passed to a parent AirportFragment.Host.
 */
package com.velbevik.view.fragment.map.locate;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.map.MapController;
import com.velbevik.model.AppConstants;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.PoiGateOverlay;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.airport2.AirportFragment;
import com.velbevik.view.fragment.map.MapViewFragment;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public final class FlightMapFragment extends MapViewFragment
        implements PoiMapView.BalloonEventHandler {
    /**
     * Found in bindMapViews and hidden there, handed to the presenter in onMapCreated, and
     * released in onDestroy.
     */
    private View balloonLayout;
    /**
     * Result of the exact gate lookup for this flight; null when the gate name is blank or not
     * found.
     */
    private AirportPoint departureGate;
    /**
     * Arrival gate of the previous flight, looked up from that flight's JSON; null when absent or
     * not found.
     */
    private AirportPoint arrivalGate;
    /**
     * Points used to frame the camera; filled with each exact gate found, or with the points that
     * AirportPoint.loadGatePoints adds when no exact match exists.
     */
    private ArrayList<org.mapsforge.a.a.a_2> flightGates = new ArrayList<org.mapsforge.a.a.a_2>();

    @Override
    protected void finishMapSetup() {
    }

    @Override
    public final boolean isSuspended() {
        // Suspended until a presenter exists and it has recorded a last location.
        return mapPresenter == null || ((PoiGateOverlay) mapPresenter).getLastLocation() == null;
    }

    @Override
    public final void setRotation(final float rotationDegrees) {
        ((PoiGateOverlay) mapPresenter).setNorthOrientation(Math.round(rotationDegrees));
    }

    @Override
    protected void bindMapViews(View rootView) {
        final View mapContentView = rootView.findViewById(R.id.mapContentView);
        AppUtils.loadColor(getActivity().getApplicationContext(), R.color.mapBkgColor);
        // The container gets a fixed background colour before the map view is added to it in
        // onMapCreated.
        mapContentView.setBackgroundColor(AppUtils.parseColor("#f2efe9"));
        balloonLayout = rootView.findViewById(R.id.balloon_main_layout);
        balloonLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected void loadMapData() {
        // The database lookups run in doInBackground, and the view work runs in onPostExecute on
        // the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            private Boolean loadInBackground() {
                try {
                    // Cleared first so that repeated loads do not pile up gates from earlier runs.
                    flightGates.clear();
                    isReadyToLoad();
                    MapController presenter = null;
                    try {
                        // If creation fails, mapPresenter keeps its earlier value; if that is
                        // null, the casts below throw, and the outer catch returns FALSE.
                        presenter = createMapPresenter(getView());
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                    // The destroyed check and the publish happen under the fragment's monitor; if
                    // the fragment is already destroyed, the new presenter's resources are
                    // released and it is never published.
                    synchronized (FlightMapFragment.this) {
                        if (destroyed) {
                            if (presenter != null) {
                                presenter.releaseResources();
                            }
                            return Boolean.FALSE;
                        }
                        if (presenter != null) {
                            mapPresenter = presenter;
                        }
                    }

                    final Bundle args = getArguments();
                    // The key is the lower-cased IATA code plus "_airport", so "ABC" gives
                    // "abc_airport" and a missing code gives "_airport".
                    BoundingBox tileDef = BoundingBox.findBySku(CommonUtils
                                    .nullToEmpty(args.getString("iata")).toLowerCase() + "_airport",
                            getDatabase());
                    // Each edge is widened by 0.001 degrees and clamped to the valid range, so a
                    // maxLatitude of 89.9995 becomes 90 rather than 90.0005; zoom is then fixed to
                    // 10..19.
                    tileDef.maxLatitude = Math.min(tileDef.maxLatitude + .001, 90);
                    tileDef.maxLongitude = Math.min(tileDef.maxLongitude + .001, 180);
                    tileDef.minLatitude = Math.max(tileDef.minLatitude - .001, -90);
                    tileDef.minLongitude = Math.max(tileDef.minLongitude - .001, -180);
                    tileDef.minZoom = 10;
                    tileDef.maxZoom = 19;
                    ((PoiGateOverlay) mapPresenter).showRoute(tileDef, false, false);
                    final String departureGateName = args.getString("gate");
                    // A blank gate argument skips the departure gate entirely.
                    if (!CommonUtils.isBlank(departureGateName)) {
                        // setGateDepArr receives the lookup result even when it is null.
                        departureGate = AirportPoint.findGate(departureGateName,
                                args.getString("iata"), args.getString("terminal"),
                                args.getBoolean("is_arrival"), getDatabase());
                        ((PoiGateOverlay) mapPresenter).setGateDepArr(departureGate);
                        // An exact match adds one point; otherwise loadGatePoints is asked to fill
                        // flightGates from the gate name, IATA and terminal.
                        if (departureGate != null) {
                            flightGates.add(departureGate);
                        } else {
                            AirportPoint.loadGatePoints(flightGates, departureGateName,
                                    args.getString("iata"), args.getString("terminal"),
                                    FlightMapFragment.this, getDatabase());
                        }
                    }
                    // arrival gate of the previous flight
                    final int returnFlightId = args.getInt("previous_flight_id");
                    // getInt returns 0 for a missing key, so the previous flight is used only for
                    // a positive id.
                    if (returnFlightId > 0) {
                        // Invalid JSON makes the constructor throw, and the outer catch then
                        // returns FALSE.
                        final JSONObject json = new JSONObject(
                                AppConstants.getVisitsByVoyage(getDatabase(), returnFlightId));
                        // The estimated gate wins when it is not blank: with
                        // estimated_arrival_gate "" and arrival_gate "B5", the name is "B5".
                        String returnArrivalGateName = json
                                .optString(!CommonUtils.isBlank(json
                                        .optString("estimated_arrival_gate")) ? "estimated_arrival_gate"
                                        : "arrival_gate");
                        // This is skipped when there is no gate name or the activity is already
                        // gone.
                        if (!CommonUtils.isBlank(returnArrivalGateName) && !isActivityUnavailable()) {
                            final String arrivalTerminalName = json.optString("estimated_arrival_terminal");
                            // The terminal follows the same rule: the estimated value when
                            // present, otherwise the scheduled one.
                            final String terminal = CommonUtils
                                    .isBlank(arrivalTerminalName) ? json
                                    .optString("arrival_terminal") : arrivalTerminalName;
                            final JSONObject arrivalAirport = json
                                    .optJSONObject("transport_arrival_airport");
                            // A missing arrival airport object gives an empty IATA code for the
                            // lookup.
                            final String iata = arrivalAirport == null ? "" : arrivalAirport
                                    .optString("iata");
                            arrivalGate = AirportPoint.findGate(returnArrivalGateName, iata,
                                    terminal, true, getDatabase());
                            ((PoiGateOverlay) mapPresenter).setGateArrDep(arrivalGate);
                            if (arrivalGate != null) {
                                flightGates.add(arrivalGate);
                            } else {
                                AirportPoint.loadGatePoints(flightGates, returnArrivalGateName, iata,
                                        terminal, FlightMapFragment.this, getDatabase());
                            }
                        }
                    }
                    // This runs on the background thread, before onPostExecute attaches the view.
                    onMapPrepared();
                    return Boolean.TRUE;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void... no) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Nothing is shown when the activity has gone or the background step failed.
                if (isActivityUnavailable() || !result) {
                    return;
                }
                // On success the view is attached and resumed before prepareMap so that camera
                // moves apply to a live map; the else branch reports failure when no presenter
                // exists.
                if (mapPresenter != null && !isActivityUnavailable()) {
                    onMapCreated();
                    ((PoiGateOverlay) mapPresenter).setEnableMyLocation(true);
                    ((PoiGateOverlay) mapPresenter).resume();
                    // move to gate
                    prepareMap();
                } else if (mapPresenter == null && !isActivityUnavailable()) {
                    onMapLoadFailed();
                }
                // refreshOverlay checks for a missing presenter or activity itself, so it is safe
                // to call on both paths.
                refreshOverlay();
            }

        }.execute();
    }

    /**
     * Builds the map from the application context, the database and the IATA argument.
     */
    public final PoiGateOverlay newMapView() {
        final PoiGateOverlay mapView = new PoiGateOverlay(
                getActivity().getApplicationContext(), getDatabase(),
                getArguments().getString("iata"));
        return mapView;
    }

    @Override
    public final void setAutoCenter(final boolean autoCenter) {
        // The autoCenter flag is ignored; the overlay is only refreshed.
        refreshOverlay();
    }

    @Override
    public void onCenterChanged(org.mapsforge.a.a.a_2 center) {
        // Overlays are refreshed before the new centre is passed to the map position.
        refreshOverlay();
        ((PoiGateOverlay) mapPresenter).getMapViewPosition().b(center);
    }

    @Override
    protected final void onMapPrepared() {
        super.onMapPrepared();
        if (mapPresenter == null) {
            return;
        }
        try {
            ((PoiGateOverlay) mapPresenter).reloadMapTiles();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    protected final void onMapCreated() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView))
                .addView((View) mapPresenter);
        ((PoiGateOverlay) mapPresenter).setBaloonEvenHandler(this);
        ((PoiGateOverlay) mapPresenter).setNewViewBalon(balloonLayout);
    }

    @Override
    protected final void prepareMap() {
        // move to location
        final Location lastLoc = LocationCache.getInstance().getFreshLocation();
        // The checks below run in order: a fresh user location inside the bounds, then the gate
        // list, then the departure gate, then the whole airport.
        final BoundingBox tileDef = ((PoiGateOverlay) mapPresenter).getMapTileDef();
        // With maxZoom set to 19 in loadMapData, the user is centred at zoom 18.
        if (lastLoc != null && tileDef.containsLocation(lastLoc)) {
            // move to location
            ((PoiGateOverlay) mapPresenter).centerOnLocation(lastLoc,
                    (byte) (tileDef.maxZoom - 1));
        } else if (flightGates != null && !flightGates.isEmpty()) {
            // A single gate is centred at full zoom; two or more are framed together with
            // zoomToPoints.
            if (flightGates.size() == 1) {
                // center on gate if single
                if (flightGates.get(0) != null) {
                    ((PoiGateOverlay) mapPresenter).centerOnLocation(flightGates.get(0).g(),
                            (byte) tileDef.maxZoom);
                }
            } else {
                ((PoiGateOverlay) mapPresenter).zoomToPoints(flightGates);
            }
        } else if (tileDef.containsGeoPoint(departureGate)) {
            // move to gate if inside the map area
            ((PoiGateOverlay) mapPresenter).centerOnLocation(departureGate.g(),
                    (byte) (tileDef.maxZoom - 1));
        } else {
            // Fallback that frames the whole bounding box through onModeChanged.
            onModeChanged(4);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        balloonLayout = null; // release view to gc
    }

    @Override
    protected MapLoadTask createLoadTask(
            BoundingBox tileDef, boolean success) {
        return new MapLoadTask(
                tileDef, false, success) {

            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }
        };
    }

    @Override
    public void onOrientationChanged(float azimuthDegrees) {
        ((PoiGateOverlay) mapPresenter).setNorthOrientation(Math.round(azimuthDegrees));
    }

    /**
     * Shows the poi on the map and zooms in to the maximum level
     *
     * @param poiId poi object id
     * @return true if the poi was shown
     */
    @Override
    public boolean isWithinBounds(int poiId) {
        // The map position is set to the maximum zoom only when showSingleItem reports success.
        if (((PoiGateOverlay) mapPresenter).showSingleItem(Poi.loadPoi(poiId, getDatabase()))) {
            ((PoiGateOverlay) mapPresenter).getMapViewPosition().a(((PoiGateOverlay) mapPresenter).getZoomLevelMax());
            return true;
        }
        return false;
    }

    @Override
    public void updateLocationDisplay(Location loc, String info, int type, int max, String source,
                                      boolean isOutside, int searchRadius, boolean adjustRadius) {
    }

    @Override
    public void onItemTapped(final AirportPoint item) {
    }

    public final void refreshOverlay() {
        // Skips the refresh before the presenter exists or after the activity is gone.
        if (mapPresenter == null || isActivityUnavailable()) {
            return;
        }
        ((PoiGateOverlay) mapPresenter).loadPois(false, true);
        ((PoiGateOverlay) mapPresenter).getOverlayController().refresh();
    }

    @Override
    public void onModeChanged(int modeId) {
        super.onModeChanged(modeId);
        // With no bounds, only the base class handles the mode change.
        final BoundingBox tileDef = ((PoiGateOverlay) mapPresenter).getMapTileDef();
        if (tileDef == null) {
            return;
        }
        final org.mapsforge.a.a.a_2 centerLoc = tileDef.getCenter();
        // A zoom level is computed from the four bounds; params[0] is truncated to an int and then
        // to a byte before it is applied, and the map is centred on the bounds' centre and
        // redrawn.
        final double[] params = MapUtils.computeZoomCenter(
                (PoiMapView) mapPresenter, tileDef.minLatitude, tileDef.maxLatitude,
                tileDef.minLongitude, tileDef.maxLongitude);
        // center on map, adjust zoom
        ((PoiGateOverlay) mapPresenter).getMapViewPosition().a((byte) ((int) params[0]));
        ((PoiGateOverlay) mapPresenter).getMapViewPosition().a(
                centerLoc.getLatitude(), centerLoc.getLongitude());
        ((PoiGateOverlay) mapPresenter).redraw();
    }

    @Override
    protected boolean isReadyToLoad() {
        return true;
    }

    @Override
    public void onBalloonItemTapped(org.mapsforge.android.maps.c.f view, AirportPoint data,
                                    ItemOverlay overlay) {
        // Taps are forwarded only when the parent fragment is a Host; otherwise they are dropped.
        if (getParentFragment() instanceof AirportFragment.Host) {
            ((AirportFragment.Host) getParentFragment()).onMapPointChanged(data);
        }
    }

    @Override
    public void onBalloonItemLongPressed(AirportPoint item) {
        if (getParentFragment() instanceof AirportFragment.Host) {
            ((AirportFragment.Host) getParentFragment()).onMapPointChanged(item);
        }
    }

    @Override
    public boolean handleLocation(Location userLocation, MtripDao dao) {
        // Returns false for any missing input, and false for a location outside the map bounds; it
        // returns true when the bounds are null or the check throws.
        if (dao == null || userLocation == null || mapPresenter == null) {
            return false;
        }
        try {
            final BoundingBox tileDef = ((PoiGateOverlay) mapPresenter).getMapTileDef();
            if (tileDef != null && !tileDef.containsLocation(userLocation)) {
                return false;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return true;
    }

    @Override
    protected void resetLocationState() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getScreenName() {
        return "Map";
    }

    @Override
    public MapController createMapPresenter(View container) {
        // Every presenter for this fragment is a PoiGateOverlay, which matches the casts used
        // throughout.
        return newMapView();
    }
}
