/*
 * Map view that shows one chosen POI at a time. showSingleItem and showBitmapItem follow the same
 * steps: wrap the POI in an AirportPoint, put a tap-aware overlay item into the primary overlay,
 * open its balloon at once, then hand the POI to the map position. They differ only in the
 * balloon, which is either a text balloon or one built with a supplied photo. Any exception is
 * logged and reported as false.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.tools.AppUtils;

import java.util.List;

/**
 * Map view showing single POIs with either a text or a photo balloon.
 */
public final class SinglePoiMapView extends PoiMapView
{
	public SinglePoiMapView(Context context, MtripDao mtripdatabase)
	{
		super(context, mtripdatabase);
		// The current accommodation is read from the database once, when the view is created.
		setAccomodation(Poi.findCurrentAccommodation(mtripdatabase));
	}

	public final boolean showSingleItem(final Poi point)
	{
		// A null POI returns false without touching the overlays.
		if(point == null)
		{
			return false;
		}
		try
		{
			final AirportPoint airportPoint = new AirportPoint(point);
			// The anonymous subclass overrides onBalloonTap so that each tap rebuilds the balloon
			// for the point and passes it to the registered handler.
			PoiItemOverlay poiitemoverlay = new PoiItemOverlay(airportPoint) {
			    public final boolean onBalloonTap() {
                    // The handler field is copied to a local first, so the null check and the call
                    // see the same value even if the field changes in between.
                    BalloonEventHandler balloonEventHandler2 = balloonEventHandler;
                    if(balloonEventHandler2 != null && geoPoint != null) {
                        balloonEventHandler2.onBalloonItemTapped(this, (AirportPoint)geoPoint, SinglePoiMapView.this.createBalloonOverlayItem((AirportPoint)geoPoint));
                    }
                    // True is returned whether or not a handler was called.
                    return true;
                }
            };

            // Remove then add keeps one entry for this point, relying on the overlay's equality,
            // and moves it to the end.
            List itemlist = primaryOverlay.getItems();
            itemlist.remove(poiitemoverlay);
            itemlist.add(poiitemoverlay);
            primaryOverlay.updateItem(poiitemoverlay);
            // The balloon is opened right away, as well as being created again on each tap.
            addPathOverlayItem(createBalloonOverlayItem(airportPoint));
            // Runs last, after the item and balloon are added. If it throws, the method still
            // returns false, although both are already on the map.
            getMapViewPosition().b(point);
            return true;
        }
        catch(Exception exception)
        {
            // Steps that completed before an exception, such as the overlay update, are not
            // undone.
            AppUtils.logException(exception, false);
            return false;
        }
    }

    public final void loadPois(boolean flag, boolean flag1) {
    }

    protected final void loadPoisAsync() {
    }

    protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint airportpoint)
    {
        return null;
    }

    public final boolean showBitmapItem(final Poi point, final Bitmap loadedPhoto)
    {
        // Same null rule as showSingleItem. A null loadedPhoto is passed on to
        // createBitmapBalloonOverlay unchanged.
        if(point == null)
        {
            return false;
        }
        try
        {
            final AirportPoint airportPoint = new AirportPoint(point);
            PoiItemOverlay poiitemoverlay = new PoiItemOverlay(airportPoint) {
                public final boolean onBalloonTap() {
                    BalloonEventHandler balloonEventHandler2 = balloonEventHandler;
                    if(balloonEventHandler2 != null && geoPoint != null) {
                        // The photo is captured by the closure, so later taps reuse the same
                        // bitmap.
                        balloonEventHandler2.onBalloonItemTapped(this, (AirportPoint)geoPoint, SinglePoiMapView.this.createBitmapBalloonOverlay((AirportPoint)geoPoint, loadedPhoto));
                    }
                    return true;
                }
            };

            List itemlist = primaryOverlay.getItems();
            itemlist.remove(poiitemoverlay);
            itemlist.add(poiitemoverlay);
            primaryOverlay.updateItem(poiitemoverlay);
            // Unlike showSingleItem, the balloon opened immediately is also built with the photo.
            addPathOverlayItem(createBitmapBalloonOverlay(airportPoint, loadedPhoto));
            getMapViewPosition().b(point);
            return true;
        }
        catch(Exception exception)
        {
            AppUtils.logException(exception, false);
            return false;
        }
    }
}
