/*
 * Shows the POIs of one itinerary subject, loaded by a background PoiLoadTask, as text markers
 * drawn from an inflated layout into bitmaps. Item markers are cached by type code, and default
 * markers by an int key, in two SparseArrays that destroy empties. Tapping a marker balloon passes
 * the point to the balloon event handler together with a label overlay; tapping that label clears
 * the overlays. showLocation turns auto-centering off, moves the position balloon and centers on
 * the location when one is given.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.markers.MarkerViewFactory;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;

public final class ItineraryMapView extends PoiPositionOverlay {
  public ItineraryMapView(Context context, MtripDao database, int subjectId, ArrayList<Integer> subjectIds, String label) {
    super(context, database);
    cachedDrawables = new SparseArray<Drawable>();
    typeDrawables = new SparseArray<Drawable>();
    this.subjectIds = subjectIds;
    this.subjectId = subjectId;
    this.label = label;
  }

  /**
   * Renders the marker off screen. It inflates the layout, sets color, font and text, and lays the
   * view out at its measured size. The drawing cache is then copied into a new bitmap before
   * caching is turned off, because turning it off releases the cache bitmap.
   */
  public static Drawable createMarkerDrawable(String text, Context context) {
    View view = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.marker_itinerary_layout, null);
    AppUtils.prepareView(view);
    MarkerItineraryVector markeritineraryvector = (MarkerItineraryVector)view.findViewById(R.id.markerVector1);
    markeritineraryvector.setMarkerColor(AppUtils.getColor(context, R.color.map_unselected_color));
    markeritineraryvector.setTypeFace(FontProvider.getMtripSubjectsFont(context));
    markeritineraryvector.setText(text);
    view.measure(android.view.View.MeasureSpec.getSize(view.getMeasuredWidth()), android.view.View.MeasureSpec.getSize(view.getMeasuredHeight()));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.setDrawingCacheEnabled(true);
    BitmapDrawable bitmapdrawable = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(view.getDrawingCache()));
    view.setDrawingCacheEnabled(false);
    return org.mapsforge.android.maps.c.c.a(bitmapdrawable);
  }

  public final void showLocation(Location location, String balloonText, int category, int iconCode, String iconName, boolean updateMap) {
    setAutoCenter(false);
    // The balloon is updated even when location is null. In that case only the centering below is
    // skipped.
    showBalloon(balloonText).updatePosition(location, getCachedIcon(category, iconCode, iconName), updateMap, false);
    if(location != null)
    {
      centerMap(location.getLatitude(), location.getLongitude());
    }
  }

  protected final ItemOverlay<AirportPoint> createPoiBalloonOverlay(AirportPoint airportpoint)
  {
    return new ItemOverlay(airportpoint) {
      public final Drawable getMarker(a_2 geopoint)
      {
        AirportPoint point = (AirportPoint)geopoint;
        // The name is reloaded from the database each time this marker is requested, and it
        // overwrites the point's poiName.
        point.poiName = Poi.loadPoiName(point.poiId, database);
        // Only type code 900000 gets the highlighted balloon; every other code gets the plain one.
        if(point.typeCode == 900000)
        {
          return MarkerViewFactory.createHighlightedBalloonDrawable(point, ItineraryMapView.this.getProjection(), ItineraryMapView.this.getContext());
        } else
        {
          return MarkerViewFactory.createBalloonDrawable(point, ItineraryMapView.this.getProjection(), ItineraryMapView.this.getContext());
        }
      }

      public final boolean onTap()
      {
        BalloonEventHandler balloonEventHandler2 = balloonEventHandler;
        if(balloonEventHandler2 != null && geoPoint != null) {
          balloonEventHandler2.onItemTapped((AirportPoint)geoPoint);
        }
        return true;
      }
    };
  }

  public final PoiItemOverlay createItemOverlay(AirportPoint airportpoint)
  {
    return new PoiItemOverlay(airportpoint) {
      public final Drawable createMarker(AirportPoint point) {
        int typeCode = point.typeCode;
        String text = point.name;
        // A type code of zero or less gives no marker (null). So does any call after destroy,
        // which matters because destroy sets typeDrawables to null.
        if(typeCode > 0 && !ItineraryMapView.this.isDestroyed())
        {
          // Cached per type code, not per point: every point sharing a code shows the first
          // point'text name as its label.
          Drawable drawable = typeDrawables.get(typeCode);
          if(drawable == null)
          {
            // Codes 900000 and 900002 share this branch. For 900002 the label becomes "!", while
            // 900000 keeps the point's name. Every other code also uses its name, so the
            // difference lies only in the label text.
            if(typeCode != 900000 && typeCode != 900002)
            {
              drawable = createMarkerDrawable(text, ItineraryMapView.this.getContext());
            } else
            {
              Context context = ItineraryMapView.this.getContext();
              if(typeCode == 900002)
              {
                text = "!";
              }
              drawable = createMarkerDrawable(text, context);
            }
            typeDrawables.put(typeCode, drawable);
          }
          return drawable;
        }
        return null;
      }

      public final boolean onBalloonTap()
      {
        BalloonEventHandler balloonEventHandler1 = balloonEventHandler;
        if(balloonEventHandler1 != null)
        {
          a_2 geopoint = geoPoint;
          if(geopoint != null)
          {
            // The handler receives this overlay, the tapped point and a new label overlay built
            // from the point's poi and name. Tapping that label clears every overlay on the view.
            balloonEventHandler1.onBalloonItemTapped(this, (AirportPoint)geopoint,
                new ItemOverlay((AirportPoint)geopoint) {
              public final Drawable getMarker(a_2 item)
              {
                AirportPoint airportPoint = (AirportPoint)item;
                return MarkerViewFactory.createLabelDrawable(airportPoint.poi, airportPoint.name, ItineraryMapView.this.getContext());
              }

              public final boolean onTap()
              {
                ItineraryMapView.this.clearOverlays();
                return true;
              }
            });
          }
        }
        return true;
      }
    };
  }

  /**
   * Any load still running is cancelled before a new one starts, so only the newest task publishes
   * its items.
   */
  public final void loadPois(boolean loadFavs, boolean needReload) {
    if(loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    loadTask = new PoiLoadTask(this);
    loadTask.execute(new Void[0]);
  }

  protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint airportpoint)
  {
    return new ItineraryPoiOverlay(airportpoint);
  }

  // One shared marker per key, created on first request
  Drawable getCachedMarker(int key)
  {
    // Every key gets the same default marker design, but each key keeps its own instance once
    // created.
    Drawable drawable = cachedDrawables.get(key);
    if(drawable == null)
    {
      drawable = MarkerViewFactory.createDefaultMarker(getContext());
      cachedDrawables.put(key, drawable);
    }
    return drawable;
  }

  public final void destroy()
  {
    // The parent is torn down first and then both caches are emptied. typeDrawables is also set to
    // null, so only the isDestroyed check in createMarker keeps later marker requests away from
    // it.
    super.destroy();
    settings = null;
    cachedDrawables.clear();
    if(typeDrawables != null)
    {
      typeDrawables.clear();
    }
    typeDrawables = null;
  }

  public final void refreshFavorites() {
  }

  /**
   * Adds nothing to PoiOverlay; createOverlayForItem returns one of these for each item.
   */
  class ItineraryPoiOverlay extends PoiOverlay
  {
    ItineraryPoiOverlay(AirportPoint airportpoint)
    {
      super(airportpoint);
    }
  }
  
  /**
   * Holds the most recent load task; loadPois cancels it and replaces it on every call.
   */
  AsyncTask<Void, Void, Boolean> loadTask;
  final SparseArray<Drawable> cachedDrawables;
  SparseArray<Drawable> typeDrawables;
  ArrayList<Integer> subjectIds;
  /**
   * PoiLoadTask loads nothing while this is negative, so the overlay then receives an empty list.
   */
  int subjectId;
  final String label;
}
