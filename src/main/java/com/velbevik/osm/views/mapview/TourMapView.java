/*
 * A POI map view for tours that builds both list overlays with its own settings and can show one
 * POI on request. showSingleItem puts the POI's item into the primary overlay and adds a balloon
 * overlay for it. It then moves the map position using the POI. Any exception along the way is
 * logged and reported as false.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.overlay.ListOverlay;
import com.velbevik.tools.AppUtils;

import java.util.List;

public final class TourMapView extends PoiMapView
{
    public TourMapView(Context context, MtripDao mtripDatabase)
    {
        super(context, mtripDatabase);
    }

    protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint airportpoint)
    {
        return null;
    }

    protected final ListOverlay createPrimaryOverlay() {
        return new ListOverlay(getDefaultZoomMinLevel(), true, 3);
    }

    protected final ListOverlay createSecondaryOverlay() {
        return new ListOverlay(-1, true, 4);
    }

    public final boolean showSingleItem(Poi poi)
    {
        // Returns false without touching the map when poi is null or poi.i() is false.
        if(poi != null && poi.i()) {
            try {
                AirportPoint airportpoint = new AirportPoint(poi);
                PoiItemOverlay itemoverlay = new PoiItemOverlay(airportpoint);

                List itemlist = primaryOverlay.getItems();
                // Removing before adding keeps a single copy of an item that compares equal,
                // placed at the end of the list.
                itemlist.remove(itemoverlay);
                itemlist.add(itemoverlay);
                primaryOverlay.updateItem(itemoverlay);
                addPathOverlayItem(createPoiBalloonOverlay(airportpoint));
                getMapViewPosition().b(poi);
                return true;
            } catch(Exception exception) {
                // The exception is logged with false as the second argument, and the caller only
                // sees a false result.
                AppUtils.logException(exception, false);
                return false;
            }
        }
        return false;
    }
}
