/*
 * Hosts a Google map in a child fragment and connects it to the shared map screen. onCreateView
 * loads settings and finds the map fragment. onViewCreated waits for the map, then on a background
 * thread runs the subclass's readiness hooks and reads the route bounding box. Back on the UI
 * thread, setup runs in a fixed order: onMapCreated installs listeners, showMapDef shows the
 * default area, prepareMap places the camera and startLoadTask starts the marker load. Subclasses
 * supply markers through onBeforeLoad, loadData and showMarkers, which DataLoadTask calls in that
 * order. Marker snippets are comma-separated, with an integer code first.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lybianspider.guide.libya.R;
import com.velbevik.map.MapController;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.model.MarkerAnnotation;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.map.BaseTripMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.map.SKAnnotation;

public abstract class BaseGoogleMapFragment extends MapViewFragment implements GoogleMap.OnMarkerClickListener {

    /**
     * Route bounding box read lazily by getCachedRoute and dropped in onDestroy, so a recreated
     * view reads it again.
     */
    protected BoundingBox routeCache;
    protected abstract Object[] loadData();
    protected abstract void onBeforeLoad();

    protected abstract void showMarkers(Object[] markers);


    /**
     * Returns the same child map fragment that onCreateView stores in mapPresenter, so both paths
     * hand out one presenter.
     */
    @Override
    public final MapController createMapPresenter(View mapViewBase) {
        return getMapFragment();
    }

    /**
     * Converts drawable in a bitmap.
     * @param drawable drawable to convert.
     * @return bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable already holds a bitmap, so that bitmap is returned instead of drawing a
        // new one, and the caller shares it with the drawable.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        // Other drawables are drawn onto a new ARGB bitmap of their intrinsic size; a drawable
        // with no intrinsic size reports -1 there, which makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);

        // Settings must be loaded here, before any later hook reads the settings field.
        resetLocationState();
        bindMapViews(root);

        // Found in the child fragment manager under mapViewId; a null result later sends setup to
        // onMapLoadFailed.
        mapPresenter = getMapFragment();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((GoogleMtripMap) mapPresenter).loadMapAsync(new OnMapReadyCallback() {
            @Override public final void onMapReady(GoogleMap googleMap) {
                // Database reads run off the UI thread; every map call waits for onPostExecute on
                // the UI thread.
                new AsyncTask() {
                    @Override
                    protected final void onPreExecute(){}

                    @Override
                    protected final Object doInBackground(Object[] params) {
                        return loadBoundingBox();
                    }

                    private BoundingBox loadBoundingBox() {
                        try {
                            // isReadyToLoad and onMapPrepared run here, off the UI thread, so a
                            // subclass can read its settings before any marker load starts.
                            isReadyToLoad();
                            onMapPrepared();
                            // Any exception is logged and yields a null box, which showMapDef
                            // still receives.
                            return BoundingBox.current(getDatabase());
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }
                        return null;
                    }

                    @Override
                    protected final void onPostExecute(Object boundingBoxObj) {
                        BoundingBox defaultBoundingBox = (BoundingBox) boundingBoxObj;
                        // The activity may have gone while the background work ran; then nothing
                        // is set up.
                        if (isActivityUnavailable()) {
                            return;
                        }
                        if (mapPresenter != null) {
                            // The order matters: padding and listeners come first, then the
                            // default area, then prepareMap moves the camera, and only then do
                            // markers load. This way state set in a subclass's prepareMap, such as
                            // a selected POI, exists before loadData runs.
                            onMapCreated();
                            ((GoogleMtripMap) mapPresenter).showMapDef(defaultBoundingBox, false, false);
                            prepareMap();
                            startLoadTask();
                            ((GoogleMtripMap) mapPresenter).setEnableMyLocation(true);
                            ((GoogleMtripMap) mapPresenter).resume();
                        } else if (mapPresenter == null) {
                            // Reached when mapPresenter is null, for instance when no map fragment
                            // was found under mapViewId.
                            onMapLoadFailed();
                        }
                    }
                }.execute();

            }
        });
    }

    @Override
    protected final void resetLocationState() {
        // Fills the settings field that prepareMap and the subclasses read.
        settings = AppSettings.getInstance(getActivity().getApplicationContext());
    }

    @Override
    protected final boolean isFollowingUser() {
        // The camera never follows the user here; position is shown by the my-location layer
        // enabled after setup.
        return false;
    }

    private GoogleMtripMap getMapFragment() {
        return (GoogleMtripMap) getChildFragmentManager().findFragmentById(R.id.mapViewId);
    }

    /**
     * Empty because markers load through startLoadTask and DataLoadTask instead.
     */
    @Override
    protected final void loadMapData() {
    }

    @Override
    protected void onMapCreated() {
        // The presenter or its GoogleMap can still be missing; then no padding or listeners are
        // set.
        if (mapPresenter == null) {
            return;
        }
        GoogleMap googleMap = ((GoogleMtripMap) mapPresenter).getGoogleMap();
        if (googleMap == null) {
            return;
        }

        if (getActivity() instanceof BaseTripMapActivity) {
            // Bottom padding equal to the gallery height keeps the map controls and the camera
            // centre above the gallery overlay.
            googleMap.setPadding(0, 0, 0, ((BaseTripMapActivity) getActivity()).getGalleryHeight());
        }
        // Marker taps come to this fragment and are forwarded in onMarkerClick.
        googleMap.setOnMarkerClickListener(this);
        if (((BaseMtripActivity) getActivity()).requestLocationPermission(false, 51) == 1147) {
            googleMap.setMyLocationEnabled(true);
        }

        // Subclasses return false from shouldShowInfoWindow to keep the default info windows and
        // tap handling.
        if (shouldShowInfoWindow()) {
            googleMap.setInfoWindowAdapter(new InfoWindowAdapter(this));
            googleMap.setOnInfoWindowClickListener(new InfoWindowClickListener(this));
        }

    }

    protected boolean shouldShowInfoWindow() {
        return true;
    }


    @Override
    protected final void onMapLoadFailed() {
        super.onMapLoadFailed();
        // Only unavailable Google Play services lead to the toast and leaving the screen; any
        // other failure stays on the screen after the base handling.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext()) != ConnectionResult.SUCCESS) {
            GuideUtils.showShortToastById((BaseMtripActivity) BaseGoogleMapFragment.this.getActivity(), R.string.can_t_find_google_api);
            ((BaseMtripActivity)getActivity()).onBackPressed();
        }
    }

    protected void prepareMap() {
        if (mapPresenter == null) {
            return;
        }
        if (isActivityUnavailable()) {
            return;
        }
        Context applicationContext = getActivity().getApplicationContext();
        AppSession.getInstance(applicationContext);
        // Either stored flag requests a reset to the route area; otherwise the last saved camera
        // is restored.
        boolean resetGoogleMap = settings.getSecureBoolean(AppSession.getInstallKey()) || AppSettings.isResetGmap(applicationContext);
        if (!resetGoogleMap) {
            if (hasSavedLocation()) {
                AppSession.getInstance(getActivity().getApplicationContext());
                String appName = AppSession.getAppName();
                org.mapsforge.a.a.b mapPos = ((GoogleMtripMap) mapPresenter).getMapPosition();
                if (mapPos != null) {
                    // Saved values are keyed by app name, and the current map position supplies
                    // the second argument of each read.
                    float latitude = settings.getFloat(latitudeKey(appName), (float) mapPos.a.getLatitude());
                    float longitude = settings.getFloat(longitudeKey(appName), (float) mapPos.a.getLongitude());
                    int zoomLevel = settings.getInt(zoomLevelKey(appName), mapPos.b);
                    ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
                }
            }
            // Without a saved location, the camera stays where showMapDef put it.
            return;
        }
        BoundingBox routeBoundingBox = BoundingBox.current(getDatabase());
        if (routeBoundingBox != null) {
            org.mapsforge.a.a.a_2 geoPoint = routeBoundingBox.getCenter();
            if (geoPoint != null) {
                // For example, a route box whose minZoom is 12 opens centred on the box at zoom
                // 12.
                int zoom = routeBoundingBox.minZoom;
                ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint.h(), zoom));
                // Both flags are cleared only after the camera has moved, so a box without a
                // centre leaves the reset pending for the next call.
                resetGoogleMap = false;
                AppSession.getInstance(applicationContext);
                settings.setSecureBoolean(AppSession.getInstallKey(), resetGoogleMap);
                settings.setResetGmap(applicationContext, resetGoogleMap);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any marker load still in flight and drops the references to the map and the route
        // box.
        AppUtils.cancelTask(markerLoadTask);
        markerLoadTask = null;
        mapPresenter = null;
        routeCache = null;
    }

    @Override
    public final Class getMapClass() {
        return MapViewActivity.class;
    }

    @Override
    public final org.mapsforge.a.a.a_2 getCenterPoint() {
        return new org.mapsforge.a.a.a_2(((GoogleMtripMap) mapPresenter).getGoogleMap().getCameraPosition().target);
    }

    @Override
    public final int getZoomLevel2() {
        // The camera zoom is a float and the cast truncates it, so 15.7 becomes 15.
        return (int) ((GoogleMtripMap) mapPresenter).getGoogleMap().getCameraPosition().zoom;
    }

    protected final BoundingBox getCachedRoute() {
        // A null result is not cached, so each call queries again until a box exists.
        if (routeCache == null) {
            routeCache = BoundingBox.current(getDatabase());
        }
        return routeCache;
    }

    @Override
    public boolean onMarkerClick(final Marker m) {
        String snippet = m.getSnippet();
        // Only the first snippet token, the integer code, is used here.
        String[] tokens = snippet.split(",");
        int code = Integer.valueOf(tokens[0]);
        SKAnnotation annot = new MarkerAnnotation(m, code);
        // The activity is asked first, and the parent fragment only when the activity is not a
        // listener. A false result lets the map apply its default tap behaviour of centring and
        // opening the info window.
        if (getActivity() instanceof MapViewFragment.MapListener) {
            return ((MapViewFragment.MapListener) getActivity()).onMapEvent(annot.getUniqueID());
        }
        if (getParentFragment() instanceof MapViewFragment.MapListener) {
            return ((MapViewFragment.MapListener) getParentFragment()).onMapEvent(annot.getUniqueID());
        }
        return false;
    }

    /**
     * Runs one marker load: onPreExecute calls onBeforeLoad on the UI thread, doInBackground calls
     * loadData off it, and onPostExecute passes a non-null result to showMarkers.
     */
    public final class DataLoadTask extends AsyncTask<Integer, Integer, Object[]> {

        @Override
        public final Object[] doInBackground(Integer... params) {
            return fetchData();
        }

        @Override
        public final void onPostExecute(Object[] data) {
            // A null result means the activity is unavailable or the load failed; the map then
            // stays as onBeforeLoad left it.
            if (isActivityUnavailable() || data == null) {
                return;
            }
            showMarkers(data);
            super.onPostExecute(data);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            onBeforeLoad();
        }


        private Object[] fetchData() {
            if (isActivityUnavailable()) {
                return null;
            }
            try {
                // Exceptions from loadData are logged and become null, so the task itself never
                // fails.
                return loadData();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            return null;
        }

    }

    /**
     * The latest marker load, kept so that the next load and onDestroy can cancel it.
     */
    DataLoadTask markerLoadTask;

    /** Loads the markers of the visible area; a screen without markers loads nothing. */
    protected void startLoadTask() {
    }
}
