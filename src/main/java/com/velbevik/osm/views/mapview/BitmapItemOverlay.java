/*
 * Draws a place as a marker whose balloon shows a picture. A tap hands the balloon handler the
 * point and a new balloon built from the same bitmap.
 */
package com.velbevik.osm.views.mapview;

import android.graphics.Bitmap;

import com.velbevik.osm.airport.AirportPoint;

/**
 * Item overlay whose balloon shows a bitmap.
 */
final class BitmapItemOverlay extends PoiMapView.ItemOverlay
{
	final PoiMapView poiMapView;
    final Bitmap      bitmap;

    BitmapItemOverlay(final PoiMapView poiMapView, final AirportPoint point, final Bitmap bitmap)
    {
    	poiMapView.super(point);
    	this.poiMapView = poiMapView;
        this.bitmap = bitmap;
    }

    @Override
    public boolean d()
    {
        // Does nothing when no handler is set or the point is null, but still reports the tap as
        // handled.
        if (poiMapView.balloonEventHandler != null && this.geoPoint != null)
        {
        	poiMapView.balloonEventHandler.onBalloonItemTapped(this, (AirportPoint) this.geoPoint, poiMapView.createBitmapBalloonOverlay((AirportPoint) this.geoPoint, bitmap));
        }

        return true;
    }
}
