/*
 * Stand-in for Google Maps' GoogleMap (no map engine is served for this build). It renders
 * nothing; it keeps the state the project works with: the camera (moved at once, also by
 * animateCamera, a box fitted with Web-Mercator arithmetic to the map view's size), the markers
 * added, padding, the my-location flag, UI settings and the listeners the project registers.
 * Written from the project's callers.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    /** Side of one world tile at zoom 0, in density-independent pixels. */
    private static final double TILE_DP = 256.0d;

    private final View mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    /** Made by SupportMapFragment for its view. */
    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("null camera update");
        }
        if (update.bounds != null) {
            cameraPosition = fit(update.bounds, update.padding);
        } else {
            cameraPosition = new CameraPosition(update.target, clampZoom(update.zoom), 0, 0);
        }
    }

    /** The stand-in does not animate: the camera ends where the update puts it. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        if (options == null || options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        final Marker[] holder = new Marker[1];
        holder[0] = new Marker("m" + (nextMarkerId++), options, new Runnable() {
            @Override
            public void run() {
                markers.remove(holder[0]);
            }
        });
        markers.add(holder[0]);
        return holder[0];
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Only a flag here: no location layer is drawn and no permission is checked, while the real
     * map throws SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    /**
     * These listeners and the adapter are only stored; nothing here ever invokes them, as no
     * marker can be tapped or show an info window.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878d, Math.min(85.05112878d, latitude));
        double rad = Math.toRadians(lat);
        return Math.log(Math.tan(Math.PI / 4.0d + rad / 2.0d));
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2.0d * Math.atan(Math.exp(mercatorY)) - Math.PI / 2.0d);
    }

    /** Centre and largest zoom at which the box fits the view (a 256 dp square before layout). */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        float density = mapView != null ? mapView.getResources().getDisplayMetrics().density : 1.0f;
        if (density <= 0) {
            density = 1.0f;
        }
        // Before layout this falls back to a square one world tile wide, where the real map throws
        // IllegalStateException for a bounds update on a map of size zero.
        double width = mapView != null && mapView.getWidth() > 0 ? mapView.getWidth() : TILE_DP * density;
        double height = mapView != null && mapView.getHeight() > 0 ? mapView.getHeight() : TILE_DP * density;
        width = Math.max(1.0d, width - paddingLeft - paddingRight - 2.0d * padding);
        height = Math.max(1.0d, height - paddingTop - paddingBottom - 2.0d * padding);

        double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lonSpan < 0) {
            lonSpan += 360.0d;
        }
        double northY = mercatorY(bounds.northeast.latitude);
        double southY = mercatorY(bounds.southwest.latitude);
        double worldDp = TILE_DP * density;
        double lonFraction = lonSpan / 360.0d;
        double latFraction = (northY - southY) / (2.0d * Math.PI);
        double zoomX = lonFraction > 0 ? Math.log(width / worldDp / lonFraction) / Math.log(2) : MAX_ZOOM;
        double zoomY = latFraction > 0 ? Math.log(height / worldDp / latFraction) / Math.log(2) : MAX_ZOOM;
        float zoom = clampZoom((float) Math.min(zoomX, zoomY));

        LatLng centre = new LatLng(latitudeOf((northY + southY) / 2.0d),
                bounds.southwest.longitude + lonSpan / 2.0d);
        return new CameraPosition(centre, zoom, 0, 0);
    }
}
