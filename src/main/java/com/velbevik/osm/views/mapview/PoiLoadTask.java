package com.velbevik.osm.views.mapview;

import android.os.AsyncTask;

import com.velbevik.dao.MapPoiDao;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.GuideCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the subject's POIs off the UI thread and hands them to the owner's primary overlay.
 */
final class PoiLoadTask extends AsyncTask<Void, Void, Boolean> {
  PoiLoadTask(ItineraryMapView itinerarymapview) {
    owner = itinerarymapview;
  }

  protected Boolean doInBackground(Void params[])
  {
    return loadInBackground();
  }

  protected void onPostExecute(Boolean loaded)
  {
    // Swaps in the items and redraws only if loading succeeded and the view is still live; a
    // cancelled task or destroyed owner is skipped.
    if(loaded.booleanValue() && !isCancelled() && !owner.isDestroyed() && owner.primaryOverlay != null)
    {
      owner.primaryOverlay.setItems(loadedItems);
      owner.getOverlayController().l();
    }
  }

  private Boolean loadInBackground() {
    boolean poiLimit;
    List itemList;
    try {
      // Synchronized because the DAO fills the list from this background thread while the overlay
      // may read it.
      itemList = Collections.synchronizedList(new ArrayList());
      // A negative subjectId loads nothing and sets an empty list.
      if (owner.subjectId >= 0)
      {
        poiLimit = false;
        // poiLimit is true once the zoom is more than 5 levels below the maximum; e.g. max 18 and
        // current 12 gives true.
        if(owner.getMapViewPosition().b() < owner.getZoomLevelMax() - 5)
        {
          poiLimit = true;
        }
        if(GuideCache.get(owner.getApplicationContext()).cityFilter)
        {
          MapPoiDao.loadSubjectPois(BoundingBox.current(owner.database), owner.subjectId, itemList, owner.subjectIds, owner, poiLimit,
              owner.database);
        } else
        {
          MapPoiDao.loadSubjectPois(owner.getMapViewPosition().a(), owner.subjectId, itemList, owner.subjectIds, owner, poiLimit,
              owner.database);
        }
      }
      loadedItems = itemList;
    }catch (Exception e) {
      return false;
    }
    return true;
  }

  final ItineraryMapView owner;
  private List loadedItems;
}
