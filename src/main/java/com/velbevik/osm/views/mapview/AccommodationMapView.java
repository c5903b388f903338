/*
 * Marks the current accommodation from the database on a POI map and frames the map by a bounding
 * box. It loads no POIs of its own and builds no per-item overlays. applyBoundingBox stores the
 * box and limits the view to it, and it can also recenter and rezoom. setStreeViewPath hands a
 * path to the parent's street-view drawing, always with true as the second argument.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.MapUtils;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;

public final class AccommodationMapView extends PoiMapView
{
    public AccommodationMapView(Context context, MtripDao database)
    {
        super(context, database);
        // The current accommodation is read from the database once, here, after the parent has
        // been set up.
        setAccomodation(Poi.findCurrentAccommodation(database));
    }

    public final void applyBoundingBox(BoundingBox boundingbox, boolean zoomToFit, boolean flag1)
    {
        // The box is stored even when it is null, which replaces any earlier box. With a null box,
        // every step below is skipped, including the redraw.
        mapTileDef = boundingbox;
        if(mapTileDef != null)
        {
            a_2 geopoint = mapTileDef.getCenter();
            setBounds(boundingbox.maxLatitude, boundingbox.minLatitude, boundingbox.maxLongitude, boundingbox.minLongitude);
            getMapZoomControls().b((byte) 6);
            // The view zooms to fit the box only when zoomToFit is set and the city filter is
            // on; otherwise only bounds change.
            if(zoomToFit && GuideCache.get(getApplicationContext()).cityFilter) {
                // Only the first element of the computed array is used, as the zoom level. The new
                // center comes from the box's own center, not from this array.
                double ad[] = MapUtils.computeZoomCenter(this, boundingbox.minLatitude, boundingbox.maxLatitude, boundingbox.minLongitude, boundingbox.maxLongitude);
                getMapViewPosition().a((byte)(int)ad[0]);
                getMapViewPosition().a(geopoint.getLatitude(), geopoint.getLongitude());
            }
            redraw();
        }
    }

    /**
     * Both POI-loading hooks are empty in this view, so calling them changes nothing on the map.
     */
    public final void loadPois(boolean loadFavs, boolean needReload) { }

    protected final void loadPoisAsync() {
    }

    /**
     * This view makes no per-item overlay, so callers always get null.
     */
    protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint airportpoint)
    {
        return null;
    }

    public final void setStreeViewPath(ArrayList<ArrayList<a_2>> arraylist)
    {
        super.showStreetViewPath(arraylist, true);
    }
}
