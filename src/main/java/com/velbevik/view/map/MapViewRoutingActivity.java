/*
 * Hosts the routing map and chains the topic pickers: choosing a subject opens its category
 * dialog, and choosing a category opens the trip dialog for that pair. Back navigation is the same
 * as for the exploration map, but only runs when AppNavigator reports it handled the press.
 */
package com.velbevik.view.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;

public class MapViewRoutingActivity
	extends BaseMtripActivity
	implements SubjectCategoryDialog.CategorySelectionListener, SubjectListDialog.OnSubjectSelectedListener
{
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	 }

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		// The layout is set here rather than in onCreate.
		setContentView(R.layout.map_view_routing_activity);
		if (!isFinishing()) {
		    // Tracks the screen view only when the activity is not already finishing.
		    trackScreenView("Map", true, false);
		}
	}

	@Override
	public final void handleBackButton() {
		Fragment frg = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
		// The fragment must implement DialogActionListener. If its onAccept returns true the press
		// is consumed.
		if (frg == null || !((BaseMtripFragment.DialogActionListener)frg).onAccept()) {

	    	if (AppNavigator.handleBackPressed(this, getSupportFragmentManager()))
		    {
		        // The mode is read from settings on each press, with EXPLORATION's code as the
		        // default.
		        NavigationMode mode = NavigationMode.fromCode(AppSettings.getMapMode2(getApplicationContext(), NavigationMode.EXPLORATION.code));
		        // STREETS resets the map mode and then loads the trip.
		        // LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME starts the guide and returns. Other
		        // modes just load the trip.
		        switch (mode) {
				case STREETS:
					AppSettings.setMapModeFor(2, -1, getApplicationContext());
					break;
				case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
					AppNavigator.startGuideActivity(this);
					return;
		        }
		        AppNavigator.loadTripFromDao(this,  MtripDao.getInstance(getApplicationContext()));
		    }
		}
	 }

	@Override
	public final void onSubjectSelected(int subjId) {
		SubjectCategoryDialog.showForSubject(getSupportFragmentManager(), subjId);
	}

	@Override
	public final void onCategorySelected(int subjId, int categId) {
		// Passes -1 for the first and fourth arguments; only the subject and category are given.
		AppNavigator.showTripDialog(-1, subjId, categId, -1, getSupportFragmentManager());
	}
}
