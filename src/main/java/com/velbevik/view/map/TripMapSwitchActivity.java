/*
 * A trip map variant with its own layout that reports TripMapActivity as its activity class. It
 * clears its stored view keys on back and returns to either the trip or the trip switch screen,
 * depending on whether the loaded session has a visit.
 */
package com.velbevik.view.map;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;

/**
 * map activity, from which you can see a trip road book on it
 */

public class TripMapSwitchActivity
	extends TripMapActivity
{

	@Override
	public final Class getActivityClass()
	{
		return TripMapActivity.class;
	}

	@Override
    protected final int getLayoutId() {
		return R.layout.trip_map_switch_activity;
	}

	@Override
	public final void handleBackButton()
	{
        // Clears the prefs entries named by these five keys before leaving.
        prefs.removeKeys(getPoiKey(), zoomKey(), subtitle(), getSelectionKey(), description());

		// A missing session or one without a visit reloads the trip. Otherwise the trip switch
		// opens.
		if (this.tripSession == null || // data not retrieved
			!this.tripSession.hasVisit)
        {
            AppNavigator.loadTripFromDao(this, MtripDao.getInstance(getApplicationContext()));
        }
        else
        {
        	AppNavigator.openTripSwitch(this);
        }
	}

	@Override
	protected final void exitEditMode()
	{
		// The edit flag is cleared before navigating, so the next screen sees edit mode off.
		prefs.setBoolean("trip_is_edit_mode", false);
		AppNavigator.openTripSwitch(this);
	}
}
