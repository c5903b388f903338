/*
 * Shows a Google map centred on a latitude and longitude taken from the fragment arguments under
 * "center_latitude_key" and "center_longitude_key". prepareMap moves the camera there at zoom 17,
 * and onModeChanged moves it back to the same point at zoom 14. No load task is created, loadData
 * returns an empty array and showMarkers draws nothing, so the map has no markers of its own. The
 * other hooks are empty or return constants.
 */
package com.velbevik.view.fragment.map.google;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * Fragment that centers a Google map on the coordinates passed in its arguments
 */
public final class GoogleLocateFragment extends BaseGoogleMapFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    protected MapViewFragment.MapLoadTask createLoadTask(final BoundingBox tileDef, final boolean firstLoad) {
        // Returning null means this screen supplies no tile or data load task of its own.
        return null;
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    @Override
    protected void finishMapSetup() {
    }

    @Override
    protected void onMapCreated() {
        super.onMapCreated();
    }

    @Override
    protected void onBeforeLoad() {

    }

    @Override
    protected void bindMapViews(View rootView) {
    }

    @Override
    protected void prepareMap() {
        final Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // -500 lies outside both the latitude range (-90 to 90) and the longitude range (-180 to
        // 180), so it can only mean the key is absent.
        final double lat = args.getDouble("center_latitude_key", -500);
        final double lon = args.getDouble("center_longitude_key", -500);
        // Both values must be present; if either is missing, the camera keeps its current
        // position.
        if (lat != -500 && lon != -500) {
            ((GoogleMtripMap) mapPresenter).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17));
        }
    }

    @Override
    public void onOrientationChanged(float orientationDegree) {

    }

    @Override
    protected String getScreenName() {
        return "Map-G-Locate-Position";
    }

    @Override
    protected boolean isReadyToLoad() {
        return true;
    }

    @Override
    public void onModeChanged(int modeId) {
        final Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Uses the same lookup as prepareMap but zoom 14 instead of 17, so a mode change shows a
        // wider area around the same point.
        final double lat = args.getDouble("center_latitude_key", -500);
        final double lon = args.getDouble("center_longitude_key", -500);
        if (lat != -500 && lon != -500) {
            ((GoogleMtripMap) mapPresenter).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));
        }
    }

    @Override
    public void updateLocationDisplay(final Location loc, final String title, final int type, final int max, final String source, final boolean outside,
                                      final int searchRadius, final boolean adjustRadius) {

    }

    @Override
    protected boolean shouldShowInfoWindow() {
        return false;
    }

    @Override
    public void setRotation(final float rotationDegrees) {

    }

    @Override
    protected Object[] loadData() {
        // The empty array gives showMarkers nothing to place.
        return new Object[0];
    }

    @Override
    protected void showMarkers(Object[] result) {
    }
}
