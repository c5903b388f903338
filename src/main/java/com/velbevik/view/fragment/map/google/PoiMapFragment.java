/*
 * Shows a marker for each activity flagged for the map, plus picture markers when the user setting
 * allows them, and places the camera on a POI passed in the intent, a saved position or the route
 * area. prepareMap sets selectedPoi before startLoadTask queues the marker load, and isReadyToLoad
 * sets showYourPicture in the background before that; loadData then reads both. Marker icons are
 * cached per activity id for the life of the fragment.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MapPoiDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.map.MapViewFragment;

import java.util.ArrayList;

public final class PoiMapFragment extends BaseGoogleMapFragment {

    /**
     * Read from the SHOW_YOUR_PICTURE setting in isReadyToLoad, defaulting to true.
     */
    protected boolean showYourPicture;
    /**
     * Set by prepareMap from the intent's ID_POI_KEY; loadData passes its id on to mark its
     * marker, and showMarkers moves the camera to it.
     */
    private Poi selectedPoi;
    /**
     * Holds one icon per activity id, so repeated loads build each marker bitmap only once;
     * cleared and nulled in onDestroy.
     */
    private SparseArray<BitmapDescriptor> bitmapCache = new SparseArray<>();
    /**
     * Passed as the key to the saved latitude, longitude and zoom reads in showMarkers.
     */
    private int markerColorKey = 947381;

    @Override
    protected final Object[] loadData() {
        if (isActivityUnavailable()) {
            return null;
        }
        try {
            ArrayList<MarkerOptions> overlays = new ArrayList<>();
            MtripDao db = getDatabase();
            MarkerOptions selected = null;
            Cursor c = null;
            try {
                c = CityAreaModel.queryActivities(db);
                // Only rows whose ZSHOW_ON_MAP is 1 produce markers.
                while (c != null && c.moveToNext()) {
                    int zid = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                    int showOnMapId = c.getInt(c.getColumnIndex("ZSHOW_ON_MAP"));
                    if (showOnMapId == 1) {
                        BitmapDescriptor bitmap;
                        // An icon is built once per ZIDMTRIP from the row's main colour and
                        // symbol, then reused on later loads.
                        if (bitmapCache.indexOfKey(zid) < 0) {
                            int bgColor = AppUtils.parseColor(c.getString(c.getColumnIndex("ZA_MAINCOLOR")));
                            String rank = c.getString(c.getColumnIndex("ZSYMBOL"));
                            Bitmap drawableToBitmap = drawableToBitmap(MarkerViewFactory.createMarkerDrawable(bgColor, rank, getActivity().getApplicationContext(), null));
                            bitmap = BitmapDescriptorFactory.fromBitmap(drawableToBitmap);
                            bitmapCache.put(zid, bitmap);
                        } else {
                            bitmap = bitmapCache.get(zid);
                        }
                        // findMarkerOptions receives the overlays list and the selected POI id, or
                        // -1 when there is none; the first non-null result it returns is kept as
                        // selected.
                        MarkerOptions sel = MapPoiDao.findMarkerOptions(Integer.valueOf(zid), overlays, settings.getBoolean("SHOW_FAVORITE", false), bitmap, selectedPoi != null ? selectedPoi.poiId : -1, db);
                        if (selected == null && sel != null) {
                            selected = sel;
                        }
                    }
                }
            } catch (Exception e) {
                // A failing row ends the query loop but keeps the markers gathered so far, and the
                // cursor is closed either way; the picture markers below are still added.
                AppUtils.logException(e, false);
            } finally {
                AppUtils.closeCursor(c);
            }
            if (showYourPicture) {
                BitmapDescriptor bitmap;
                // 900002 serves both as the activity id to look up and as its cache key, so the
                // picture icon shares the cache with the activity icons.
                if (bitmapCache.indexOfKey(900002) < 0) {
                    SubjectInfo act = CityAreaModel.findActivity(db, 900002);
                    Bitmap drawableToBitmap = drawableToBitmap(MarkerViewFactory.createMarkerDrawable(act.rank, act.note, getActivity().getApplicationContext(), null));
                    bitmap = BitmapDescriptorFactory.fromBitmap(drawableToBitmap);
                    bitmapCache.put(900002, bitmap);
                } else {
                    bitmap = bitmapCache.get(900002);
                }
                MapPoiDao.addPictureMarkers(overlays, bitmap, db);
            }
            // Element 0 is the list of marker options and element 1 the selected POI's marker or
            // null; the outer catch turns any failure into null, so no markers are shown.
            return new Object[]{overlays, selected};
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }

    }

    @Override
    protected final void showMarkers(Object[] result) {
        if (isActivityUnavailable() || result == null) {
            return;
        }
        ArrayList<MarkerOptions> o = (ArrayList<MarkerOptions>) result[0];
        for (MarkerOptions markerOptions : o) {
            // Anchors the info window at the bottom centre of the marker image instead of the
            // default top centre.
            markerOptions.infoWindowAnchor(0.5f, 1);
            ((GoogleMtripMap) mapPresenter).addMarker(markerOptions);
        }
        Context appCtx = getActivity().getApplicationContext();
        // A selected POI that passes selectedPoi.i() takes precedence over any saved camera: the
        // camera zooms to 17 on it and the balloon flag is set.
        if (selectedPoi != null && selectedPoi.i()) {
            settings.setBoolean("IS_OPEN_BALOON", true);
            ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.getLatitude(), selectedPoi.getLongitude()), 17.0f));
            return;
        }
        AppSession.getInstance(appCtx);
        boolean resetGoogleMap = settings.getSecureBoolean(AppSession.getInstallKey()) || AppSettings.isResetGmap(appCtx);
        if (!resetGoogleMap) {
            float lat = AppSettings.getLatitude(this.markerColorKey, appCtx);
            float lng = AppSettings.getLongitude(this.markerColorKey, appCtx);
            int zoom = AppSettings.getZoom2(this.markerColorKey, appCtx);
            // The pair -1, -1 or a zoom of -1 counts as nothing saved. For example, lat = lng = -1
            // with zoom 12 fails the test, while lat = -1, lng = 5, zoom 12 passes.
            if ((lng != lat || lat != -1.0f) && zoom != -1) {
                BoundingBox boundingBox = getCachedRoute();
                // A saved position outside the route box is ignored. If no route box is stored,
                // getCachedRoute returns null and the saved position is ignored too.
                if (boundingBox != null && boundingBox.containsPoint(lat, lng)) {
                    ((GoogleMtripMap) mapPresenter).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
                    return;
                }
            }
            // With no saved location, the route box centre at its minZoom is used; with one, the
            // camera stays where prepareMap placed it.
            if (!hasSavedLocation()) {
                BoundingBox routeBoundingBox = BoundingBox.current(getDatabase());
                if (routeBoundingBox != null) {
                    org.mapsforge.a.a.a_2 geoPoint = routeBoundingBox.getCenter();
                    if (geoPoint != null) {
                        int zoomLevel = routeBoundingBox.minZoom;
                        ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint.h(), zoomLevel));
                    }
                }
                return;
            }
            return;
        }
        BoundingBox routeBoundingBox = BoundingBox.current(getDatabase());
        if (routeBoundingBox != null) {
            org.mapsforge.a.a.a_2 geoPoint = routeBoundingBox.getCenter();
            if (geoPoint != null) {
                int zoomLevel = routeBoundingBox.minZoom;
                ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint.h(), zoomLevel));
                // As in the base class, both reset flags are cleared only once the camera has
                // moved.
                resetGoogleMap = false;
                AppSession.getInstance(appCtx);
                settings.setSecureBoolean(AppSession.getInstallKey(), resetGoogleMap);
                settings.setResetGmap(appCtx, resetGoogleMap);
            }
        }
    }

    @Override
    protected final void onBeforeLoad() {
        // Removing the old markers before each load keeps repeated loads from stacking duplicates;
        // this runs on the UI thread from onPreExecute.
        if (mapPresenter != null) {
            ((GoogleMtripMap) mapPresenter).clearMap();
        }
    }

    @Override
    public final boolean isSuspended() {
        return false;
    }

    /**
     * The rotation, orientation and location-display callbacks do nothing here; position is shown
     * by the map's my-location layer, which the base class enables.
     */
    @Override
    public final void setRotation(float rotation) {

    }

    @Override
    public final void onOrientationChanged(float orientation) {
    }

    @Override
    public final void updateLocationDisplay(Location location, String provider , int ev, int i , String gpsStatus, boolean hasAccuracy, int inViewCount, boolean zoomIn) {

    }

    /**
     * No views to bind: the map is the child fragment that the base class looks up.
     */
    @Override
    protected final void bindMapViews(View root) {
    }

    @Override
    protected final boolean isReadyToLoad() {
        // Runs on the background thread before any marker load is queued, so loadData sees this
        // value.
        showYourPicture = settings.getBoolean("SHOW_YOUR_PICTURE", true);
        return true;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The icons go with the fragment; the base onDestroy has already cancelled any marker
        // load.
        if (bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    @Override
    protected final void onMapCreated() {
        super.onMapCreated();
    }


    @Override
    protected final void prepareMap() {

        // Replaces the base prepareMap: a POI given in the intent is shown first, and only without
        // one does the base camera logic follow.
        if (mapPresenter == null) {
            return;
        }
        GoogleMap googleMap = ((GoogleMtripMap) mapPresenter).getGoogleMap();
        if (googleMap == null) {
            return;
        }
        Context applicationContext = getActivity().getApplicationContext();

        NavigationMode mode = NavigationMode.fromCode(AppSettings.getMapMode2(applicationContext, NavigationMode.EXPLORATION.code));
        // -10 is the id used when the intent carries no POI.
        int poiId = getActivity().getIntent().getIntExtra("ID_POI_KEY", -10);
        // In picture exploration mode the id names a picture, which is wrapped as a Poi; in every
        // other mode it is a POI id.
        if (mode == NavigationMode.LOCATE_POI_PICTURE_EXPLORATION) {
            selectedPoi = new Poi(Picture.findById(getDatabase(), poiId), getDatabase());
        } else {
            selectedPoi = Poi.loadPoi(poiId, getDatabase());
        }
        if (selectedPoi != null) {
            // showMarkers repeats this zoom once the markers are drawn, if selectedPoi.i() holds.
            settings.setBoolean("IS_OPEN_BALOON", true);
            ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.getLatitude(), selectedPoi.getLongitude()), 17.0f));
            return;
        }
        AppSession.getInstance(applicationContext);
        boolean resetGoogleMap = settings.getSecureBoolean(AppSession.getInstallKey()) || AppSettings.isResetGmap(applicationContext);
        // The same restore-or-reset logic as the base prepareMap.
        if (!resetGoogleMap) {
            if (hasSavedLocation()) {
                AppSession.getInstance(getActivity().getApplicationContext());
                String appName = AppSession.getAppName();
                org.mapsforge.a.a.b mapPos = ((GoogleMtripMap) mapPresenter).getMapPosition();
                if (mapPos != null) {
                    float latitude = settings.getFloat(latitudeKey(appName), (float) mapPos.a.getLatitude());
                    float longitude = settings.getFloat(longitudeKey(appName), (float) mapPos.a.getLongitude());
                    int zoomLevel = settings.getInt(zoomLevelKey(appName), mapPos.b);
                    ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
                }

            }
            return;
        }
        BoundingBox routeBoundingBox = BoundingBox.current(getDatabase());
        if (routeBoundingBox != null) {
            org.mapsforge.a.a.a_2 geoPoint = routeBoundingBox.getCenter();
            if (geoPoint != null) {
                int zoom = routeBoundingBox.minZoom;
                ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint.h(), zoom));
                resetGoogleMap = false;
                AppSession.getInstance(applicationContext);
                settings.setSecureBoolean(AppSession.getInstallKey(), resetGoogleMap);
                settings.setResetGmap(applicationContext, resetGoogleMap);
            }
        }
    }

    @Override
    protected void finishMapSetup() {
        // Nothing more: prepareMap has placed the camera.
    }

    @Override
    protected final String getScreenName() {
        return "Map-G-Map";
    }

    @Override
    protected final void startLoadTask() {
        // The Handler binds to the calling thread's looper, here the UI thread from onPostExecute,
        // so the load starts on that thread one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous task leaves only the latest load to draw markers.
                if (markerLoadTask != null) {
                    AppUtils.cancelTask(markerLoadTask);
                }
                markerLoadTask = new DataLoadTask();
                markerLoadTask.execute();
            }
        }, 1000);
    }

    /**
     * Always animates to the POI at zoom 17 and reports true, whatever the current view shows.
     */
    @Override
    public final boolean isWithinBounds(int poiId) {
        ((GoogleMtripMap) mapPresenter).animateCamera(CameraUpdateFactory.newLatLngZoom(Poi.findPoi(poiId, getDatabase()).h(), 17));
        return true;
    }

    @Override
    protected final MapViewFragment.MapLoadTask createLoadTask(BoundingBox boundingBox, boolean b) {
        // Returns null because markers load through DataLoadTask instead.
        return null;
    }


    @Override
    public final void onModeChanged(int newMode) {
        super.onModeChanged(newMode);
        // After the base handling, the camera fits the presenter's bounding box with no padding;
        // without a box, nothing moves.
        BoundingBox boundingBox = ((GoogleMtripMap) mapPresenter).getBoundingBox();
        if (boundingBox == null) {
            return;
        }

        // The south-west corner comes from the minimum values and the north-east from the maximum;
        // LatLngBounds throws if the minimum latitude exceeds the maximum.
        LatLngBounds bound = new LatLngBounds(new LatLng(boundingBox.minLatitude, boundingBox.minLongitude), new LatLng(boundingBox.maxLatitude, boundingBox.maxLongitude));
        ((GoogleMtripMap) mapPresenter).moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 0));
    }
}
