/*
 * Configures a point-of-interest browse list from its browseType code. createContent turns the
 * code, and for some codes the arguments or location, into the cursor source that feeds the list.
 * getTargetActivity maps the code to a class whose name feeds the tag and position keys. The tag,
 * position, category and date key methods build per-type, per-day string keys ending in the app
 * name from AppSession. onItineraryChanged is forwarded to a parent fragment that listens for it.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.Bundle;

import com.velbevik.cursors.FallbackPoiQuery;
import com.velbevik.cursors.IdQuery;
import com.velbevik.cursors.ItemQuery;
import com.velbevik.cursors.LocationCursorSource;
import com.velbevik.cursors.LocationPoiQuery;
import com.velbevik.cursors.MapPointQuery;
import com.velbevik.cursors.NearbyPoiQuery;
import com.velbevik.cursors.ParsedIdQuery;
import com.velbevik.cursors.SearchPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.cursors.PoiQuery;
import com.velbevik.cursors.SearchPoiQuery;
import com.velbevik.cursors.SingleIdCursor;
import com.velbevik.cursors.AccommodationQuery;
import com.velbevik.cursors.CategoryPoiQuery;
import com.velbevik.tools.AppSession;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poi.OnItineraryChangedListener;
import com.velbevik.view.fragment.dialog2.poi.PoiBaseFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.TripActivity;

public final class PoiBrowseFragment
  extends PoiBaseFragment
  implements OnItineraryChangedListener
{
  protected final Object getItemData()
  {
    // Types 111000, 41000 and 51000 expose location, item id and share id as item data; every
    // other type uses the base value.
    if (this.browseType == 111000) {
      return this.location;
    }
    if (this.browseType == 41000) {
      return this.itemId;
    }
    if (this.browseType == 51000) {
      return this.shareId;
    }
    return super.getItemData();
  }
  
  public final String getTagKey()
  {
	  String className = getTargetActivity().getName();
	  // getInstance is called with the application context, its result unused, before getAppName
	  // is read. The key is KY_KEY_TAG_ followed by the target class name, an underscore and the
	  // app name.
	  AppSession.getInstance(getActivity().getApplicationContext());
	  
    return "KY_KEY_TAG_" + className + "_" + AppSession.getAppName();
  }
  
  protected final Class<?> getTargetActivity()
  {
    Bundle args = getArguments();
    int poiDialogMode = 0;
    // Without arguments the dialog mode stays 0, so only browseType decides.
    if (args != null) {
      poiDialogMode = args.getInt("mode_poi_dialog", 0);
    }
    // browseType is tested before the dialog mode, so a type such as 11000 returns MapViewActivity
    // even when the mode is 21000. Types 161000, 131000 and 41000 return PoiDialogFragment, so the
    // result is not always an activity.
    if (this.browseType == 161000) {
      return PoiDialogFragment.class;
    }
    if (this.browseType == 151000) {
      return GuideBrowserCouponListActivity.class;
    }
    if (this.browseType == 131000) {
      return PoiDialogFragment.class;
    }
    if (this.browseType == 121000) {
      return GuideBrowserListPassTourActivity.class;
    }
    if (this.browseType == 111000) {
      return GuideBrowserNearAccomodationListActivity.class;
    }
    if (this.browseType == 101000) {
      return GuideBrowserGeofenceListActivity.class;
    }
    if (this.browseType == 9100) {
      return MoreSearchPoiListActivity.class;
    }
    if (this.browseType == 71000) {
      return GuideBrowserOnMyWayListActivity.class;
    }
    if (this.browseType == 11000) {
      return MapViewActivity.class;
    }
    if (this.browseType == 31000) {
      return GuideVoyageActivity.class;
    }
    if (this.browseType == 41000) {
      return PoiDialogFragment.class;
    }
    // Mode 21000 or type 51000 leads to the trip screens, picking the map version when tripMap is
    // set.
    if ((poiDialogMode == 21000) || (this.browseType == 51000))
    {
      if (this.tripMap) {
        return TripMapActivity.class;
      }
      return TripActivity.class;
    }
    return GuideBrowserListActivity.class;
  }
  
  public final String getCurrentPositionKey()
  {
	  int type = this.browseType;
	  String className = getTargetActivity().getName();
	  AppSession.getInstance(getActivity().getApplicationContext());
	  
    // For example, type 71000 gives CURRENT_POSITION_POI_71000_ plus the
    // GuideBrowserOnMyWayListActivity class name and the app name.
    return "CURRENT_POSITION_POI_" + type + "_" + className + "_" + AppSession.getAppName();
  }
  
  public final String getCategoryKey()
  {
	  
	  // A dayIndex of -1 yields an empty key. Otherwise type 51000 on day 2 gives
	  // current_category_key_51000_2_ followed by the app name.
	  if (this.dayIndex == -1)
	  {
		  return "";
	  }
	  else
	  {
		  int type = this.browseType;
		  int day = this.dayIndex;
		  AppSession.getInstance(getActivity().getApplicationContext());
		  
	    return "current_category_key_" + type + "_" + day + "_" + AppSession.getAppName();
	  }
	  
  }
  
  public final String getEndDateKey()
  {
	  
	  // Same rule as the category key: -1 gives an empty string, and other days give
	  // optComp_new_enddate_ with type, day and app name.
	  if (this.dayIndex == -1)
	  {
		  return "";
	  }
	  else
	  {
		  int type = this.browseType;
		  int day = this.dayIndex;
		  String app_name = AppSession.getInstance(getActivity().getApplicationContext()).getAppName();
		  
	    return "optComp_new_enddate_" + type + "_" + day + "_" + app_name;
	  }
	  
  }
  
  public final void onDestroy()
  {
    super.onDestroy();
    // Drops the location reference once the fragment is destroyed.
    this.location = null;
  }
  
  public final CursorProvider createContent()
  {
    Bundle args = getArguments();
    // With no arguments, or a type not listed below, the list falls back to a LocationPoiQuery on
    // the current location.
    if (args != null) {
      switch (this.browseType)
      {
      default: 
        break;
      case 9100: 
        return new LocationCursorSource(this.location);
      case 11000: 
        return new SingleIdCursor(this.itemId);
      case 21000: 
        // Type 21000 shows only the single item unless the arguments mark it as hosted in a view
        // pager, where PoiQuery is used.
        if (!args.getBoolean("KY_HAS_VIEW_PAGER")) {
          return new SingleIdCursor(this.itemId);
        }
        return new PoiQuery();
      case 31000: 
        return new AccommodationQuery(this.itemId, this.shareId);
      case 41000: 
        return new ParsedIdQuery();
      case 51000: 
        return new ItemQuery();
      case 61000: 
        return new SingleIdCursor(this.itemId);
      case 71000: 
        return new NearbyPoiQuery(this.location);
      case 101000: 
        return new LocationPoiQuery(this.location);
      case 111000: 
        return new FallbackPoiQuery();
      case 141000: 
        // Type 141000 centres a map point query on the stored latitude and longitude together with
        // the item id.
        return new MapPointQuery(new org.mapsforge.core.model.GeoPoint(this.latitude, this.longitude), this.itemId, 1);
      case 151000: 
        return new CategoryPoiQuery(this.categoryId);
      case 161000: 
        return new IdQuery(this.categoryId);
      case 131000: 
        // Type 131000 uses a map point query around the location when one is known.
        if (this.location != null) {
          return new MapPointQuery(new org.mapsforge.core.model.GeoPoint(this.location), -1, 0);
        }
        // without a known location, falls through to the pass tour query
      case 121000: 
        return new SearchPoiQuery();
      }
    }
    return new LocationPoiQuery(this.location);
  }

  public final void onItineraryChanged()
  {
    // Parents that do not implement the listener get no notification.
    if ((getParentFragment() instanceof OnItineraryChangedListener)) {
      ((OnItineraryChangedListener)getParentFragment()).onItineraryChanged();
    }
  }

	@Override
	public String getStartDateKey() {

		// Start-date counterpart of getEndDateKey, using the optComp_new_startdate_ prefix.
		if (this.dayIndex == -1)
		  {
			  return "";
		  }
		  else
		  {
			  int type = this.browseType;
			  int day = this.dayIndex;
			  String app_name = AppSession.getInstance(getActivity().getApplicationContext()).getAppName();
			  
		    return "optComp_new_startdate_" + type + "_" + day + "_" + app_name;
		  }
	 
	}
}
