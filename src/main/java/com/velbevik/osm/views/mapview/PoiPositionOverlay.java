/*
 * POI map view whose showSingleItem puts the given POI into primaryOverlay, opens its balloon when
 * a handler is set, and then calls getMapViewPosition().b with the POI. createOverlayForItem
 * returns null for every item.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.tools.AppUtils;

import java.util.List;

public class PoiPositionOverlay extends PoiMapView {
	
	public PoiPositionOverlay(Context context, MtripDao dao) {
		super(context, dao);
	}

	@Override
	public final boolean showSingleItem(Poi poi) {
		if (poi != null && poi.i()) {
			try {
				AirportPoint item = new AirportPoint(poi);
				ItemOverlay itemOverlay = new ItemOverlay(item);
				// add to overlay
				List<ItemOverlay> items = this.primaryOverlay.e();
				// Removing an equal item first keeps one copy in the list, placed at the end.
				items.remove(itemOverlay);
				items.add(itemOverlay);
				this.primaryOverlay.a(itemOverlay);

				// show poi
				if (this.balloonEventHandler != null) {
					this.balloonEventHandler.a(itemOverlay, item, createPoiBalloonOverlay(item));
				}
				getMapViewPosition().b(poi);
				return true;
			} catch (Exception e) {
				// A failure is logged and the method returns false, as it does for a null poi.
				AppUtils.logException(e, false);
			}
		}
		return false;
	}

	@Override
	protected org.mapsforge.android.maps.c.f createOverlayForItem(
			com.velbevik.osm.airport.AirportPoint item) {
		return null;
	}
	
}
