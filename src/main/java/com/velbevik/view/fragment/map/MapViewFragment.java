/*
 * Base for the map views: it owns the map controller mapPresenter, loads it off the main thread,
 * and feeds it location updates, title changes and routing results. onActivityCreated logs the
 * screen and starts loadMapData. That worker creates the controller and publishes it under this
 * fragment's lock unless onDestroy got there first. The main thread then runs onMapCreated,
 * prepareMap, finishMapSetup and resume in that order. onPause saves the map position, onDestroy
 * releases the controller, and runLoadTask limits how often subclasses start data loads.
 */
package com.velbevik.view.fragment.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.map.MapController;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.datepicker.TitleEditor.TitleEditListener;
import com.velbevik.view.fragment.LocationAwareFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGPSFragment.PositionModeListener;

import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

public abstract class MapViewFragment<T extends MapController>
        extends LocationAwareFragment
        implements TitleEditListener, PositionModeListener {

    /**
     * This is the fallback for missing start coordinates in onActivityResult. -500 lies outside
     * both the latitude range (±90) and the longitude range (±180).
     */
    protected final double invalidCoordinate = -500;

    /** Told about the map by its fragment: a place tapped (its id), the map set up. */
    public interface MapListener {
        boolean onMapEvent(int id);

        void onMapDismissed();
    }

    /** The app's settings (both names are used by the screens), set when the fragment attaches. */
    protected AppSettings settings;
    /**
     * This is the same instance as settings; both are assigned in onAttach.
     */
    protected AppSettings appSettings;

    /** The journal's data (pictures and notes on the map), shared by the host activity. */
    protected com.velbevik.dao.JournalDao getJournalDao() {
        // This requires the host to be a BaseMtripActivity; any other host makes the cast throw.
        return ((com.velbevik.view.BaseMtripActivity) getActivity()).getDataManager();
    }

    /** The titles of the map (its host activity's, or the parent fragment's). */
    protected com.velbevik.view.LabelSource getLabelSource() {
        // The parent fragment wins over the activity, so a map inside a BaseMapFragment screen
        // uses that screen's labels. The result is null when neither is a LabelSource.
        if (getParentFragment() instanceof com.velbevik.view.LabelSource) {
            return (com.velbevik.view.LabelSource) getParentFragment();
        }
        if (getActivity() instanceof com.velbevik.view.LabelSource) {
            return (com.velbevik.view.LabelSource) getActivity();
        }
        return null;
    }

    /** The map's zoom level (17 while there is no map). */
    public int getZoomLevel2() {
        return mapPresenter != null ? mapPresenter.getZoomLevel() : 17;
    }

    /** Whether the screen is going away (background work stops). */
    public boolean isStopped() {
        return getActivity() == null || isRemoving() || isDetached();
    }

    /** Centres the map on the location at the zoom level. */
    public void moveTo(Location location, byte zoomLevel) {
        // Ignored while no controller is loaded or when the location is null.
        if (mapPresenter != null && location != null) {
            mapPresenter.centerOnLocation(location, zoomLevel);
        }
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        settings = AppSettings.getInstance(context.getApplicationContext());
        appSettings = settings;
    }

    /**
     * Holds only the task started by runLoadTask; the one-off task in loadMapData is not kept
     * here.
     */
    private MapLoadTask loadTask;
    /**
     * Written by the load worker and by onDestroy inside synchronized(this), and read without the
     * lock on the main thread. It is null until loading ends, when creation failed, and after
     * onDestroy.
     */
    protected T mapPresenter;
    /** Set once onDestroy has run; guarded by this fragment's lock together with mapPresenter. */
    protected boolean destroyed;
    /**
     * -1 means nothing has been loaded yet, so the next runLoadTask is never throttled.
     */
    private long lastLoadTime = -1;
    /**
     * Null when the layout has no locationDebugId view.
     */
    private TextView locationDebugView;

    protected abstract void resetLocationState();

    protected abstract int getLayoutId();

    protected abstract String getScreenName();

    protected abstract void bindMapViews(View view);

    public final T getMapPresenter() {
        return mapPresenter;
    }

    @Override
    public final boolean canEdit() {
        return false;
    }

    @Override
    public final boolean hasTitle() {
        return true;
    }

    @Override
    public void onOrientationChanged(float rotation) {

        setRotation(rotation);
    }

    @Override
    public boolean isSuspended() {

        // True until the worker has published a controller, and whenever the activity is
        // unavailable.
        return (mapPresenter == null) || isActivityUnavailable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Location state is reset first, then the subclass binds its views.
        resetLocationState();
        bindMapViews(view);
        locationDebugView = (TextView)view.findViewById(R.id.locationDebugId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is already set at this point, and the worker passes it to createMapPresenter.
        Analytics.logActivityView(getScreenName());
        loadMapData();
    }

    protected void loadMapData() {
        // Because this task is not stored in loadTask, cancelLoadTask does not stop it. onDestroy
        // relies on the destroyed flag, which the worker checks before publishing.
        new AsyncTask() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected final Object doInBackground(Object... params) {
                return loadMapInBackground();
            }

            @Override
            protected final void onPostExecute(Object result) {
                // FALSE means loading threw or the fragment was destroyed while loading, and
                // nothing further runs.
                if (isActivityUnavailable() || !((Boolean)result).booleanValue()) {
                    return;
                }
                if ((mapPresenter != null) && !isActivityUnavailable()) {
                    onMapCreated();

                    // Bounds are shown here only when not following the user. When following, the
                    // worker already showed them, except for fragments that are a
                    // com.velbevik.view.map.BaseMapFragment.
                    if (!isFollowingUser()) {
                        final BoundingBox d = BoundingBox.current(getDatabase());
                        mapPresenter.showMapDef(d, false, false);
                    }
                    // Each setup step runs only if the activity is still available after the step
                    // before it.
                    if (!isActivityUnavailable()) {
                        prepareMap();
                        if (!isActivityUnavailable()) {
                            finishMapSetup();
                            if (!isActivityUnavailable()) {
                                mapPresenter.setEnableMyLocation(true);
                            }
                        }
                    }
                    // Resume runs even when a later setup step was skipped.
                    mapPresenter.resume();
                } else if ((mapPresenter == null) && !isActivityUnavailable()) {
                    onMapLoadFailed();
                }
            }

            private Boolean loadMapInBackground() {
                try {
                    isReadyToLoad();
                    T presenter = null;
                    try {
                        // This runs on the worker thread. An exception is logged and leaves
                        // presenter null instead of ending the load.
                        presenter = createMapPresenter(getView());
                    } catch (final Exception ex) {
                        AppUtils.handleError(ex, false);
                    }
                    // This uses the same lock as onDestroy. If destroy came first, the new
                    // controller is released here and never published; otherwise onDestroy will
                    // release it.
                    synchronized (MapViewFragment.this) {
                        if (destroyed) {
                            if (presenter != null) {
                                presenter.releaseResources();
                            }
                            return Boolean.FALSE;
                        }
                        mapPresenter = presenter;
                    }
                    // This names the BaseMapFragment in com.velbevik.view.map, not the one in this
                    // package. For other fragments, the current bounding box is shown when
                    // following the user and onMapPrepared runs, both still on the worker thread.
                    if (!(MapViewFragment.this instanceof com.velbevik.view.map.BaseMapFragment)) {
                        if (isFollowingUser()) {
                            final BoundingBox d = BoundingBox.current(getDatabase());
                            mapPresenter.showMapDef(d, false, false);
                        }
                        onMapPrepared();
                    }
                    return Boolean.TRUE;
                } catch (Exception ex) {
                    AppUtils.handleError(ex, false);
                    return Boolean.FALSE;
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public final void onLocationResult(int dataType, int fieldID, Location location) {
        super.onLocationResult(dataType, fieldID, location);

        try {
            if ((mapPresenter == null) || isActivityUnavailable()) {
                return;
            }
            // The event code chooses the handling. Code 121120 clears the shown location without
            // the destination check; every other code first needs isAtDestination to be true.
            if (fieldID == 121120) {
                mapPresenter.updateLocation(null, false);
                return;
            }
            if (!((com.velbevik.view.BaseMtripActivity) getActivity()).isAtDestination(location, getDatabase(), false)) {
                return;
            }
            // Code 434121 updates and centres at the current zoom, and 43411 only updates. Code
            // 3992 updates and follows when GPS_MODE is MODE_FOLLOW. Any other code follows at the
            // current zoom when it is 2 or GPS_MODE is MODE_FOLLOW, then updates; so code 2
            // follows even with GPS_MODE at MODE_OFF.
            if (fieldID == 434121) {
                mapPresenter.updateLocation(location, false);
                centerOnLocation(location);
            } else if (fieldID != 43411) {
                if (fieldID == 3992) {
                    mapPresenter.updateLocation(location, appSettings.getInt("GPS_MODE", WaitingGPSFragment.MODE_OFF) == WaitingGPSFragment.MODE_FOLLOW);
                } else {
                    if ((fieldID == 2) || appSettings.getInt("GPS_MODE", WaitingGPSFragment.MODE_OFF) == WaitingGPSFragment.MODE_FOLLOW) {
                        mapPresenter.followLocation(location, mapPresenter.getZoomLevel());
                    }
                    mapPresenter.updateLocation(location, false);
                }
            } else {
                mapPresenter.updateLocation(location, false);
            }

            if (locationDebugView != null) {
                getActivity().getApplicationContext();
                WaitingGPSFragment.shouldSkipGps();
            }
        } catch (Exception ex) {
            // Errors are logged here and not rethrown to the caller.
            AppUtils.handleError(ex, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapPresenter == null) {
            return;
        }
        // Resume only applies once loading has published a controller.
        mapPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapPresenter == null) {
            return;
        }
        // The map is paused first, then its position is stored under getMapClass().
        mapPresenter.pause();

        UiHelper.saveMapPosition(mapPresenter, getMapClass(), appSettings, getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        getClass().getName();
        new EmptyHolder();
        super.onDestroy();
        try {
            // Setting destroyed and releasing the controller happen under the worker's lock. A
            // given controller is therefore released either here or by the worker, depending on
            // which takes the lock first.
            synchronized (this) {
                destroyed = true;
                if (mapPresenter != null) {
                    mapPresenter.releaseResources();
                }
                mapPresenter = null;
            }
        } catch (Exception ex) {
            AppUtils.handleError(ex, false);
        }
        cancelLoadTask();
        // Restores the never-loaded state of the load throttle.
        lastLoadTime = -1;
        locationDebugView = null;
    }

    protected final void cancelLoadTask() {
        if (loadTask != null) {
            // The task is marked cancelled and the reference dropped, so a second call does
            // nothing.
            loadTask.cancelTask();
            loadTask = null;
        }
    }

    protected abstract boolean isReadyToLoad();

    protected boolean isFollowingUser() {
        // With the default true, the worker shows the current bounding box; returning false moves
        // that to onPostExecute on the main thread.
        return true;
    }

    /**
     * Called on the worker thread from loadMapInBackground, so it must not touch views.
     */
    protected void onMapPrepared() {
    }

    protected abstract void prepareMap();

    protected abstract void finishMapSetup();

    protected abstract void onMapCreated();

    protected void onMapLoadFailed() {
    }

    public abstract T createMapPresenter(View view);

    public abstract void setRotation(float rotation);

    public abstract static class MapLoadTask<J> extends AsyncTask<Object, Void, ArrayList<J>> {

        protected boolean retainPrevious;
        protected boolean showResult;
        protected BoundingBox request;
        /**
         * This is volatile because cancelTask writes it on the calling thread while the worker may
         * read it.
         */
        protected volatile boolean cancelled;

        public MapLoadTask(BoundingBox request, boolean showResult, boolean retainPrevious) {
            this.request = request;
            this.showResult = showResult;
            this.retainPrevious = retainPrevious;
        }

        public final void cancelTask() {
            AppUtils.logCancelled();
            cancelled = true;
            // cancel(true) also interrupts the worker thread if the task is running.
            cancel(true);
        }
    }

    public interface MapCallbacks {
        boolean onAction(int actionId);

        void onUpdate();
    }

    protected abstract MapLoadTask createLoadTask(BoundingBox bounds, boolean isSeparate);

    // Throttled to one start per second unless a reset is requested
    protected final void runLoadTask(BoundingBox bounds, boolean isSeparate, Object[] args, boolean shouldReset) {
        // Example: with the last start at 10000 ms, a call at 10800 ms is dropped (800 ≤ 1000)
        // unless shouldReset; a call at 11200 ms starts. Dropped calls are not queued.
        if ((lastLoadTime < 1) || (System.currentTimeMillis() - lastLoadTime > 1000L) || shouldReset) {
            lastLoadTime = System.currentTimeMillis();
            // Only a reset cancels the running task. Otherwise the new task starts beside the old
            // one and replaces the loadTask reference.
            if (shouldReset) {
                cancelLoadTask();
            }
            loadTask = createLoadTask(bounds, isSeparate);
            loadTask.execute(args);
        }
    }

    public org.mapsforge.a.a.a_2 getCenterPoint() {
        // Returns null while there is no controller.
        if (mapPresenter == null) {
            return null;
        }
        return mapPresenter.getCenterPoint();
    }

    public int getCurrentZoomLevel() {
        if (mapPresenter == null) {
            // Returns -1 with no controller, unlike getZoomLevel2, which returns 17.
            return -1;
        }
        return mapPresenter.getZoomLevel();
    }

    @Override
    public void onModeChanged(int status) {
    }

    @Override
    public final void onTitleChanged() {
        // The guide box is preferred. If it is missing or not a guide type, free V4 guides fall
        // back to the selected box; otherwise a non-guide box found first is still shown.
        BoundingBox bounds = BoundingBox.findGuideBox(getDatabase());
        if ((bounds == null) || !bounds.guideType) {
            if (AppSettings.isFreeGuideV4(getActivity().getApplicationContext())) {
                bounds = BoundingBox.findSelectedBox(getDatabase());
            }
        }
        if (bounds != null) {
            showRoute(bounds, true);
        }
    }

    public void showRoute(BoundingBox bounds, boolean isOnGuideSwitch) {
        // The map moves only on a guide switch, and only once a controller exists.
        if (isOnGuideSwitch && (mapPresenter != null)) {
            mapPresenter.showMapDef(bounds, true, true);
        }
    }

    public void onCursorLoaded(Cursor cursor) {
    }

    public abstract void updateLocationDisplay(Location location, String placeName, int zoom, int color, String context, boolean isSelected, int cursor, boolean shouldPlay);

    public void onRoutingResult() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with code 645 or 923 open a routed map, and a missing coordinate
        // arrives as invalidCoordinate.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if ((requestCode == 645) || (requestCode == 923)) {
            final double lat = data.getDoubleExtra("start_lat", invalidCoordinate);
            final double lng = data.getDoubleExtra("start_lon", invalidCoordinate);
            org.mapsforge.a.a.a_2 startPoint = new org.mapsforge.a.a.a_2(lat, lng);
            // The start point comes from the result and the end POI id from settings; both go to
            // openMapWithPoi in ROUTAGE mode.
            final int databaseKey = AppSettings.getEndPoiId(getActivity().getApplicationContext());
            AppNavigator.openMapWithPoi(databaseKey, startPoint, NavigationMode.ROUTAGE, getActivity());
        }
    }

    public void onSearchResultSelected(SKSearchResult sKSearchResult) {
    }

    public Class getMapClass() {
        // Defaults to the runtime class, so each map type gets its own saved position and keys.
        return getClass();
    }

    public void setAutoCenter(boolean isAutoCenter) {
    }

    public void onCenterChanged(org.mapsforge.a.a.a_2 centerPoint) {
    }

    public final void centerOnLocation(Location location) {
        // There is no controller check here, unlike moveTo, so callers need a loaded map.
        centerOnLocationZoom(location, mapPresenter.getZoomLevel());
    }

    public final void centerOnLocationZoom(Location location, byte zoomLevel) {
        mapPresenter.centerOnLocation(location, zoomLevel);
    }

    protected final boolean hasSavedLocation() {
        final Context applicationContext = getActivity().getApplicationContext();
        AppSession.getInstance(applicationContext);
        final String appName = AppSession.getAppName();
        // All three keys must exist. For example, a stored latitude and longitude with no zoom
        // level counts as no saved location.
        return appSettings.hasKey(latitudeKey(appName)) && appSettings.hasKey(longitudeKey(appName)) && appSettings.hasKey(zoomLevelKey(appName));
    }

    protected final String latitudeKey(String logo) {
        // Example key: latitude_<map class name>_<app name>, so each map class and app keeps its
        // own value.
        return "latitude_" + getMapClass().getName() + "_" + logo;
    }

    protected final String longitudeKey(String logo) {
        return "longitude_" + getMapClass().getName() + "_" + logo;
    }

    protected final String zoomLevelKey(String logo) {
        return "zoomLevel_" + getMapClass().getName() + "_" + logo;
    }

    public boolean isWithinBounds(int serviceType) {
        // By default no service type counts as inside the map, so the screens show the
        // outside-bounds toast.
        return false;
    }
}
