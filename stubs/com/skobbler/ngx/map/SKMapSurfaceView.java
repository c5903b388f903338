/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.map.SKMapSurfaceView (the SDK is not
 * served). Written from the app's callers. The engine draws an OpenGL map; this stand-in is a plain
 * android View that draws nothing and keeps the map's state instead: the annotations (by unique id,
 * an annotation with an id already present replaces it), the polylines (by identifier), the centre,
 * the zoom level (kept inside the zoom limits of its SKMapSettings), the current position and the
 * heading-indicator switch.
 * Screen and map are related by a Web-Mercator projection of 256-pixel tiles (the world is
 * 256 * 2^zoom pixels wide) over the view's size, or the display's size before layout; that is what
 * getBoundingBoxForRegion, fitBoundingBox, zoomInAt and tapping use.
 * Like the engine, it tells its listener on the UI thread: a region change (started, changed, ended;
 * one notice for changes made in a row) after the centre or zoom changed; touch down and up, single
 * taps (on an annotation: onAnnotationSelected), double taps, long presses and pans.
 * State may be read and changed from worker threads, as the app does.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SKMapSurfaceView extends View {

    private static final double TILE_SIZE = 256.0;

    private static final double MAX_LATITUDE = 85.05112878;

    private final Object lock = new Object();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final SKMapSettings mapSettings = new SKMapSettings();

    private final LinkedHashMap<Integer, SKAnnotation> annotations = new LinkedHashMap<Integer, SKAnnotation>();

    private final LinkedHashMap<Integer, SKPolyline> polylines = new LinkedHashMap<Integer, SKPolyline>();

    private SKCoordinate center = new SKCoordinate(0, 0);

    private float zoomLevel = 1.0f;

    private SKCoordinate currentPosition;

    private float currentPositionAccuracy;

    private boolean headingIndicatorShown = true;

    private SKMapSurfaceListener mapSurfaceListener;

    private boolean regionNoticePending;

    private final GestureDetector gestureDetector;

    public SKMapSurfaceView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureHandler());
    }

    void setMapSurfaceListener(SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    // ---------------------------------------------------------------- annotations and overlays

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animationSettings) {
        if (annotation == null) {
            return;
        }
        synchronized (lock) {
            annotations.remove(annotation.getUniqueID());
            annotations.put(annotation.getUniqueID(), annotation);
        }
        postInvalidate();
    }

    /** Returns whether an annotation with that id was there. */
    public boolean deleteAnnotation(int uniqueID) {
        boolean removed;
        synchronized (lock) {
            removed = annotations.remove(uniqueID) != null;
        }
        postInvalidate();
        return removed;
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        synchronized (lock) {
            annotations.clear();
        }
        postInvalidate();
    }

    /** A copy of the annotations on the map, in the order they were added. */
    public List<SKAnnotation> getAllAnnotations() {
        synchronized (lock) {
            return new ArrayList<SKAnnotation>(annotations.values());
        }
    }

    public void addPolyline(SKPolyline polyline) {
        if (polyline == null) {
            return;
        }
        synchronized (lock) {
            polylines.remove(polyline.getIdentifier());
            polylines.put(polyline.getIdentifier(), polyline);
        }
        postInvalidate();
    }


    /** Removes every overlay (the polylines). */
    public void clearAllOverlays() {
        synchronized (lock) {
            polylines.clear();
        }
        postInvalidate();
    }

    // ---------------------------------------------------------------- position and region

    public void showHeadingIndicator(boolean show) {
        headingIndicatorShown = show;
    }

    public boolean isHeadingIndicatorShown() {
        return headingIndicatorShown;
    }

    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean centerOnIt) {
        synchronized (lock) {
            currentPosition = copy(position);
            currentPositionAccuracy = accuracy;
        }
        if (centerOnIt) {
            centerMapOnPosition(position);
        }
    }


    public float getCurrentPositionAccuracy() {
        synchronized (lock) {
            return currentPositionAccuracy;
        }
    }

    public SKCoordinate getMapCenter() {
        synchronized (lock) {
            return copy(center);
        }
    }

    public void centerMapOnPosition(SKCoordinate position) {
        if (position == null) {
            return;
        }
        synchronized (lock) {
            center = copy(position);
        }
        regionChanged();
    }

    public float getZoomLevel() {
        synchronized (lock) {
            return zoomLevel;
        }
    }

    public void setZoom(float zoom) {
        synchronized (lock) {
            zoomLevel = limitZoom(zoom);
        }
        regionChanged();
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        synchronized (lock) {
            return new SKCoordinateRegion(copy(center), zoomLevel);
        }
    }

    /** Centres on the region's centre at its zoom level (within the zoom limits). */
    public void changeMapVisibleRegion(SKCoordinateRegion region, boolean animate) {
        if (region == null) {
            return;
        }
        synchronized (lock) {
            if (region.getCenter() != null) {
                center = copy(region.getCenter());
            }
            zoomLevel = limitZoom(region.getZoomLevel());
        }
        regionChanged();
    }

    /** The box this view shows when it displays the given region. */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        final double worldSize = worldSize(region.getZoomLevel());
        final double centerX = longitudeToX(region.getCenter().getLongitude(), worldSize);
        final double centerY = latitudeToY(region.getCenter().getLatitude(), worldSize);
        final double halfWidth = viewWidth() / 2.0;
        final double halfHeight = viewHeight() / 2.0;
        return new SKBoundingBox(yToLatitude(centerY - halfHeight, worldSize),
                xToLongitude(centerX - halfWidth, worldSize),
                yToLatitude(centerY + halfHeight, worldSize),
                xToLongitude(centerX + halfWidth, worldSize));
    }

    /**
     * Centres on the box and takes the highest zoom (within the limits) at which the box fits in
     * the view less the given padding on each side.
     */
    public void fitBoundingBox(SKBoundingBox box, int paddingWidth, int paddingHeight) {
        if (box == null) {
            return;
        }
        final double x1 = longitudeToX(box.getTopLeftLongitude(), TILE_SIZE);
        final double x2 = longitudeToX(box.getBottomRightLongitude(), TILE_SIZE);
        final double y1 = latitudeToY(box.getTopLeftLatitude(), TILE_SIZE);
        final double y2 = latitudeToY(box.getBottomRightLatitude(), TILE_SIZE);
        final double availableWidth = Math.max(1.0, viewWidth() - 2.0 * paddingWidth);
        final double availableHeight = Math.max(1.0, viewHeight() - 2.0 * paddingHeight);
        final double zoomX = log2(availableWidth / Math.abs(x2 - x1));
        final double zoomY = log2(availableHeight / Math.abs(y2 - y1));
        final double zoom = Math.min(zoomX, zoomY);
        synchronized (lock) {
            center = new SKCoordinate(xToLongitude((x1 + x2) / 2.0, TILE_SIZE),
                    yToLatitude((y1 + y2) / 2.0, TILE_SIZE));
            zoomLevel = limitZoom(Double.isNaN(zoom) ? mapSettings.getMaxZoomLimit() : (float) zoom);
        }
        regionChanged();
    }

    /** Zooms in by one level, keeping the map point under the given screen point in place. */
    public void zoomInAt(SKScreenPoint point) {
        if (point == null) {
            return;
        }
        synchronized (lock) {
            final SKCoordinate anchor = coordinateForPoint(point);
            zoomLevel = limitZoom(zoomLevel + 1.0f);
            final double worldSize = worldSize(zoomLevel);
            final double anchorX = longitudeToX(anchor.getLongitude(), worldSize);
            final double anchorY = latitudeToY(anchor.getLatitude(), worldSize);
            center = new SKCoordinate(
                    xToLongitude(anchorX - (point.getX() - viewWidth() / 2.0), worldSize),
                    yToLatitude(anchorY - (point.getY() - viewHeight() / 2.0), worldSize));
        }
        regionChanged();
    }

    /** The screen point where the coordinate is shown now. */
    public SKScreenPoint pointForCoordinate(SKCoordinate coordinate) {
        synchronized (lock) {
            final double worldSize = worldSize(zoomLevel);
            final double x = longitudeToX(coordinate.getLongitude(), worldSize)
                    - longitudeToX(center.getLongitude(), worldSize) + viewWidth() / 2.0;
            final double y = latitudeToY(coordinate.getLatitude(), worldSize)
                    - latitudeToY(center.getLatitude(), worldSize) + viewHeight() / 2.0;
            return new SKScreenPoint((float) x, (float) y);
        }
    }

    /** The coordinate shown now at the screen point. */
    public SKCoordinate coordinateForPoint(SKScreenPoint point) {
        synchronized (lock) {
            final double worldSize = worldSize(zoomLevel);
            final double x = longitudeToX(center.getLongitude(), worldSize) + point.getX() - viewWidth() / 2.0;
            final double y = latitudeToY(center.getLatitude(), worldSize) + point.getY() - viewHeight() / 2.0;
            return new SKCoordinate(xToLongitude(x, worldSize), yToLatitude(y, worldSize));
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stub reads only one-finger gestures: there is no pinch zoom or two-finger rotation,
        // so onActionZoom and onRotateMap are never called here. The SDK's map zooms and rotates
        // with two-finger gestures.
        final boolean handled = gestureDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            final SKMapSurfaceListener listener = mapSurfaceListener;
            if (listener != null) {
                listener.onMapActionUp(new SKScreenPoint(event.getX(), event.getY()));
            }
        }
        return handled || super.onTouchEvent(event);
    }

    /** The topmost annotation shown under the screen point, or null. */
    private SKAnnotation annotationAt(SKScreenPoint point) {
        final float zoom = getZoomLevel();
        if (zoom < mapSettings.getMinimumZoomForTapping()) {
            return null;
        }
        final List<SKAnnotation> all = getAllAnnotations();
        final float minRadius = 24 * getResources().getDisplayMetrics().density;
        for (int i = all.size() - 1; i >= 0; i--) {
            final SKAnnotation annotation = all.get(i);
            if (annotation.getLocation() == null || zoom < annotation.getMininumZoomLevel()) {
                continue;
            }
            float radius = minRadius;
            final SKAnnotationView annotationView = annotation.getAnnotationView();
            if (annotationView != null && annotationView.getView() != null) {
                final View view = annotationView.getView();
                radius = Math.max(radius, Math.max(view.getMeasuredWidth(), view.getMeasuredHeight()) / 2f);
            }
            final SKScreenPoint shown = pointForCoordinate(annotation.getLocation());
            final float dx = shown.getX() - point.getX();
            final float dy = shown.getY() - point.getY();
            if (dx * dx + dy * dy <= radius * radius) {
                return annotation;
            }
        }
        return null;
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            final SKMapSurfaceListener listener = mapSurfaceListener;
            if (listener != null) {
                listener.onMapActionDown(new SKScreenPoint(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final SKMapSurfaceListener listener = mapSurfaceListener;
            if (listener == null) {
                return false;
            }
            final SKScreenPoint point = new SKScreenPoint(e.getX(), e.getY());
            final SKAnnotation annotation = annotationAt(point);
            if (annotation != null) {
                listener.onAnnotationSelected(annotation);
            } else {
                listener.onSingleTap(point);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            final SKMapSurfaceListener listener = mapSurfaceListener;
            if (listener != null) {
                listener.onDoubleTap(new SKScreenPoint(e.getX(), e.getY()));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            final SKMapSurfaceListener listener = mapSurfaceListener;
            if (listener != null) {
                listener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mapSettings.isMapPanningEnabled()) {
                return false;
            }
            synchronized (lock) {
                final double worldSize = worldSize(zoomLevel);
                center = new SKCoordinate(
                        xToLongitude(longitudeToX(center.getLongitude(), worldSize) + distanceX, worldSize),
                        yToLatitude(latitudeToY(center.getLatitude(), worldSize) + distanceY, worldSize));
            }
            final SKMapSurfaceListener listener = mapSurfaceListener;
            if (listener != null) {
                listener.onActionPan();
            }
            regionChanged();
            return true;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Posts one region notice for any number of changes made before it runs. */
    private void regionChanged() {
        postInvalidate();
        synchronized (lock) {
            if (regionNoticePending) {
                return;
            }
            regionNoticePending = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    regionNoticePending = false;
                }
                final SKMapSurfaceListener listener = mapSurfaceListener;
                if (listener == null) {
                    return;
                }
                final SKCoordinateRegion region = getCurrentMapRegion();
                listener.onMapRegionChangeStarted(region);
                listener.onMapRegionChanged(region);
                listener.onMapRegionChangeEnded(region);
            }
        });
    }

    private float limitZoom(float zoom) {
        return Math.max(mapSettings.getMinZoomLimit(), Math.min(mapSettings.getMaxZoomLimit(), zoom));
    }

    private int viewWidth() {
        final int width = getWidth();
        if (width > 0) {
            return width;
        }
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.max(1, metrics.widthPixels);
    }

    private int viewHeight() {
        final int height = getHeight();
        if (height > 0) {
            return height;
        }
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.max(1, metrics.heightPixels);
    }

    private static SKCoordinate copy(SKCoordinate coordinate) {
        return coordinate == null ? null : new SKCoordinate(coordinate.getLongitude(), coordinate.getLatitude());
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    private static double longitudeToX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private static double latitudeToY(double latitude, double worldSize) {
        final double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }

    private static double xToLongitude(double x, double worldSize) {
        final double clamped = Math.max(0.0, Math.min(worldSize, x));
        return clamped / worldSize * 360.0 - 180.0;
    }

    private static double yToLatitude(double y, double worldSize) {
        final double clamped = Math.max(0.0, Math.min(worldSize, y));
        return 90.0 - 360.0 * Math.atan(Math.exp((clamped / worldSize - 0.5) * 2.0 * Math.PI)) / Math.PI;
    }
}
