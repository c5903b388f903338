/*
 * Stand-in for the map view org.mapsforge.android.maps.MapView of the old, partly obfuscated
 * mapsforge build the app bundles (the map renderer is not published). Written from the app's
 * callers. It renders no map tiles; it keeps the state the app sets and reads back (the map file
 * and its header, centre and zoom level, zoom limits, map bounds, the list of overlays) and draws
 * the overlays over an empty background. Touches go to the overlays, topmost first, and a touch
 * let go that an overlay takes is its tap; a drag moves the map and a tap is offered to the
 * overlays. Whenever the centre or zoom level changes the view calls k(), where the app's
 * subclasses reload what they show.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.velbevik.osm.airport.BoundingBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

    /** Zoom level a new view starts at. */
    public static final byte DEFAULT_ZOOM_LEVEL = 14;

    private final List<org.mapsforge.android.maps.c.d> overlays =
            Collections.synchronizedList(new ArrayList<org.mapsforge.android.maps.c.d>());

    private final org.mapsforge.c.b.c mapDatabase = new org.mapsforge.c.b.c();

    private final d mapZoomControls = new d(this);

    private final b_2 mapViewPosition = new b_2(this, DEFAULT_ZOOM_LEVEL);

    private final OverlayController overlayController = new OverlayController(this);

    private final Projection projection = new Projection(this);

    /** maxLatitude, minLatitude, maxLongitude, minLongitude; null when the map has no bounds. */
    private double[] mapBounds;

    private boolean builtInZoomControls;

    private boolean myLocationEnabled;

    private boolean destroyed;

    private float downX;

    private float downY;

    private float lastX;

    private float lastY;

    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public List<org.mapsforge.android.maps.c.d> getOverlays() {
        return overlays;
    }

    public b_2 getMapViewPosition() {
        return mapViewPosition;
    }

    public d getMapZoomControls() {
        return mapZoomControls;
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }

    public Projection getProjection() {
        return projection;
    }

    public org.mapsforge.c.b.c getMapDatabase() {
        return mapDatabase;
    }

    public byte getZoomLevelMax() {
        return mapZoomControls.a();
    }

    public void setBuiltInZoomControls(boolean enabled) {
        this.builtInZoomControls = enabled;
    }

    public void setEnableMyLocation(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    /**
     * Opens the map file. The view goes to the file's start position (or the centre of the area it
     * covers) and start zoom level. False when the file could not be opened.
     */
    public boolean a(File file) {
        if (!mapDatabase.a(file)) {
            j();
            return false;
        }
        org.mapsforge.c.b.a.c info = mapDatabase.c();
        org.mapsforge.a.a.a_2 start = info.d;
        if (start == null && info.a != null) {
            start = info.a.getCenter();
        }
        if (start != null) {
            mapViewPosition.a(new org.mapsforge.a.a.b(start, mapDatabase.d()));
        }
        j();
        return true;
    }

    /** Sets the area the map shows. The map keeps within its bounds and the view is redrawn if asked. */
    public void a(BoundingBox mapDef, boolean zoomForBounds, boolean needReload) {
        if (mapDef == null) {
            return;
        }
        a(mapDef.maxLatitude, mapDef.minLatitude, mapDef.maxLongitude, mapDef.minLongitude);
        if (zoomForBounds) {
            mapViewPosition.a(mapDef.getCenter());
        }
        if (needReload) {
            j();
        }
    }

    /** Keeps the centre of the map within these bounds. */
    public void a(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        synchronized (this) {
            mapBounds = new double[] {
                    Math.max(maxLatitude, minLatitude), Math.min(maxLatitude, minLatitude),
                    Math.max(maxLongitude, minLongitude), Math.min(maxLongitude, minLongitude) };
        }
        org.mapsforge.a.a.a_2 center = mapViewPosition.c();
        mapViewPosition.a(center.getLatitude(), center.getLongitude());
    }

    /** The same as a(maxLatitude, minLatitude, maxLongitude, minLongitude). */
    public void setMapBounds(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        a(maxLatitude, minLatitude, maxLongitude, minLongitude);
    }

    /** The same as a(maxLatitude, minLatitude, maxLongitude, minLongitude). */
    public void setBounds(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        a(maxLatitude, minLatitude, maxLongitude, minLongitude);
    }

    synchronized double[] clampToMapBounds(double latitude, double longitude) {
        if (mapBounds == null) {
            return new double[] { latitude, longitude };
        }
        return new double[] {
                Math.min(Math.max(latitude, mapBounds[1]), mapBounds[0]),
                Math.min(Math.max(longitude, mapBounds[3]), mapBounds[2]) };
    }

    /** Called whenever the centre or zoom level changed: redraws and lets the app reload (k()). */
    void onPositionChanged() {
        if (destroyed) {
            return;
        }
        k();
        postInvalidate();
    }

    /** The map moved or zoomed; subclasses reload what they show there. */
    public void k() {
    }

    /** Redraws the map and its overlays. */
    public void j() {
        if (!destroyed) {
            postInvalidate();
        }
    }

    /** The same as j(). */
    public void redraw() {
        j();
    }

    /** A new position of the device; subclasses show it. */
    public void a(Location location, boolean centerLocation) {
        if (centerLocation && location != null) {
            mapViewPosition.a(location.getLatitude(), location.getLongitude());
        }
    }

    /** Whether the view was destroyed (c()). */
    public boolean n() {
        return destroyed;
    }

    /** The same as n(). */
    public boolean isDestroyed() {
        return n();
    }

    /** The same as c(). */
    public void destroy() {
        c();
    }

    /** Destroys the view: closes the map file and releases the overlays. */
    public void c() {
        destroyed = true;
        mapDatabase.a();
        List<org.mapsforge.android.maps.c.d> copy;
        synchronized (overlays) {
            copy = new ArrayList<org.mapsforge.android.maps.c.d>(overlays);
            overlays.clear();
        }
        for (org.mapsforge.android.maps.c.d overlay : copy) {
            if (overlay != null) {
                overlay.a();
            }
        }
    }

    /**
     * A touch on the map. Overlays are offered the touch, topmost first; the one that takes a touch
     * let go is handed the tap (as PoiMapView hands its layers theirs). Otherwise a drag moves the
     * map, and a tap (a touch let go where it began) is offered to the overlays as a tap. False only
     * for a tap that no overlay took.
     */
    public boolean a(MotionEvent event) {
        List<org.mapsforge.android.maps.c.d> copy = overlaysTopFirst();
        for (org.mapsforge.android.maps.c.d overlay : copy) {
            if (overlay != null && overlay.a(event, this)) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    overlay.a(this);
                }
                return true;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)) {
                    dragging = true;
                }
                if (dragging) {
                    moveCenterByPixels(lastX - event.getX(), lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    return true;
                }
                for (org.mapsforge.android.maps.c.d overlay : copy) {
                    if (overlay != null && overlay.a(this)) {
                        return true;
                    }
                }
                return false;
            default:
                dragging = false;
                return true;
        }
    }

    private void moveCenterByPixels(float dx, float dy) {
        org.mapsforge.a.a.a_2 center = mapViewPosition.c();
        byte zoom = mapViewPosition.b();
        double x = org.mapsforge.a.b.b.g(center.getLongitude(), zoom) + dx;
        double y = org.mapsforge.a.b.b.a(center.getLatitude(), zoom) + dy;
        mapViewPosition.a(Projection.pixelYToLatitude(y, zoom), Projection.pixelXToLongitude(x, zoom));
    }

    private List<org.mapsforge.android.maps.c.d> overlaysTopFirst() {
        List<org.mapsforge.android.maps.c.d> copy;
        synchronized (overlays) {
            copy = new ArrayList<org.mapsforge.android.maps.c.d>(overlays);
        }
        Collections.reverse(copy);
        return copy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed || !isClickable()) {
            return false;
        }
        a(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (destroyed) {
            return;
        }
        BoundingBox visible = mapViewPosition.a();
        byte zoomLevel = mapViewPosition.b();
        List<org.mapsforge.android.maps.c.d> copy;
        synchronized (overlays) {
            copy = new ArrayList<org.mapsforge.android.maps.c.d>(overlays);
        }
        for (org.mapsforge.android.maps.c.d overlay : copy) {
            if (overlay != null) {
                overlay.a(visible, zoomLevel, canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
