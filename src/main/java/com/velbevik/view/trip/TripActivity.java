/*
 * Hosts the trip layout and decides where the back button leads. handleBackButton maps an action
 * number from chooseAction to a navigation call run on the UI thread. onActivityResult opens the
 * route map to the stored end place when request 645 or 923 returns OK with data. Adding
 * accommodation recreates the screen, while updates and deletions change nothing here.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;

public class TripActivity extends BaseMtripActivity implements AccoSearchFragment.AccoActionListener {

	@Override
	public final void handleBackButton() {

		// The choice is made in the background and applied in onPostExecute on the UI thread; a
		// number without a matching case does nothing.
		AsyncTask<Object, Object, Integer> checker = new AsyncTask<Object, Object, Integer>() {
			@Override
			protected final Integer doInBackground(Object[] params) {
				return chooseAction();
			}

			@Override
			protected final void onPostExecute(Integer action) {
				super.onPostExecute(action);
				switch (action) {
					case 1:
						AppNavigator.openExplorationMap(TripActivity.this);
						return;
					case 2:
						finish();
						return;
					case 3:
						AppNavigator.openTravelLogin(TripActivity.this, 44);
						return;
					case 4:
						AppNavigator.openVoyage(TripActivity.this);
						return;
					case 5:
						AppNavigator.openSuggestedItinerary(TripActivity.this);
						return;
					case 6:
						AppNavigator.openSplashNoFinish(TripActivity.this);
						return;
					case 7:
						AppNavigator.startGuideActivity(TripActivity.this);
						return;
					case 8:
						AppNavigator.loadTripFromDao(TripActivity.this, MtripDao.getInstance(getApplicationContext()));
						return;
					default:
				}
			}

			private Integer chooseAction() {
				try {
					// chooseAction returns 5, so the back button opens the suggested itinerary
					// screen.
					return 5;
				} catch (Exception e) {
					AppUtils.logException(e, false);
					return 8;
				}
			}
		};
		checker.execute();
	}

	
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		getClass().getName();
		new EmptyHolder();
		try {
			setContentView(R.layout.trip_activity);
		} catch (Exception e) {
			AppUtils.logException(e, false);
			// If the layout fails to inflate, the error is logged and the guide screen opens
			// instead.
			AppNavigator.startGuideActivity(TripActivity.this);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && (requestCode == 645 || requestCode == 923) && data != null) {
			// Both request codes open the route map to the end place, starting from the returned coordinates;
			// -500.0 is used when an extra is missing, since it lies outside any real latitude or
			// longitude.
			AppNavigator.openMapWithPoi(AppSettings.getEndPoiId(getApplicationContext()), new org.mapsforge.a.a.a_2(data.getDoubleExtra("start_lat", -500.0), data.getDoubleExtra("start_lon", -500.0)), NavigationMode.ROUTAGE, TripActivity.this);
		} 
		// The base class receives every result, including the two request codes handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onAccoAdded() {
		// Recreating the activity rebuilds the layout and its fragments after accommodation is
		// added.
		recreateActivity();
	}

	@Override
	public final void onAccoUpdated() {}

	@Override
	public final void onAccoDeleted() {}
}
