/*
 * Wraps a Google Maps fragment behind the MapController interface so the rest of the app can move
 * the camera, read the position and add markers. The GoogleMap instance is captured only when the
 * callback passed through loadMapAsync fires, and releaseResources drops it again. Most camera,
 * marker and settings methods dereference that instance without a null check, so callers must wait
 * for the ready callback before using them. getMapPosition and getCenterPoint are the exceptions:
 * they turn a missing map or any failure into null.
 */
package com.velbevik.map.google;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.MapController;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;

import org.mapsforge.a.a.a_2;
import org.mapsforge.a.a.b;

public class GoogleMtripMap extends SupportMapFragment implements MapController {
    /**
     * Null until the loadMapAsync callback runs and again after releaseResources.
     */
    GoogleMap map;
    private BoundingBox boundingBox;

    @Override
    public final void pause() {
        this.onPause();
    }

    @Override
    public b getMapPosition() {
        try {
            if (map == null) {
                return null;
            } else {
                CameraPosition cameraPosition = map.getCameraPosition();
                // The camera zoom is a float and the cast truncates it, so a zoom of 14.7 is
                // reported as 14.
                return new b(new a_2(cameraPosition.target.latitude, cameraPosition.target.longitude), (byte) cameraPosition.zoom);
            }
        } catch (Exception e) {
            // Any failure while reading the camera is reported the same way as a missing map, as
            // null.
            return null;
        }
    }

    @Override
    public final void centerOnLocation(Location location, byte zoomLevel) {
        // Moves the camera without animation, and the byte zoom level is widened to the float the
        // camera factory takes.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel));
    }

    @Override
    public final void updateLocation(Location location, boolean animated) {
    }

    @Override
    public final void followLocation(Location location, byte zoomLevel) {
        // Behaves exactly like centerOnLocation: the camera jumps, with no animation and no
        // tracking state kept.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel));

    }

    @Override
    public final void showMapDef(BoundingBox boundingBoxArg, boolean animated, boolean doZoomIn) {
        // Stored even when null, so getBoundingBox returns whatever was passed last; the animated
        // and doZoomIn flags are not used.
        this.boundingBox = boundingBoxArg;
        // The bounds run from the min latitude/longitude corner to the max corner, with zero
        // pixels of padding around them.
        if (boundingBoxArg != null)
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(boundingBoxArg.minLatitude, boundingBoxArg.minLongitude),
                            new LatLng(boundingBoxArg.maxLatitude, boundingBoxArg.maxLongitude)),
                    0));
    }

    @Override
    public final void releaseResources() {
        boundingBox = null;
        map = null;
    }


    @Override
    @SuppressLint("MissingPermission")
    public void setEnableMyLocation(boolean enableMyLocation) {
        // Without location permission, the my-location layer is left as it was, but the UI
        // settings below are still applied.
        if (AppUtils.hasLocationPermission(getContext()))
            map.setMyLocationEnabled(enableMyLocation);

        final UiSettings uiSettings = map.getUiSettings();
        // The built-in my-location button and compass are switched off on every call, whatever the
        // argument.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
    }

    @Override
    public byte getZoomLevel() {
        return (byte) map.getCameraPosition().zoom;
    }

    @Override
    public a_2 getCenterPoint() {
        try {
            // When getMapPosition returns null, reading its field throws, and that exception is
            // caught here and turned into null.
            return getMapPosition().a;
        } catch (Exception e) {
            return null;
        }
    }

    public final GoogleMap getGoogleMap() {
        return map;
    }

    public final void loadMapAsync(final OnMapReadyCallback onMapReadyCallback) {
        // Wraps the caller's callback so the map field is already assigned before caller code runs
        // and uses this fragment's other methods.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // keep the map before forwarding to the caller's callback
                map = googleMap;
                if (onMapReadyCallback != null) {
                    onMapReadyCallback.onMapReady(googleMap);
                }
            }
        });
    }

	public final BoundingBox getBoundingBox() {
		return boundingBox;
	}

    public final void moveCamera(CameraUpdate cameraUpdate) {
        map.moveCamera(cameraUpdate);
    }

    public final void animateCamera(CameraUpdate cameraUpdate) {
        map.animateCamera(cameraUpdate);
    }

    public final void addMarker(MarkerOptions markerArgs) {
        map.addMarker(markerArgs);
    }

    public final void clearMap() {
        map.clear();
    }

    @Override
    public final void resume() {
    }
}
