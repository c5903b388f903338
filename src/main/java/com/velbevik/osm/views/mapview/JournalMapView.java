/*
 * Shows the journal entries of one day on a POI map. Setting the date clears the primary overlay's
 * item list and has the journal DAO refill it for that day, then redraws. Tapping a balloon shows
 * a thumbnail overlay for items with type code 900002, loaded by the item's poiName. Any other
 * item gets a plain balloon overlay.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velbevik.dao.MtripDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.markers.MarkerViewFactory;
import com.velbevik.osm.views.overlay.ItemOverlay;

import org.mapsforge.a.a.a_2;

import java.util.List;

public final class JournalMapView extends PoiMapView {

	public JournalMapView(Context context, MtripDao database, JournalDao journdao) {
		super(context, database);
		journalDao = journdao;
	}

	public final void setCurrentDate(long date)
	{
		currentDate = date;
		// Passing true for needReload makes each date change redraw at once.
		loadPois(false, true);
	}

	public final void loadPois(boolean loadFavs, boolean needReload)
	{
		// The overlay's own list is cleared in place and handed to the DAO to refill, so no new
		// list is created. With needReload false, the items change but nothing is redrawn here.
		List itemlist = primaryOverlay.getItems();
		itemlist.clear();
		journalDao.addMapItemsForDay(currentDate, itemlist, this);
		if(needReload)
		{
			redraw();
		}
	}

	protected final ItemOverlay<AirportPoint> createBalloonOverlayItem(AirportPoint airportpoint)
	{
		return new ItemOverlay(airportpoint)
		{
			public final Drawable getMarker(a_2 geopoint)
			{
				return MarkerViewFactory.createBalloonDrawable((AirportPoint)geopoint, JournalMapView.this.getProjection(), JournalMapView.this.getContext());
			}

			public final boolean onTap()
			{
				BalloonEventHandler balloonEventHandler2 = balloonEventHandler;
				if(balloonEventHandler2 != null && geoPoint != null)
				{
					balloonEventHandler2.onItemTapped((AirportPoint)geoPoint);
				}
				return true;
			}
		};
	}

	protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint airportpoint)
	{
		return null;
	}

	public final PoiItemOverlay createItemOverlay(AirportPoint airportpoint)
	{
		return new PoiItemOverlay(airportpoint)
		{
			public final boolean onBalloonTap()
			{
				BalloonEventHandler balloonEventHandler2 = balloonEventHandler;
				if(balloonEventHandler2 != null && geoPoint != null)
				{
					// The thumbnail is loaded from the journal DAO on each tap, keyed by the
					// point's poiName rather than its id.
					if(((AirportPoint)geoPoint).typeCode == 900002)
					{
						balloonEventHandler2.onBalloonItemTapped(this, (AirportPoint)geoPoint, createBitmapBalloonOverlay((AirportPoint)geoPoint, journalDao.loadThumbnail(((AirportPoint)geoPoint).poiName, JournalMapView.this.getApplicationContext())));
					} else
					{
						balloonEventHandler2.onBalloonItemTapped(this, (AirportPoint)geoPoint, createBalloonOverlayItem((AirportPoint)geoPoint));
					}
				}
				return true;
			}
		};
	}

	/**
	 * Starts at 0, so a loadPois call before setCurrentDate asks the DAO for items of date 0.
	 */
	private long currentDate;
	final JournalDao journalDao;
}
