/*
 * A position map view that keeps a from item and a to item on its secondary overlay and shows a
 * location balloon. Its marker bitmaps are drawn from the large itinerary layout. The constructor
 * renders one default marker. showLocation renders one marker per icon key and caches it in
 * drawableCache, and destroy empties that cache and drops the default marker. Per-item overlays
 * consume taps without forwarding them.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.overlay.ListOverlay;
import com.velbevik.osm.views.overlay.TextOverlay;
import com.velbevik.tools.AppUtils;

import java.util.List;

public final class OsmMapView extends PoiPositionOverlay
{
	public OsmMapView(Context context, MtripDao database)
	{
		super(context, database);
        Context context1;
        BitmapDrawable bitmapdrawable;
        // The default marker is rendered once, with the subject color. It follows the same steps
        // as showLocation: inflate, color, measure, lay out, then copy the drawing cache into a
        // new bitmap.
        context1 = getContext();
        View inflate = ((LayoutInflater)context1.getSystemService("layout_inflater")).inflate(R.layout.marker_itinerary_big_layout, null);
        AppUtils.prepareView(inflate);
        ((MarkerItineraryVector) inflate.findViewById(R.id.markerVector1))
                .setSubjectMarkert(AppUtils.getColor(context, R.color.gh_subject_un_selected_center));
        inflate.measure(android.view.View.MeasureSpec.getSize(inflate.getMeasuredWidth()), android.view.View.MeasureSpec.getSize(inflate.getMeasuredHeight()));
        inflate.layout(0, 0, inflate.getMeasuredWidth(), inflate.getMeasuredHeight());
        inflate.setDrawingCacheEnabled(true);
        bitmapdrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(inflate.getDrawingCache()));
        inflate.setDrawingCacheEnabled(false);
        defaultDrawable = org.mapsforge.android.maps.c.c.a(bitmapdrawable);
	}

	protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint airportpoint)
	{
		return new OsmMapView.OsmPoiOverlay(airportpoint);
	}

	protected final ListOverlay createPrimaryOverlay()
	{
		return new ListOverlay(17, 6);
	}

	public final void refreshFavorites()
	{
	}

	/**
	 * Removing and then re-adding each item moves it to the end of the list, or appends it if it
	 * is absent, without duplicating it. For example, [to, a] becomes [to, a, from] and then [a,
	 * from, to], so the to item always ends last. After that the overlay controller is called.
	 */
	protected final synchronized void loadPoisAsync()
	{
		List itemlist = secondaryOverlay.getItems();
		if(fromItem != null)
		{
			itemlist.remove(fromItem);
			itemlist.add(fromItem);
		}
		if(toItem != null)
		{
			itemlist.remove(toItem);
			itemlist.add(toItem);
		}
		getOverlayController().l();
	}

    public final void destroy()
    {
        super.destroy();
        settings = null;
        drawableCache.clear();
        defaultDrawable = null;

    }
	
	/**
	 * The cache is keyed by iconKey alone, so markerColor and markerText count only on the first
	 * call for a key. A later call with the same key but different text reuses the first bitmap.
	 */
	public final void showLocation(Location location, String balloonText, int iconKey, int markerColor, String markerText, boolean flag)
	{
		TextOverlay textoverlay = showBalloon(balloonText);
		BitmapDrawable bitmapdrawable;
        Drawable drawable;
		if(drawableCache.indexOfKey(iconKey) >= 0)
		{
			drawable = drawableCache.get(iconKey);
		} else
		{
			Context context1 = getContext();
			View inflate = ((LayoutInflater)context1.getSystemService("layout_inflater")).inflate(R.layout.marker_itinerary_big_layout, null);
			AppUtils.prepareView(inflate);
            ((MarkerItineraryVector) inflate.findViewById(R.id.markerVector1)).setMarkerLabel(markerColor, markerText);
			inflate.measure(android.view.View.MeasureSpec.getSize(inflate.getMeasuredWidth()), android.view.View.MeasureSpec.getSize(inflate.getMeasuredHeight()));
			inflate.layout(0, 0, inflate.getMeasuredWidth(), inflate.getMeasuredHeight());
			inflate.setDrawingCacheEnabled(true);
			bitmapdrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(inflate.getDrawingCache()));
			inflate.setDrawingCacheEnabled(false);
			// The wrapped drawable is cached and also used for this first call;
			// later calls with the same key get the cached one.
			drawable = org.mapsforge.android.maps.c.c.a(bitmapdrawable);
			drawableCache.put(iconKey, drawable);
		}
		// Unlike ItineraryMapView, both flags are passed as true here, and the map is not
		// explicitly centered afterwards.
		textoverlay.updatePosition(location, drawable, true, true);
	}
	
	
	class OsmPoiOverlay extends PoiOverlay
	{

		/**
		 * Returns true without calling any handler, so taps on these items are consumed and
		 * ignored.
		 */
		public final boolean onTap()
		{
			return true;
		}

		OsmPoiOverlay(AirportPoint airportpoint)
		{
			super(airportpoint);
		}
	}	
	
	/**
	 * Final and shared across calls; destroy empties it but never replaces it.
	 */
	private final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();
	Drawable defaultDrawable;
}
