/*
 * Hosts a map surface view as the presenter and receives its touch, region and versioning events.
 * onCreateView inflates the layout, binds the balloon, looks up the surface and registers this
 * fragment as its listener. When the surface is created, the map boundary is loaded on a
 * background thread and stored on the presenter. prepareMap then restores a saved camera or fits
 * the whole boundary, and listeners are notified. Each finished region change cancels the pending
 * load and starts a new one. That task builds one list of annotations to remove (flagged selected)
 * and annotations to add, then applies it on the main thread. The annotation fields are read by
 * that builder and reset by clearAnnotations and onDestroy.
 */
package com.velbevik.view.map;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.MapPoiDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.map.MapController;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.MarkerAnnotation;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiMarker;
import com.velbevik.model.SearchItem;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.markers.MarkerViewFactory;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapSetup;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Map fragment on top of the Skobbler map surface: listens to the map events
 * and loads the markers of the visible area.
 */
@SuppressLint("StaticFieldLeak")
public abstract class BaseMapFragment<T extends SKMapSurfaceViewIMap>
        extends MapViewFragment
        implements SKMapSurfaceListener, SKMapUpdateListener {

    /**
     * Balloon view found in bindMapViews. It starts hidden, gets an ActionClickListener, and
     * slides out on a single map tap; it is null when the layout lacks the view.
     */
    protected View balloonMainLayout;

    /**
     * Callout taken from the presenter in onMapCreated; both onSingleTap and clearAnnotations hide
     * it.
     */
    protected SKCalloutView calloutView;
    /**
     * Annotation whose id gets the big marker view when POI rows are loaded; clearAnnotations
     * removes it from the map by its unique id and resets it to null.
     */
    protected SKAnnotation selectedAnnotation;
    protected View overlayView;
    /**
     * Search result kept on the map while showResult is true: its existing annotation is left
     * alone, its database row is skipped, and it is re-added with a big marker view.
     */
    protected Poi currentMarker;
    /**
     * Second search result, handled exactly like currentMarker in the load task.
     */
    protected Poi otherMarker;

    /**
     * Tapped point removed by poiId in clearAnnotations; with showResult it is re-added as a big
     * marker built from its minZoom, maxZoom and iconName.
     */
    protected PoiMarker tappedPoi = null;
    /**
     * Normal-sized marker for a route point built by updateLocationDisplay but not added.
     * clearAnnotations removes the annotation with its id, which at that time is the big version,
     * and adds this one back in its place.
     */
    protected SKAnnotation routeAnnotation = null;
    /**
     * Swapped back onto the map by clearAnnotations the same way as routeAnnotation, then reset to
     * null.
     */
    protected SKAnnotation secondaryAnnotation = null;

    private boolean autoZoomEnabled = true;

    /**
     * Callback fired by notifyListener once the map setup after surface creation has finished.
     */
    public interface MapActionListener {
        void onMapAction();
    }

    /**
     * Final, so every subclass uses the view under R.id.glSurface as its presenter; the cast
     * throws if that view has another type.
     */
    @Override
    public final MapController createMapPresenter(View v) {
        return findMapSurfaceView(v);
    }

    /**
     * The map library is initialized before super.onCreate. With arguments, the "KY_IS_O_M" flag
     * is passed, defaulting to AppSession.isCategoryPoiTranslated; without arguments,
     * MapSetup.initMaps is used instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       Bundle extras = getArguments();
       if (extras != null) {
           MapSetup.initSkMaps(getActivity().getApplicationContext(), extras.getBoolean("KY_IS_O_M",
                   AppSession.isCategoryPoiTranslated(getContext())));
       }else{
           MapSetup.initMaps(getActivity().getApplicationContext());
       }
       super.onCreate(savedInstanceState);
    }

    @Override
    public void onActionPan() {
        new StringBuilder().append(getClass().toString()).append(".onActionPan");
        AppUtils.logCall();
    }

    @Override
    public void onActionZoom() {
        new StringBuilder().append(getClass().toString()).append(".onActionZoom");
        AppUtils.logCall();
    }

    /**
     * Leaves the map untouched when the activity is gone or the fragment has no view yet. Settings
     * are applied before the boundary load starts.
     */
    @Override
    public void onSurfaceCreated(final SKMapViewHolder mapHolder) {
        getClass().getName();
        new EmptyHolder();

        if (isActivityUnavailable()) {
            return;
        }
        applyMapSettings();
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        UiHelper.fadeOutView(rootView.findViewById(R.id.hack_fake_bkg));
        // load the map boundary definition in background
        new AsyncTask<Void, Void, BoundingBox>() {

            @Override
            protected BoundingBox doInBackground(Void... voids) {
                return loadDefinition();
            }

            @Override
            protected void onPostExecute(BoundingBox mapDef) {
                super.onPostExecute(mapDef);
                // The activity may have gone, or the presenter may have been cleared, while the
                // boundary was loading, so both are checked again on the main thread.
                if (isActivityUnavailable() || mapPresenter == null) {
                    return;
                }
                // used to check if a coordinate is inside the map boundary
                ((SKMapSurfaceViewIMap) mapPresenter).setMapDef(mapDef);
                // setMapDef must come first: prepareMap reads getMapDef and returns without moving
                // the camera if it is null.
                prepareMap();
                finishMapSetup();
                ((SKMapSurfaceViewIMap) mapPresenter).setEnableMyLocation(true);
                notifyListener();
            }

            // A failing load is logged and yields null. The presenter then holds a null boundary,
            // and prepareMap leaves the camera where it is.
            private BoundingBox loadDefinition() {
                try {
                    return loadMapDefinition();
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
        new StringBuilder().append(getClass().toString()).append(".onMapRegionChanged");
        AppUtils.logCall();
    }

    /**
     * Cancelling here sets the running task's cancelled flag, which its loops check, so markers
     * for the old region are not applied after the user starts moving.
     */
    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        cancelLoadTask();
    }

    /**
     * Converts the final region to a bounding box through the map view and starts a non-forced
     * load for exactly that area.
     */
    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        if (mapPresenter == null || isActivityUnavailable()) {
            return;
        }

        SKMapSurfaceView mapView = ((SKMapSurfaceViewIMap) mapPresenter).getMapSurfaceView();
        if (mapView == null) {
            return;
        }

        SKBoundingBox skBoundingBox = mapView.getBoundingBoxForRegion(skCoordinateRegion);
        BoundingBox request = new BoundingBox(skBoundingBox);
        runLoadTask(request, false, null, false);
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
        new StringBuilder().append(getClass().toString()).append(".onDoubleTap");
        AppUtils.logCall();
        SKMapSurfaceView mapView
                = ((SKMapSurfaceViewIMap) mapPresenter).getMapSurfaceView();
        if (mapView != null) {
            mapView.zoomInAt(skScreenPoint);
        }
    }

    /**
     * A tap on bare map closes the callout and the balloon, then restores the markers through
     * clearAnnotations.
     */
    @Override
    public void onSingleTap(SKScreenPoint point) {
        new StringBuilder().append(getClass().toString()).append(".onSingleTap");
        AppUtils.logCall();
        if (calloutView != null) {
            calloutView.setVisibility(View.GONE);
        }

        if (balloonMainLayout != null) {
            UiHelper.slideOutView(balloonMainLayout);
        }

        clearAnnotations();
    }

    /**
     * Does nothing without a presenter. Each removed or restored annotation field is set to null,
     * so calling this twice changes the map only once.
     */
    protected final void clearAnnotations() {
        if (mapPresenter == null) {
            return;
        }

        if (calloutView != null) {
            calloutView.setVisibility(View.GONE);
        }

        if (selectedAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(selectedAnnotation.getUniqueID());
            selectedAnnotation = null;
        }

        if (tappedPoi != null) {
            ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(tappedPoi.poiId);
            tappedPoi = null;
        }

        // The id currently holds the big marker added by updateLocationDisplay; removing it and
        // adding routeAnnotation puts the normal-sized marker back at that point.
        if (routeAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(routeAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapPresenter).addMarker(routeAnnotation);
            routeAnnotation = null;
        }

        if (secondaryAnnotation != null) {
            ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(secondaryAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) mapPresenter).addMarker(secondaryAnnotation);
            secondaryAnnotation = null;
        }
    }

    /**
     * Any rotation hides the compass; onCompassSelected does the same.
     */
    @Override
    public void onRotateMap() {
        if (mapPresenter == null) {
            return;
        }

        ((SKMapSurfaceViewIMap) mapPresenter).setCompassShown(false);
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
        // Touching the map while GPS_MODE is MODE_FOLLOW switches that mode to another stored value, so the
        // map stops following the location.
        if (activityHelper.getInt("GPS_MODE") == WaitingGPSFragment.MODE_FOLLOW) {
            activityHelper.setInt("GPS_MODE", 43411);
        }
        new StringBuilder().append(getClass().toString()).append(".onMapActionDown");
        AppUtils.logCall();
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
        new StringBuilder().append(getClass().toString()).append(".onMapActionUp");
        AppUtils.logCall();
    }

    @Override
    public void onCompassSelected() {
        if (mapPresenter == null) {
            return;
        }

        ((SKMapSurfaceViewIMap) mapPresenter).setCompassShown(false);
    }

    /**
     * Uses the same "KY_IS_O_M" rule as onCreate. Without arguments, the context for the
     * AppSession lookup comes from the presenter rather than the fragment.
     */
    protected void applyMapSettings() {
        Bundle extras = getArguments();
        if (extras != null) {
            MapSetup.configureMapWithConnectivity((SKMapSurfaceViewIMap) mapPresenter, extras.getBoolean("KY_IS_O_M",
                    AppSession.isCategoryPoiTranslated(getContext())));
        } else {
            MapSetup.configureMapWithConnectivity((SKMapSurfaceViewIMap) mapPresenter,
                    AppSession.isCategoryPoiTranslated(((SKMapSurfaceViewIMap) mapPresenter).getContext()));
        }

    }

    /**
     * Called on the background thread in onSurfaceCreated; it reads the current boundary from the
     * database.
     */
    public BoundingBox loadMapDefinition() {
        return BoundingBox.current(getDatabase());
    }

    /**
     * A parent fragment implementing MapActionListener is notified in place of the activity, never
     * both.
     */
    protected final void notifyListener() {
        if (getParentFragment() instanceof MapActionListener) {
            ((MapActionListener) getParentFragment()).onMapAction();
        } else if (getActivity() instanceof MapActionListener) {
            ((MapActionListener) getActivity()).onMapAction();
        }
    }

    /**
     * left and top are passed straight to fitBoundingBox. prepareMap and showRoute pass 4 and 4,
     * while onModeChanged passes the mode value for both.
     */
    public final void fitBox(SKBoundingBox box, int left, int top) {
        if (mapPresenter == null) {
            return;
        }
        ((SKMapSurfaceViewIMap) mapPresenter).getMapSurfaceView().fitBoundingBox(box, left, top);
    }

    /**
     * True as soon as any one of the three is missing: presenter, surface view or activity.
     */
    @Override
    public final boolean isSuspended() {
        return mapPresenter == null
                || ((SKMapSurfaceViewIMap) mapPresenter).getMapSurfaceView() == null
                || isActivityUnavailable();
    }

    /**
     * The balloon is bound before the surface lookup, so it exists even if the map fails. A lookup
     * that throws is logged and treated like a missing view. onMapLoadFailed runs only when the
     * surface is missing while the activity is still there, and onMapCreated only when both exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        getClass().getName();
        new EmptyHolder();

        resetLocationState();
        bindMapViews(rootView);
        isReadyToLoad();
        try {
            mapPresenter = findMapSurfaceView(rootView);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        if (mapPresenter == null || isActivityUnavailable()) {
            if (mapPresenter == null && !isActivityUnavailable()) {
                onMapLoadFailed();
            }
        } else {
            onMapCreated();
        }
        return rootView;
    }

    /**
     * The balloon starts hidden and its click listener swallows taps, so a tap on it does not
     * reach the map.
     */
    @Override
    protected void bindMapViews(View rootView) {
        balloonMainLayout = rootView.findViewById(R.id.balloon_main_layout);

        if (balloonMainLayout != null) {
            balloonMainLayout.setVisibility(View.GONE);
        }

        if (balloonMainLayout != null) {
            balloonMainLayout.setOnClickListener(new ActionClickListener(this));
        }
    }

    /**
     * Click on the balloon: it only consumes the tap, so it does not reach the map beneath (which
     * would close the balloon).
     */
    static void handleAction() {
    }

    /**
     * Returns null when the layout has no R.id.glSurface view.
     */
    private static SKMapSurfaceViewIMap findMapSurfaceView(View rootView) {
        return (SKMapSurfaceViewIMap) rootView.findViewById(R.id.glSurface);
    }

    /**
     * Registers this fragment with the surface and with the versioning manager singleton. Must run
     * only once the presenter is set, which onCreateView checks.
     */
    @Override
    protected final void onMapCreated() {
        // Set map surface listener to catch map events
        ((SKMapSurfaceViewIMap) mapPresenter).setMapSurfaceListener(this);
        calloutView = ((SKMapSurfaceViewIMap) mapPresenter).getCalloutView();
        SKVersioningManager.getInstance().setMapUpdateListener(this);
    }

    /**
     * Without a boundary on the presenter the camera is not moved. The whole body is wrapped so
     * any failure is only logged.
     */
    @Override
    protected void prepareMap() {
        getClass().getName();
        new EmptyHolder();
        try {
            if (isActivityUnavailable() || mapPresenter == null) {
                return;
            }
            BoundingBox regionDef = ((SKMapSurfaceViewIMap) mapPresenter).getMapDef();
            if (regionDef == null) {
                return;
            }
            // restore the saved location if any
            if (hasSavedLocation()) {
                AppSession.getInstance(getActivity().getApplicationContext());
                String appName = AppSession.getAppName();
                // -500.0F and -1 are the fallbacks when no value was stored. The saved point is
                // used only if it passes both isValidCoordinate and containsPoint; otherwise the
                // whole boundary is fitted.
                float latitude = activityHelper.getFloat(latitudeKey(appName), -500.0F);
                float longitude = activityHelper.getFloat(longitudeKey(appName), -500.0F);
                // The stored zoom is cast to byte in centerOnLocation, so a missing zoom with a
                // valid point passes -1.
                int zoomLevel = activityHelper.getInt(zoomLevelKey(appName), -1);
                // check if this location can be seen on current map
                if (MapUtils.isValidCoordinate(latitude, longitude)
                        && regionDef.containsPoint(latitude, longitude)) {
                    ((SKMapSurfaceViewIMap) mapPresenter).centerOnLocation(org.mapsforge.a.a.a_2.a(latitude,
                            longitude), (byte) zoomLevel);
                    return;
                }
            }
            if (isActivityUnavailable()) {
                return;
            }
            // Reached when nothing valid is stored or the stored point lies outside the boundary;
            // fits the full boundary with padding 4, 4.
            fitBox(regionDef.toSkBox(), 4, 4);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Drops the view and annotation references after the superclass is destroyed, so the fragment
     * no longer refers to them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        calloutView = null;
        balloonMainLayout = null;
        overlayView = null;
        routeAnnotation = null;
        secondaryAnnotation = null;
        selectedAnnotation = null;
        currentMarker = null;
        otherMarker = null;
        tappedPoi = null;
    }

    /**
     * Each load runs buildAnnotationList off the main thread and applies the result in
     * onPostExecute; force is passed to MapLoadTask unchanged.
     */
    @Override
    protected MapLoadTask createLoadTask(BoundingBox request, boolean force) {
        return new MapLoadTask(request, false, force) {

            // Always false, so the favourites branch below depends only on the SHOW_FAVORITE
            // setting.
            private final boolean showFavorite = false;

            @Override
            protected final Object doInBackground(Object[] param) {
                return buildAnnotationList();
            }

            // A null result means the build was cancelled or stopped early, and nothing is
            // applied. Cancelling midway through the loop leaves the changes made so far on the
            // map.
            @SuppressWarnings("unchecked")
            @Override
            protected final void onPostExecute(Object value) {
                ArrayList<MarkerAnnotation> result = (ArrayList<MarkerAnnotation>) value;
                super.onPostExecute(result);
                AppUtils.logDebug();
                if (result != null) {
                    AppUtils.logDebug();
                    // now load items into map
                    int index = 0;
                    for (MarkerAnnotation markerAnnotation : result) {
                        new StringBuilder("onPostExecute.not.null:").append(index).append(" shouldCancel: ")
                                .append(cancelled);
                        AppUtils.logDebug();
                        index++;
                        if (cancelled) {
                            return;
                        }
                        // selected marks an annotation for removal; every other entry is added
                        // without animation.
                        if (markerAnnotation.selected) {
                            ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(markerAnnotation.getUniqueID());
                            AppUtils.logDebug();
                        } else {
                            ((SKMapSurfaceViewIMap) mapPresenter).addAnimatedAnnotation(markerAnnotation,
                                    SKAnimationSettings.ANIMATION_NONE);
                            AppUtils.logDebug();
                        }
                    }
                } else {
                    AppUtils.logDebug();
                }
            }

            // Compares the annotations already on the map with the requested box and the database,
            // and returns both removals and additions. It returns null when cancelled at a
            // checkpoint; on an exception it logs and returns what was collected so far.
            private ArrayList<MarkerAnnotation> buildAnnotationList() {
                getClass().getName();
                new EmptyHolder();
                ArrayList<MarkerAnnotation> annotations = new ArrayList<>(200);
                try {
                    activityHelper.refresh();
                    AppUtils.logDebug();
                    // the requested mapDef area
                    new StringBuilder("SKBoundingBox 1 ").append(request != null ? request.toString() : "empty");
                    AppUtils.logDebug();
                    MtripDao database = getDatabase();
                    Poi currentPoi
                            = Poi.findCurrentAccommodation(database);
                    // Existing annotations are read once, before any change, so this pass never
                    // sees its own additions.
                    List<SKAnnotation> oldAnnotations = ((SKMapSurfaceViewIMap) mapPresenter).getAllAnnotations();
                    byte zoomLvl = ((SKMapSurfaceViewIMap) mapPresenter).getZoomLevel();
                    // World zoom needs both the cityFilter setting and a zoom level below 9. At
                    // level 8 it holds, at level 9 it does not.
                    boolean isWorldZoom = GuideCache.get(getActivity()
                            .getApplicationContext()).cityFilter && zoomLvl < 9;
                    // Redraw all, for example: with showResult at zoom 15 this is true, at zoom 16
                    // it is false unless isWorldZoom holds.
                    boolean showAllMarkers = (showResult && zoomLvl < 16)
                            || isWorldZoom;
                    StringBuilder ids = new StringBuilder();
                    // Each annotation that reaches the end of this loop has its id added to ids.
                    // Those skipped by continue (current POI, visible markers outside world zoom,
                    // search results) are not added.
                    for (SKAnnotation annotation : oldAnnotations) {
                        if (cancelled) {
                            return null;
                        }
                        // don't remove the current poi
                        if (currentPoi != null && currentPoi.poiId == annotation.getUniqueID()) {
                            if (annotation instanceof MarkerAnnotation) {
                                MarkerAnnotation markerAnnotation
                                        = (MarkerAnnotation) annotation;
                                if (markerAnnotation.checked) {
                                    markerAnnotation.selected = true;
                                }
                            }
                            continue;
                        }
                        // check if this annotation is inside the requested area
                        SKCoordinate coordinate = annotation.getLocation();
                        double latitude = coordinate.getLatitude();
                        double longitude = coordinate.getLongitude();
                        // Bounds are half-open: latitude in [min, max) and longitude in (min,
                        // max]. A marker exactly on maxLatitude, for example, counts as outside.
                        boolean insideArea
                                = latitude < request.maxLatitude
                                && latitude >= request.minLatitude
                                && longitude > request.minLongitude
                                && longitude <= request.maxLongitude;
                        // Markers flagged visible, which world zoom gives to "city_area" boxes,
                        // are always removed once world zoom no longer holds.
                        if (!isWorldZoom
                                && annotation instanceof MarkerAnnotation) {
                            MarkerAnnotation markerAnnotation
                                    = (MarkerAnnotation) annotation;
                            if (markerAnnotation.visible) {
                                markerAnnotation.selected = true;
                                annotations.add(markerAnnotation);
                                continue;
                            }
                        }
                        if (showResult) {
                            // do not remove result of previous searches
                            if ((currentMarker != null
                                    && currentMarker.poiId == annotation.getUniqueID())
                                    || (otherMarker != null
                                    && otherMarker.poiId == annotation.getUniqueID())) {
                                continue;
                            }
                        }
                        // mark for removal the markers outside the shown area
                        // or all of them when every marker is redrawn
                        if (!insideArea || showAllMarkers) {
                            if (annotation instanceof MarkerAnnotation) {
                                MarkerAnnotation markerAnnotation
                                        = (MarkerAnnotation) annotation;
                                markerAnnotation.selected = true;
                                annotations.add(markerAnnotation);
                            }
                        }
                        ids.append(annotation.getUniqueID()).append(",");
                    }
                    if (currentPoi != null) {
                        ids.append(currentPoi.poiId).append(",");
                    }
                    if (cancelled) {
                        return null;
                    }
                    // One area marker per bounding-box row. The annotation id is the negated model
                    // id while modelId keeps the positive value; model 12, for example, gets id
                    // -12.
                    if (isWorldZoom) {
                        Cursor cursor = null;
                        try {
                            if (isActivityUnavailable()) {
                                return null;
                            }
                            cursor = MapPoiDao.getBoundingBoxes(database);
                            while (cursor != null && cursor.moveToNext() && !cancelled) {
                                int column = cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID");
                                int id = cursor.getInt(column);
                                MarkerAnnotation skMarkerAnnotation = UiHelper.createAnnotationWithView(-id,
                                        cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE")),
                                        cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE")),
                                        false, ((SKMapSurfaceViewIMap) mapPresenter).getAreaMarkerView(
                                                id,
                                                cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"))));
                                skMarkerAnnotation.modelId = id;
                                // visible is true only for rows whose model type equals
                                // "city_area" ignoring case; these are the markers removed when
                                // leaving world zoom.
                                skMarkerAnnotation.visible = "city_area".equalsIgnoreCase(
                                        cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
                                annotations.add(skMarkerAnnotation);
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        } finally {
                            AppUtils.closeCursor(cursor);
                        }
                    }

                    // Java precedence makes this (!setting && !showFavorite) || isWorldZoom. When
                    // favourites are shown and zoom is not world zoom, the exclusion query in the
                    // else branch runs instead.
                    if (!activityHelper.getBoolean("SHOW_FAVORITE", false) && !showFavorite
                            || isWorldZoom) {
                        // In world zoom or a full redraw, no subject POIs are queried here.
                        if (!isWorldZoom && !isActivityUnavailable() && !cancelled && !showAllMarkers) {
                            Cursor cursor = null;
                            try {
                                // The region ids read from ZIDMTRIP restrict the subject POI query
                                // together with the requested box.
                                cursor = CityAreaModel.queryRegions(database);
                                ArrayList<Integer> regionsIds = new ArrayList<>();
                                while (cursor != null && cursor.moveToNext()) {
                                    int index = cursor.getColumnIndex("ZIDMTRIP");
                                    regionsIds.add(cursor.getInt(index));
                                }
                                AppUtils.closeCursor(cursor);
                                if (selectedAnnotation != null) {
                                    selectedAnnotation.getUniqueID();
                                }
                                cursor = MapPoiDao.querySubjectPois(request, regionsIds, database);
                                while (cursor != null && cursor.moveToNext()) {
                                    // Columns used: 0 id, 1 latitude, 2 longitude, 3 and a parsed
                                    // 5 and 6 for the marker view. The exclusion query below uses
                                    // columns 3, 6 and 7 instead.
                                    int index = cursor.getInt(0);// id
                                    // With showResult, the two search results are skipped here
                                    // because they are added later with big markers.
                                    if ((showResult && currentMarker != null
                                            && currentMarker.poiId == index)
                                            || (showResult
                                            && otherMarker != null
                                            && otherMarker.poiId == index)) {
                                        continue;
                                    }
                                    // the selected annotation gets the big marker
                                    if (selectedAnnotation != null
                                            && index == selectedAnnotation.getUniqueID()) {
                                        MarkerAnnotation skMarkerAnnotation
                                                = UiHelper.createAnnotationWithView(index,
                                                cursor.getDouble(1),
                                                cursor.getDouble(2),
                                                showResult,
                                                ((SKMapSurfaceViewIMap) mapPresenter).getBigMarkerView(
                                                        cursor.getInt(3),
                                                        AppUtils.parseIntSafe(cursor.getString(5)),
                                                        cursor.getString(6)
                                                )
                                        );
                                        annotations.add(skMarkerAnnotation);
                                    } else {
                                        MarkerAnnotation skMarkerAnnotation
                                                = UiHelper.createAnnotationWithView(index,
                                                cursor.getDouble(1),
                                                cursor.getDouble(2),
                                                showResult,
                                                ((SKMapSurfaceViewIMap) mapPresenter).getMarkerView(
                                                        cursor.getInt(3),
                                                        AppUtils.parseIntSafe(cursor.getString(5)),
                                                        cursor.getString(6)
                                                )
                                        );
                                        annotations.add(skMarkerAnnotation);
                                    }
                                }
                                new StringBuilder("redrawPois 5 ").append(cancelled);
                                AppUtils.logDebug();
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            } finally {
                                AppUtils.closeCursor(cursor);
                            }
                        }
                        if (cancelled) {
                            return null;
                        }
                    } else {
                        Cursor cursor = null;
                        try {
                            if (isActivityUnavailable()) {
                                return null;
                            }
                            // ids carries a trailing comma, as in "5,9,", and passes through
                            // truncateAfterLast before serving as the exclusion list for the
                            // query.
                            String excludedIds = CommonUtils.truncateAfterLast(",", ids.toString());
                            cursor = MapPoiDao.queryPoisExcluding(excludedIds, request, database);
                            // Stops at the end of the cursor or as soon as the task is cancelled;
                            // the cursor is closed in finally either way.
                            while (cursor != null) {
                                if (!cursor.moveToNext() || cancelled) {
                                    break;
                                }
                                MarkerAnnotation skMarkerAnnotation = UiHelper.createAnnotationWithView(cursor.getInt(0),
                                        cursor.getDouble(1), cursor.getDouble(2),
                                        false,
                                        ((SKMapSurfaceViewIMap) mapPresenter).getMarkerView(
                                                cursor.getInt(3),
                                                AppUtils.parseIntSafe(cursor.getString(6)),
                                                cursor.getString(7)
                                        ));
                                annotations.add(skMarkerAnnotation);
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        } finally {
                            AppUtils.closeCursor(cursor);
                        }
                    }

                    // the selected markers must be shown
                    if (!isWorldZoom && !isActivityUnavailable()
                            && !cancelled && showResult) {
                        if (currentMarker != null) {
                            MarkerAnnotation skMarkerAnnotation
                                    = UiHelper.createAnnotationWithView(currentMarker.poiId,
                                    currentMarker.getLatitude(),
                                    currentMarker.getLongitude(),
                                    false,
                                    ((SKMapSurfaceViewIMap) mapPresenter).getBigMarkerView(
                                            currentMarker.subjectId,
                                            currentMarker.color,
                                            currentMarker.symbol
                                    ));
                            // The duplicate check relies on annotations.contains, so it depends on
                            // how MarkerAnnotation defines equality.
                            if (!annotations.contains(skMarkerAnnotation)) {
                                annotations.add(skMarkerAnnotation);
                            }
                        }
                        if (otherMarker != null) {
                            MarkerAnnotation skMarkerAnnotation
                                    = UiHelper.createAnnotationWithView(otherMarker.poiId,
                                    otherMarker.getLatitude(),
                                    otherMarker.getLongitude(),
                                    false,
                                    ((SKMapSurfaceViewIMap) mapPresenter).getBigMarkerView(
                                            otherMarker.subjectId,
                                            otherMarker.color,
                                            otherMarker.symbol
                                    ));
                            if (!annotations.contains(skMarkerAnnotation)) {
                                annotations.add(skMarkerAnnotation);
                            }
                        }
                        // The tapped point passes minZoom, maxZoom and iconName as the three
                        // marker-view arguments, the same fields updateLocationDisplay fills.
                        if (tappedPoi != null) {
                            MarkerAnnotation skMarkerAnnotation
                                    = UiHelper.createAnnotationWithView(tappedPoi.poiId,
                                    tappedPoi.getLatitude(),
                                    tappedPoi.getLongitude(),
                                    false,
                                    ((SKMapSurfaceViewIMap) mapPresenter).getBigMarkerView(
                                            tappedPoi.minZoom,
                                            tappedPoi.maxZoom,
                                            tappedPoi.iconName
                                    ));
                            if (!annotations.contains(skMarkerAnnotation)) {
                                annotations.add(skMarkerAnnotation);
                            }
                        }
                    }
                    if (cancelled) {
                        return null;
                    }
                    // add the current poi marker
                    if (currentPoi != null) {
                        // When no SearchItem matches the subject, the current POI is not re-added,
                        // even if it was flagged for removal above.
                        SearchItem item
                                = CityAreaModel.findBySubject(
                                currentPoi.subjectId, database);
                        if (item != null) {
                            annotations.add(
                                    UiHelper.createAnnotationWithView(
                                            currentPoi.poiId,
                                            currentPoi.getLatitude(),
                                            currentPoi.getLongitude(),
                                            false,
                                            MarkerViewFactory.createMarkerView(
                                                    item.kind,
                                                    item.label,
                                                    getActivity().getApplicationContext(),
                                                    null,
                                                    R.layout.marker_layout
                                            )
                                    )
                            );
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return annotations;
            }
        };
    }

    /**
     * Unless autoPointSelection is set, the route point's big marker replaces any current
     * selection, and the small version is kept in routeAnnotation. The camera is recentred in
     * every case once a presenter exists.
     */
    @Override
    public final void updateLocationDisplay(Location location, String symbol, int zoomLevel,
                                      int maxZoom, String iconName, boolean updateCamera,
                                      int poiId, boolean autoPointSelection) {
        if (mapPresenter == null) {
            return;
        }
        if (!autoPointSelection) {
            PoiMarker routePOi = new PoiMarker();
            routePOi.poiId = (poiId);
            routePOi.setLatitude(location.getLatitude());
            routePOi.setLongitude(location.getLongitude());
            routePOi.maxZoom = (maxZoom);
            routePOi.iconName = (iconName);
            routePOi.minZoom = (zoomLevel);
            if (mapPresenter != null) {
                // Clearing first restores any earlier route marker before the new one takes its
                // place.
                clearAnnotations();
                ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(routePOi.poiId);
                routeAnnotation = UiHelper.createAnnotationWithView(routePOi.poiId,
                        routePOi.getLatitude(), routePOi.getLongitude(),
                        false,
                        ((SKMapSurfaceViewIMap) mapPresenter).getMarkerView(
                                routePOi.minZoom, routePOi.maxZoom,
                                routePOi.iconName
                        ));
                // Re-Add annotations on top
                ((SKMapSurfaceViewIMap) mapPresenter).addMarker(
                        UiHelper.createAnnotationWithView(routePOi.poiId,
                                routePOi.getLatitude(), routePOi.getLongitude(),
                                false,
                                ((SKMapSurfaceViewIMap) mapPresenter).getBigMarkerView(
                                        routePOi.minZoom, routePOi.maxZoom,
                                        routePOi.iconName
                                ))
                );
            }
        }
        ((SKMapSurfaceViewIMap) mapPresenter).recenterOnLocation(location, updateCamera);
    }

    /**
     * The empty callbacks from here on are required by SKMapSurfaceListener and
     * SKMapUpdateListener and deliberately do nothing.
     */
    @Override
    public void onBoundingBoxImageRendered(int i) {

    }

    @Override
    public void onGLInitializationError(String message) {

    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {

    }

    @Override
    public void onInternetConnectionNeeded() {

    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {

    }

    @Override
    public void onObjectSelected(int id) {

    }

    @Override
    public void onInternationalisationCalled(int result) {

    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {

    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {

    }

    @Override
    public void onCurrentPositionSelected() {

    }

    @Override
    public void onMapVersionSet(int version) {

    }

    @Override
    public void onNewVersionDetected(int version) {

    }

    @Override
    public void onNoNewVersionDetected() {

    }

    @Override
    public void onVersionFileDownloadTimeout() {

    }

    /**
     * Returns 17 while no presenter exists, otherwise the map's current zoom level.
     */
    @Override
    public final int getZoomLevel2() {
        if (mapPresenter == null) {
            return 17;
        }
        return ((SKMapSurfaceViewIMap) mapPresenter).getZoomLevel();
    }

    /**
     * The cursor is not read; loading one only turns off auto-centring.
     */
    @Override
    public final void onCursorLoaded(Cursor cursor) {
        setAutoCenter(false);
    }

    /**
     * Any annotation with id -400 is removed before the location annotation for the result is
     * added, then the map centres on the result's coordinate.
     */
    @Override
    public final void onSearchResultSelected(SKSearchResult result) {
        if (mapPresenter == null) {
            return;
        }
        ((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(-400);
        SKCoordinate resultLocation = result.getLocation();
        ((SKMapSurfaceViewIMap) mapPresenter).addMarker(
                UiHelper.createLocationAnnotation(resultLocation.getLatitude(),
                        resultLocation.getLongitude(),
                        getActivity().getApplicationContext()));
        ((SKMapSurfaceViewIMap) mapPresenter).centerOnCoordinate(resultLocation);
    }

    /**
     * The mode value serves as both padding values. A load for the whole boundary is started
     * directly rather than waiting for a region change.
     */
    @Override
    public final void onModeChanged(int mode) {
        super.onModeChanged(mode);
        BoundingBox mapDef = ((SKMapSurfaceViewIMap) mapPresenter).getMapDef();
        if (mapDef == null) {
            return;
        }
        // fit map to new map mode
        SKBoundingBox box = mapDef.toSkBox();
        fitBox(box, mode, mode);
        // Reload map
        runLoadTask(new BoundingBox(box), false, null, false);
    }

    @Override
    public final void setRotation(final float degree) {
    }

    @Override
    public final void onOrientationChanged(final float angle) {
    }

    /**
     * Final and empty: map data arrives only through the load tasks started by region and mode
     * changes.
     */
    @Override
    protected final void loadMapData() {
    }

    /**
     * Only fits the camera to the box with padding 4, 4; nothing happens when there is no
     * presenter or no box.
     */
    @Override
    public final void showRoute(BoundingBox requestBox, boolean withMarkers) {
        if (mapPresenter != null && requestBox != null) {
            fitBox(requestBox.toSkBox(), 4, 4);
        }
    }
}
