/*
 * Turns a location, a heading and a list of places into screen positions and draws each place's
 * name there. The static relativeBearing and placeOverlays do the maths without touching the view,
 * so other code can call them directly. onDraw runs placeOverlays on every frame and maps its
 * fractions to pixels. Each setter that changes the places, the location or the heading
 * invalidates the view to trigger a redraw.
 */
package com.velbevik.ar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import com.velbevik.ar.views.overlay.RotatedLabel;
import com.velbevik.ar.views.overlay.ScaledOverlay;
import com.velbevik.model.PoiMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera-less AR view: the names of nearby places, each placed across the view by its bearing
 * from the device relative to the device's heading (a place straight ahead is in the middle, one at
 * the edge of the field of view at the side), and higher up the farther it is.
 */
public class AugmentedRealityView extends View {

    /** Horizontal field of view, in degrees. */
    public static final float FIELD_OF_VIEW = 60f;

    /** Places farther than this are not shown, in metres. */
    public static final float MAX_DISTANCE = 5000f;

    /** One placed label: the place, its screen position (fractions of the view) and distance. */
    public static final class Placement {
        public final PoiMarker place;
        public final float x;
        public final float y;
        public final float distance;
        public final float relativeBearing;

        Placement(PoiMarker place, float x, float y, float distance, float relativeBearing) {
            this.place = place;
            this.x = x;
            this.y = y;
            this.distance = distance;
            this.relativeBearing = relativeBearing;
        }
    }

    /**
     * Owned by the view: setPlaces copies the given elements in, and getPlaces hands out this same
     * list.
     */
    private final List<PoiMarker> places = new ArrayList<PoiMarker>();

    private Location location;

    private float azimuth;

    /**
     * Read at the next draw; setTextSize does not trigger a redraw by itself.
     */
    private float textSize = 28f;

    public AugmentedRealityView(Context context) {
        super(context);
    }

    public void setPlaces(List<? extends PoiMarker> newPlaces) {
        places.clear();
        if (newPlaces != null) {
            places.addAll(newPlaces);
        }
        invalidate();
    }

    public List<PoiMarker> getPlaces() {
        return places;
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public Location getLocation() {
        return location;
    }

    /** The device's heading, degrees clockwise from north. */
    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
        invalidate();
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /** The angle from the heading to the bearing, in -180..180 degrees (positive: to the right). */
    public static float relativeBearing(float bearing, float azimuth) {
        // Java's % keeps the sign of the dividend, so the remainder lies between -360 and 360
        // before it is folded. Example: bearing 10 and azimuth 350 give -340, folded to 20 (to the
        // right); bearing 350 and azimuth 10 give 340, folded to -20.
        float relative = (bearing - azimuth) % 360f;
        if (relative > 180f) {
            relative -= 360f;
        } else if (relative < -180f) {
            relative += 360f;
        }
        return relative;
    }

    /**
     * Where each place shows from the location and heading: x from 0 (left edge) to 1 (right edge)
     * by relative bearing, y from 1 (bottom, near) to 0 (top, MAX_DISTANCE). Places outside the
     * field of view, too far, or without coordinates are left out. Empty without a location.
     */
    public static List<Placement> placeOverlays(Location location, float azimuth, List<? extends PoiMarker> places) {
        final List<Placement> result = new ArrayList<Placement>();
        if (location == null || places == null) {
            return result;
        }
        for (final PoiMarker place : places) {
            if (place == null || !place.i()) {
                continue;
            }
            // The target reuses the device location's provider; only its coordinates matter to the
            // distance and bearing calls.
            final Location target = new Location(location.getProvider());
            target.setLatitude(place.getLatitude());
            target.setLongitude(place.getLongitude());
            // The distance is in metres, as Location.distanceTo returns it.
            final float distance = location.distanceTo(target);
            if (distance > MAX_DISTANCE) {
                continue;
            }
            final float relative = relativeBearing(location.bearingTo(target), azimuth);
            // Keeps places within half the field of view on each side, which is 30 degrees with
            // the current constant.
            if (Math.abs(relative) > FIELD_OF_VIEW / 2f) {
                continue;
            }
            // Example: a relative bearing of 15 gives x = 0.5 + 15/60 = 0.75, and a distance of
            // 1000 m gives y = 1 - 0.2 = 0.8. The edges of the field map to exactly 0 and 1.
            final float x = 0.5f + relative / FIELD_OF_VIEW;
            final float y = 1f - distance / MAX_DISTANCE;
            result.add(new Placement(place, x, y, distance, relative));
        }
        return result;
    }

    public List<Placement> getPlacements() {
        // Recomputed on each call from the current state; nothing is cached.
        return placeOverlays(location, azimuth, places);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Before layout the size is zero, and nothing is drawn.
        if (width <= 0 || height <= 0) {
            return;
        }
        for (final Placement placement : getPlacements()) {
            final String name = placement.place.name != null ? placement.place.name : "";
            // A new label is made for each place on each frame.
            final RotatedLabel label = new RotatedLabel(name, textSize);
            // Centres the label on its x point.
            final float x = placement.x * width - label.getWidth() / 2f;
            // y is squeezed into 15% to 85% of the height so labels stay off the edges; for
            // example, y 0.8 lands at 0.71 of the height.
            final float y = (0.15f + 0.7f * placement.y) * height;
            new ScaledOverlay(label, x, y, 0f).draw(canvas);
        }
    }
}
