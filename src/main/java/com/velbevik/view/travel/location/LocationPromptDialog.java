/*
 * Shows a dialog whose whole view, when tapped, requests location permission with request code 52
 * and reacts to the returned code. showLocationPrompt dismisses any dialog under the class-name
 * tag before showing a new one, so calls through it leave one copy on screen. The receiver is
 * turned off and location results are ignored, so the tap handling is the dialog's only effect.
 */
package com.velbevik.view.travel.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

public class LocationPromptDialog extends LocationFragment  {

	public static void showLocationPrompt(FragmentManager fm) {
		DialogResultHelper.dismissByTag(fm, LocationPromptDialog.class.getName());
		new LocationPromptDialog().show(fm, LocationPromptDialog.class.getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.remenber_ship_location_dialog, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLocationPromptAction(LocationPromptDialog.this);
			}
		});
	}

	@Override
	public final boolean isReceiverEnabled() {
		return false;
	}

	@Override
	public final void onLocationResult(int mode, int requestCode, Location loc) {}
	
	// Requests location access and reacts to the result.
	private static void onLocationPromptAction(LocationPromptDialog d) {
    // Codes 1140 and 1148 end the tap with nothing further done. Code 1149 shows an OK dialog
    // pointing to the app's settings, with request 1445. Any other code checks the location
    // settings and dismisses this dialog when that check returns false.
    int err = d.requestLocationPermission(52);
    if (err == 1140 || err == 1148) {
      // nothing to do for these results
    } else if (err == 1149) {
      Context c = d.getActivity().getApplicationContext();
      AppNavigator.showOkDialog(d.getActivity().getSupportFragmentManager(),
    		  c.getString(R.string.Cancel),
              c.getString(R.string.Settings),
              c.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
              c.getString(R.string.app_icone_name)),
              1445,
              null);
    } else {
    	// The host activity must be a BaseMtripActivity, or this cast throws.
    	if(!((BaseMtripActivity)d.getActivity()).ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
			d.dismiss();
    	}
    }
	}
	
}
