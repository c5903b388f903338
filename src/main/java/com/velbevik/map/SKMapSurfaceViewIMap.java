/*
 * Adapts an SKMapViewHolder to MapController by forwarding map operations to the surface view from
 * getMapSurfaceView(), and many of them return early or null when that view is absent. Marker, POI
 * and big-marker views are built through MarkerViewFactory and kept in per-instance caches. The
 * height of the first marker or POI view built is stored in markerOffset. Location updates are
 * reported to SKPositionerManager as GPS positions before the map is moved. releaseResources
 * clears the map content and drops the marker and POI caches, after which the lookups that use
 * them return null.
 */
package com.velbevik.map;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteManager;

import java.util.HashMap;
import java.util.List;

import org.mapsforge.a.a.a_2;
import org.mapsforge.a.a.b;

public class SKMapSurfaceViewIMap extends SKMapViewHolder implements MapController {

    private BoundingBox mapDef;

    /**
     * Big-marker views keyed by POI kind and filled by getBigMarkerView; the field is final and
     * releaseResources leaves it in place.
     */
    private final HashMap<String, View> annotationViews = new HashMap<String, View>();

    /**
     * POI views keyed by POI primary key; releaseResources sets this to null, after which
     * getPoiView returns null.
     */
    private SparseArray<View> poiViews = new SparseArray<View>();

    private boolean destroyed = false;

    /**
     * Measured height of the first marker or POI view created; -1 means not measured yet, so only
     * the first creation through getMarkerView or getPoiView sets it.
     */
    private int markerOffset = -1;

    /**
     * Small marker views keyed by POI kind; releaseResources sets this to null, after which
     * getMarkerView returns null.
     */
    private HashMap<String, View> markerViews = new HashMap<String, View>();

    public SKMapSurfaceViewIMap(final Context _context) {
        super(_context);
        destroyed = false;
        setCompassShown(false);
    }

    public SKMapSurfaceViewIMap(final Context _context, final AttributeSet _attrs) {
        super(_context, _attrs);
        destroyed = false;
    }

    public final void addAnimatedAnnotation(final SKAnnotation annotation, final SKAnimationSettings animation) {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return;
        }
        map.addAnnotation(annotation, animation);
    }

    public final void addMarker(final SKAnnotation _marker) {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return;
        }
        map.addAnnotation(_marker, SKAnimationSettings.ANIMATION_NONE);
    }

    @Override
    public final void centerOnLocation(Location location, byte zoom) {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null || location == null) {
            return;
        }
        // SKCoordinate takes longitude first, then latitude; swapping the two arguments would
        // place the map elsewhere.
        final SKCoordinate coord = new SKCoordinate(location.getLongitude(), location.getLatitude());
        // The region carries the requested zoom, and the map is then centred on the same
        // coordinate.
        final SKCoordinateRegion reg = new SKCoordinateRegion(coord, zoom);
        map.changeMapVisibleRegion(reg, false);
        map.centerMapOnPosition(coord);
    }

    public final void centerOnCoordinate(final SKCoordinate coord) {
        // The zoom is getZoomLevelMin() - 1, that is 19 - 1 = 18, and the result of a_2.a(coord)
        // is passed as the Location.
        centerOnLocation(a_2.a(coord), (byte) (getZoomLevelMin() - 1));
    }

    public final void clearMapContent() {
        getClass().getName();
        new EmptyHolder();
        SKMapSurfaceView mapSurfaceView = getMapSurfaceView();
        if (mapSurfaceView != null) {
            mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
            mapSurfaceView.clearAllOverlays();
        }
        // Routes are cleared through the SKRouteManager singleton even when no surface view
        // exists.
        SKRouteManager.getInstance().clearAllRoutesFromCache();
        SKRouteManager.getInstance().clearCurrentRoute();
    }

    @Override
    public final void followLocation(Location location, byte zoom) {
        // Following here is a single centring at the given zoom; nothing keeps tracking later
        // locations.
        centerOnLocation(location, zoom);
    }

    public BoundingBox getMapDef() {
        return mapDef;
    }

    public int getMarkerOffset() {
        return markerOffset;
    }

    public SKMapSettings getMapSettings() {

        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return null;
        }
        return map.getMapSettings();
    }

    public final View getMarkerView(final int _id, final int _drawableResId, final String _poiKind) {
        if (markerViews == null) {
            return null;
        }
        View view;
        // The cache key is only the POI kind, so a later call with the same kind returns the first
        // view, even if _id or _drawableResId differ.
        view = markerViews.get(_poiKind);
        if (view == null) {
            //@formatter:off
            final Typeface font = _id == 900002 ? FontProvider.getMtripFont(getContext()) : null;
            view = MarkerViewFactory.createMarkerView(_drawableResId, _poiKind, getContext(), font, R.layout.marker_layout);
            //@formatter:on
            if (markerOffset == -1) {
                // Only the first view built while markerOffset is still -1 is measured, and
                // getPoiView shares the same offset.
                markerOffset = UiHelper.getMeasuredMarkerHeight(view);
            }
            markerViews.put(_poiKind, view);
        }
        return view;
    }

    public final View getPoiView(final int _poiPk, final String _dist) {
        if (poiViews == null) {
            return null;
        }
        // Views are looked up by _poiPk only, so a cached view keeps the distance text it was
        // created with, and a new _dist is ignored once the key exists.
        View view = poiViews.get(_poiPk);
        if (view == null) {
            //@formatter:off
            view = MarkerViewFactory.createPoiView(_dist, getContext());
            //@formatter:on
            if (markerOffset == -1) {
                markerOffset = UiHelper.getMeasuredMarkerHeight(view);
            }
            poiViews.append(_poiPk, view);
        }
        return view;
    }

    /** The label of a city or city area (its tile name) shown at the centre of its box. */
    public final View getAreaMarkerView(final int _areaId, final String _name) {
        // Unlike the other view getters, nothing is cached here, so each call builds a new view
        // and markerOffset is left unchanged.
        return MarkerViewFactory.createPoiView(_name, getContext());
    }

    public final View getBigMarkerView(final int _id, final int _drawableResId, final String _poiKind) {
        if (annotationViews == null) {
            return null;
        }
        View view;
        // Keyed by POI kind like getMarkerView but built with the big marker layout; markerOffset
        // is not updated from these views.
        view = annotationViews.get(_poiKind);
        if (view == null) {
            //@formatter:off
            final Typeface font = _id == 900002 ? FontProvider.getMtripFont(getContext()) : null;
            view = MarkerViewFactory.createMarkerView(_drawableResId, _poiKind, getContext(), font, R.layout.marker_big_layout);
            //@formatter:on

            annotationViews.put(_poiKind, view);
        }
        return view;
    }

    public List<SKAnnotation> getAllAnnotations() {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return null;
        }
        return map.getAllAnnotations();
    }

    @Override
    public a_2 getCenterPoint() {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return null;
        }
        final SKCoordinate coordinate = map.getMapCenter();
        return new a_2(coordinate);
    }

    @Override
    public b getMapPosition() {
        // getCenterPoint runs first and returns null without a surface view, so getZoomLevel,
        // which does no check of its own, is reached only when the view exists.
        final a_2 geoPoint = getCenterPoint();
        if (geoPoint == null) {
            return null;
        }
        return new b(geoPoint, getZoomLevel());
    }

    public final void recenterOnLocation(Location location, boolean centered) {
        if (centered) {
            // Keeps the current zoom; when centered is false, nothing happens.
            centerOnLocation(location, getZoomLevel());
        }
    }

    @Override
    public final void pause() {
        // Forwards to the holder's onPause; resume does the same with onResume.
        onPause();
    }

    public final void removeAnnotation(final int _annotationId) {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return;
        }
        map.deleteAnnotation(_annotationId);
    }

    @Override
    public final void releaseResources() {
        destroyed = true;
        clearMapContent();
        mapDef = null;
        // Both caches are cleared and then nulled, so the null checks in getMarkerView and
        // getPoiView make them return null after release.
        if (markerViews != null) {
            markerViews.clear();
            markerViews = null;
        }
        if (poiViews != null) {
            poiViews.clear();
            poiViews = null;
        }
    }

    @Override
    public final void resume() {
        onResume();
    }

    public void setMapDef(final BoundingBox mapDef) {
        this.mapDef = mapDef;
    }

    public void setZoom(final int zoom) {
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return;
        }
        map.setZoom(zoom);
    }

    @Override
    public final void showMapDef(final BoundingBox mapDef, final boolean centered, final boolean animated) {
        // mapDef is stored before the surface-view check, so getMapDef returns it even when
        // nothing is drawn.
        this.mapDef = mapDef;
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map == null) {
            return;
        }
        final a_2 centerPoint = mapDef.getCenter();
        final SKCoordinate center = new SKCoordinate(centerPoint.getLongitude(), centerPoint.getLatitude());
        // The box's maxZoom becomes the region zoom, and the box centre becomes both the region
        // centre and the map centre.
        final SKCoordinateRegion reg = new SKCoordinateRegion(center, mapDef.maxZoom);
        map.changeMapVisibleRegion(reg, false);
        map.centerMapOnPosition(center);

    }

    @Override
    public final void updateLocation(final Location location, final boolean recenter) {
        // Without a surface view nothing is reported at all, not even the placeholder position
        // below.
        final boolean destroyed = getMapSurfaceView() == null;
        if (destroyed) {
            return;
        }
        if (location == null) {
            // a placeholder position at (-1, -1) is reported when no location is known
            final Location fakeLocation = new Location(LocationManager.PROVIDERS_CHANGED_ACTION);
            fakeLocation.setLatitude(-1);
            fakeLocation.setLongitude(-1);
            // The placeholder is reported without moving the map, and the method stops here.
            SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(fakeLocation));
            return;
        }
        new StringBuilder("  onLocationFound on map ").append(location);
        AppUtils.logMapEvent();
        // The position reaches the positioner before setPositionAsCurrent gets the same
        // coordinate, with recenter passed through unchanged.
        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(location));
        final SKCoordinate skCoordinate = new SKCoordinate(location.getLongitude(), location.getLatitude());
        final SKMapSurfaceView map = getMapSurfaceView();
        if (map != null) {
            map.setPositionAsCurrent(skCoordinate, 0, recenter);
        }
    }

    @Override
    public byte getZoomLevel() {
        // The SDK's int zoom is narrowed to byte, which keeps values from 0 to 127 unchanged.
        return (byte) getMapSurfaceView().getZoomLevel();
    }

    public void setZoomLevel(byte zoom) {
        getMapSurfaceView().setZoom(zoom);
    }

    public byte getZoomLevelMax() {
        return 1;
    }

    public byte getZoomLevelMin() {
        // Fixed at 19; centerOnCoordinate zooms to one less than this.
        return 19;
    }

    @Override
    public void setEnableMyLocation(boolean enable) {

    }

    public void setCompassShown(boolean shown) {

    }
}
