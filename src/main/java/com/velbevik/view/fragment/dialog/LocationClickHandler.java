package com.velbevik.view.fragment.dialog;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.AppNavigator;

/**
 * Class used to handle click on {@link RouteUserFragment#currentLocationButton}
 */
final class LocationClickHandler implements OnClickWhenDisableButton.OnClickWhenEnabledListener {
	
	/**
	 * The {@link RouteUserFragment} that uses {@link RouteUserFragment#currentLocationButton}
	 */
	private final RouteUserFragment fragment;

	/**
	 * CTOR
	 * @param fragment The {@link RouteUserFragment} that uses {@link RouteUserFragment#currentLocationButton}
	 */
	public LocationClickHandler(RouteUserFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean canClick() {
		// The button is disabled at the start, and is enabled again only on the path that returns
		// false. Every path that returns true leaves it disabled until a later fix re-enables it.
		fragment.currentLocationButton.setEnabled(false);

		// 1140 and 1149 end the click here. 1149 also asks the user to allow location access in
		// the app settings.
		switch (((BaseMtripActivity)fragment.getActivity()).requestLocationPermission(true, 51)) {
			case 1140:
				
				return true;
				
			case 1149: {
				
				AppNavigator.showOkDialog(
						fragment.getActivity().getSupportFragmentManager(), 
						fragment.getString(R.string.Cancel), 
						fragment.getString(R.string.Settings), 
						fragment.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, fragment.getString(R.string.app_icone_name)), 
						1445, 
						null
				);
				
				return true;
			}
		}
		
		if (fragment.location == null) {
			// no location yet
			
			if (fragment.gpsFragment != null) {
				// Waits for a fix under this button's id, so the route starts when the result
				// arrives.
				fragment.gpsFragment.startWaiting(false, R.id.currentLocationBtn);
			}
			return true;
		}
		
		// confirm that location is not too close to destination first..
		boolean tooClose = ((BaseMtripActivity)fragment.getActivity()).checkLocation(fragment.location);
		if (tooClose) {
			return true;
		}
		
		fragment.currentLocationButton.setEnabled(true);
		return false;
	}
}
