/*
 * Declares what callers can ask of a map view: report a device location and optionally recentre,
 * centre or follow at a zoom, show a bounding box, read centre, zoom and position, pause, resume,
 * enable my-location, and release resources.
 */
package com.velbevik.map;

import android.location.Location;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;
import org.mapsforge.a.a.b;

public interface MapController {

    public void updateLocation(final Location location, final boolean recenter);

    public void releaseResources();

    public void centerOnLocation(Location location, byte zoom);

    public void followLocation(Location location, byte zoom);

    /* from mapsforge api */
    public a_2 getCenterPoint();
    public byte getZoomLevel();
    public b getMapPosition();

    public void showMapDef(BoundingBox def, boolean center, boolean animate);

    public void pause();

    public void resume();

    public void setEnableMyLocation(boolean enable);

}
