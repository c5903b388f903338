/*
 * Browse screen limited to one POI: the cursor holds only the id stored under poiKey(). When the
 * intent's fbMode equals LocationService.fallbackCode, the intent's POI id, subject id and start
 * page 0 are written to preferences.
 */
package com.velbevik.view.poi;

import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.cursors.SingleIdCursor;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppSession;

@Deprecated
public class BrowseResultPoiGeofenceActivity extends BaseBrowsePoiActivity{

	@Override
	public final CursorProvider createSource() {
		return new SingleIdCursor(preferences.getInt(poiKey()));
	}
	

	@Override
	public final void onPostLoad() {
		super.onPostLoad();
		// After an accommodation change, this screen returns to the guide activity.
		AppNavigator.startGuideActivity(this);
	}
   
	@Override
    protected final void onCreateContent(final Bundle savedInstanceState){
        super.onCreateContent(savedInstanceState);
        if(getIntent().getIntExtra("fbMode", -1) == LocationService.fallbackCode){
        	preferences.setInt(poiKey(), getIntent().getIntExtra("_id", -1));
        	preferences.setInt(subtitle(), getIntent().getIntExtra("ZIDMTRIP", -1));
        	preferences.setInt(description(), 0);
        }
	}

	@Override
	public final String poiKey() {
		// Fixed to this class name, matching activityClass().
		return "id_poi_key_of_br_" + BrowseResultPoiGeofenceActivity.class.getName() + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}

	@Override
	protected final Class<?> activityClass() {
		return BrowseResultPoiGeofenceActivity.class;
	}
}
