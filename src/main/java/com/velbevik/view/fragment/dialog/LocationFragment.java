/*
 * Base dialog fragment for location requests and runtime permissions. While it is resumed, and
 * only if the subclass enables it, a local broadcast receiver listens on the "com.velbevik.dl3"
 * action. That receiver resolves or displays Google Play services errors and otherwise forwards
 * the mode, request code and Location extras to onLocationResult. The permission helpers return
 * 1147 when no request is needed and 1140 when one was started, and onRequestPermissionsResult
 * answers denials with a settings dialog and continues to the camera or storage action when they
 * are granted. isReceiverEnabled must give the same answer in onResume and onPause so registration
 * and unregistration stay paired.
 */
package com.velbevik.view.fragment.dialog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.RoutingOptionsDialog.RoutingOptionsListener;

/**
 *
 * Base class for managing location services and runtime permissions.
 *
 */

public abstract class LocationFragment extends SafeDialogFragment {

	private IntentFilter locationFilter = new IntentFilter(
			"com.velbevik.dl3");
	// receives the feedback broadcasts of the location service
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			try {
				// Broadcasts can arrive while the activity is finishing; the UI calls below need a
				// live activity.
				if (isActivityGone()) {
					return;
				}

				// no intent: report an empty result
				if (intent == null)
					onLocationResult(-1, -1, null);

				else {
					Parcelable errorObj = intent
							.getParcelableExtra("BRODCAST_INFO_INTENT");

					// A ConnectionResult with a resolution starts it for request code 55; without
					// one, its error message is shown, or its toString when the message is blank.
					if (errorObj instanceof ConnectionResult) {

						ConnectionResult connResult = (ConnectionResult) errorObj;
						if (connResult.hasResolution())
							connResult.startResolutionForResult(getActivity(),
									55);

						else {

							if (CommonUtils.isBlank(connResult.getErrorMessage()))
								AppNavigator
										.showInfoDialogOnly((BaseMtripActivity) getActivity(),
												errorObj.toString());

							else
								AppNavigator
										.showInfoDialogOnly((BaseMtripActivity) getActivity(),
												connResult.getErrorMessage());
						}

					} else if (errorObj instanceof Status) {
						// Status errors follow the same rule as ConnectionResult: resolve with
						// code 55 if possible, else show the status message or its toString.
						Status status = (Status) errorObj;
						if (status.hasResolution())
							((Status) errorObj).startResolutionForResult(
									getActivity(),
									55);

						else {

							if (CommonUtils.isBlank(status.getStatusMessage()))
								AppNavigator
										.showInfoDialogOnly((BaseMtripActivity) getActivity(),
												errorObj.toString());

							else
								AppNavigator
										.showInfoDialogOnly((BaseMtripActivity) getActivity(),
												status.getStatusMessage());
						}

					}
					// location result
					else {
						// Missing int extras become -1, and the Location is passed only when the
						// info extra actually holds a Location, otherwise null.
						onLocationResult(
								intent.getIntExtra("fbMode", -1),
								intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1),
								(intent
										.hasExtra("BRODCAST_INFO_INTENT") && errorObj instanceof Location ? (Location) intent
										.getParcelableExtra("BRODCAST_INFO_INTENT")
										: null));
					}
				}
			} catch (Exception e) {
				// Failures while handling a broadcast are reported rather than thrown out of
				// onReceive.
				AppUtils.handleException(e, false);
			}

		}
	};

	public final MtripDao getDaoService() {

		return MtripDao.getInstance(getActivity().getApplicationContext());
	}

	@Deprecated
	public final JournalDao getDaoHelper() {

		// Requires the host activity to be a BaseMtripActivity; any other activity makes this cast
		// throw.
		BaseMtripActivity activity = (BaseMtripActivity) getActivity();
		return activity.getDataManager();
	}

	public final boolean isActivityGone() {
		return (getActivity() == null || getActivity().isFinishing());
	}


	// //////////////////////////// LOCATION RELATED METHODS/////////////

	public abstract boolean isReceiverEnabled();

	/**
	 * Override it to get the location updates received from the broadcast
	 * while the fragment is resumed.
	 */
	public abstract void onLocationResult(int fbMode, int extraLocationRequestCode, Location place);

	/** Handle location permission for API level 23 before requesting location.
	 * @param requestCode code of the permission request
	 * @return 1140 when the permission is requested, 1147 otherwise */
	public final int requestLocationPermission(int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				// The answer arrives in onRequestPermissionsResult under the caller's requestCode;
				// only 5151 and 51 have denial handling there.
				requestPermissions(
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						requestCode);
			} else {
			
				return 1147;
			}
		} else {
			return 1147;
		}

		return 1140;

	}
	/**
	 * Same return convention as requestLocationPermission, but always uses request code 81, whose
	 * grant continues to the TripGenius screen.
	 */
	public final int requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						81);
			} else {
			
				return 1147;
			}
		} else {
			return 1147;
		}

		return 1140;
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		switch (requestCode) {

		// Denial shows the settings dialog only when the system says a rationale should be shown,
		// which is false once the user chose not to be asked again.
		case 5151: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults == null || grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {

				if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
					((BaseMtripActivity) getActivity()).showDialog(
							getString(R.string.Cancel),
							getString(R.string.Settings),
							getString(
									R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
									getString(R.string.app_icone_name)),
							1445);
				}
			}
			break;
		}
		// Unlike 5151, any denial under this code shows the settings dialog.
		case 51: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults == null || grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				((BaseMtripActivity) getActivity()).showDialog(
						getString(R.string.Cancel),
						getString(R.string.Settings),
						getString(
								R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
								getString(R.string.app_icone_name)),
						1445);
			}
			break;
		}
		// Code 12 is the camera request: a grant goes straight on to taking a photo, a denial
		// offers settings with dialog code 1446.
		case 12: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				AppNavigator
						.takeCameraPhotoFromFragment(LocationFragment.this);

			} else {
				((BaseMtripActivity) getActivity()).showDialog(
						getString(R.string.Cancel),
						getString(R.string.Settings),
						getString(
								R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
								getString(R.string.app_icone_name)),
						1446);

			}
			break;

		} case 81: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				AppNavigator
						.openTripGeniusFromFragment(LocationFragment.this);

			} else {
				((BaseMtripActivity) getActivity()).showDialog(
						getString(R.string.Cancel),
						getString(R.string.Settings),
						getString(
								R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
								getString(R.string.app_icone_name)),
						1447);

			}
			break;

		}
		// Other request codes are left to the superclass call above.
		default:
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered with the application context's LocalBroadcastManager, so only broadcasts sent
		// inside this app reach the receiver.
		if (isReceiverEnabled()) {
			LocalBroadcastManager.getInstance(getActivity()
					.getApplicationContext()).registerReceiver(locationReceiver,
					locationFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isReceiverEnabled())
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).unregisterReceiver(
				locationReceiver);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationFilter = null;
		locationReceiver = null;
	}

	/**
	 * The parent fragment is preferred over the activity; null when neither implements
	 * RoutingOptionsListener.
	 */
	public final RoutingOptionsListener getLocationCallbacks() {

		if (getParentFragment() instanceof RoutingOptionsListener)
			return (RoutingOptionsListener) getParentFragment();
		else if (getActivity() instanceof RoutingOptionsListener)
			return (RoutingOptionsListener) getActivity();
		else
			return null;
	}

	public final void startLocationService(int extraRequestCode, boolean requestRoute) {


		// The request is made only when this fragment registers its receiver, the condition
		// checked in onResume.
		if (isReceiverEnabled())
			LocationService.requestLocation(
					(BaseMtripActivity) getActivity(), requestRoute, 
					extraRequestCode);

	}

}
