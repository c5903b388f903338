/*
 * Hosts the exploration map and decides where back navigation leads based on the map mode stored
 * in settings. The mode is read once when the layout is set.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import org.mapsforge.a.a.a_2;

public class MapViewActivity extends BaseMtripActivity {

	private NavigationMode mode;

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		setContentView(R.layout.map_view_exploration_activity);
        // Uses EXPLORATION's code when no mode is stored.
        mode = NavigationMode.fromCode(AppSettings.getMapMode2(getApplicationContext(), NavigationMode.EXPLORATION.code));
	}

	@Override
	public final void handleBackButton() {
		Fragment frg = getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment);

		// The fragment must implement DialogActionListener. When its onAccept returns true the
		// back press is consumed and nothing else happens.
		if (frg == null || !((BaseMtripFragment.DialogActionListener)frg).onAccept())
		{
			if (mode != null) {
		        // STREETS resets the map mode setting and then loads the trip.
		        // LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME opens the guide and returns without
		        // loading the trip. Any other mode just loads the trip.
		        switch (mode) {
				case STREETS:
					AppSettings.setMapModeFor(2, -1, getApplicationContext());
					break;
				case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
					AppNavigator.startGuideActivity(this);
					return;
		        }
			}
	        AppNavigator.loadTripFromDao(this, MtripDao.getInstance(getApplicationContext()));
	    }
	}

	 @Override
	 protected void onDestroy() {
	 	super.onDestroy();
	 	this.mode = null;

		 // With the city filter on, BoundingBox.current is called on a background thread. Its
		 // result is not kept, and failures are only logged.
		 if (GuideCache.get(getApplicationContext()).cityFilter) {
             new AsyncTask<Void, Void, Void>() {
                 @Override
                 protected Void doInBackground(Void[] params) {
                    loadBox();
                    return null;
                 }
                 private Void loadBox(){

                     try {
                         BoundingBox.current(MtripDao.getInstance(getApplicationContext()));
                     }
                     catch (Exception e) {
                         AppUtils.logException(e, false);
                     }
                     return null;
                 }
             }.execute();
		 }
	 }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
            // Request codes 645 and 923 with RESULT_OK reopen the map in ROUTAGE mode. The start
            // point comes from the returned extras, with -500 as the default for a missing value.
            if (requestCode == 645 || requestCode == 923) {
            	double latitude = data.getDoubleExtra("start_lat", -500);
             	double longitude = data.getDoubleExtra("start_lon", -500);
                AppNavigator.openMapWithPoi(AppSettings.getEndPoiId(getApplicationContext()),
            			new a_2(latitude, longitude), NavigationMode.ROUTAGE, MapViewActivity.this);
            }
        }

		// Runs for every result, after any routing navigation.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
