/*
 * Base activity that receives location results as local broadcasts with action "com.velbevik.dl3",
 * only between onResume and onPause. startLocationService asks LocationService for a fix; the
 * broadcast that comes back carries either a failure, which is resolved through Google Play
 * services or shown in a dialog, or a result handed to the subclass through onLocationResult.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

public abstract class BaseLocationActivity extends BaseMtripActivity {

	private IntentFilter locationIntentFilter = new IntentFilter("com.velbevik.dl3");

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			try {

				if (null != intent) {
					new StringBuilder("starting dealing with BroadcastReceiver in BaseLocationFragment ").append(intent.getIntExtra("fbMode", -1));
					AppUtils.logDebug();
				}
				// Broadcasts arriving while the activity is finishing are dropped.
				if (isFinishing()) {
					return;
				}
				Location loc = null;
				if (null != intent) {
					Parcelable parcView = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
					// A failure is signalled either by the fbMode code 233542343 or by a
					// ConnectionResult or Status in the extra.
					boolean isFailed = intent.getIntExtra("fbMode", -1) == 233542343
							|| parcView instanceof ConnectionResult
							|| (parcView instanceof Status);

					if (isFailed) {
						// onLocationRequestDone runs for every failure before any resolution, and
						// is the only call when the failure code came without a parcelable.
						onLocationRequestDone();
						if (null == parcView) {
							return;
						}
						if (parcView instanceof ConnectionResult) {
							ConnectionResult ex = ((ConnectionResult) parcView);
							if (ex.hasResolution()) {
								// A resolvable error starts the Play services resolution with
								// request code 55; otherwise the error message, or the object's
								// text when the message is blank, is shown in a dialog.
								ex.startResolutionForResult(BaseLocationActivity.this, 55);

							} else {
								if (!CommonUtils.isBlank(ex.getErrorMessage())) {
									AppNavigator.showInfoDialogOnly(BaseLocationActivity.this, ex.getErrorMessage());
								} else {
									AppNavigator.showInfoDialogOnly(BaseLocationActivity.this, parcView.toString());
								}
							}
						} else if (parcView instanceof Status) {
							Status ex = ((Status) parcView);
							if (ex.hasResolution()) {
								((Status) parcView).startResolutionForResult(BaseLocationActivity.this, 55);
							} else {
								if (!CommonUtils.isBlank(ex.getStatusMessage())) {
									AppNavigator.showInfoDialogOnly(BaseLocationActivity.this, ex.getStatusMessage());
								} else {
									AppNavigator.showInfoDialogOnly(BaseLocationActivity.this, parcView.toString());
								}
							}
						}

					} else {
						// fbMode is passed as the request origin; the location is the extra only
						// when it is a Location, otherwise null.
						onLocationResult(intent.getIntExtra("fbMode", -1), intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1), (null != parcView && parcView instanceof Location) ? (Location) parcView : loc);
					}

				} else {
					// A null intent reports -1 for both values and no location.
					onLocationResult(-1, -1, null);
				}

			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The receiver was already unregistered in onPause, which runs before onDestroy, so
		// nulling the fields leaves no registration behind.
		locationReceiver = null;
		locationIntentFilter = null;

	}

	/*
	 * RequestCode for location. -1 means no location request was done.
	 */
	public abstract void onLocationResult(int requestOrigin, int requestCode, Location location);

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregistration in onPause, so results broadcast while paused are not
		// delivered.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver, locationIntentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);

	}

	@Override
	public final void startLocationService(final int requestCode, boolean force) {
		// The force flag and request code are passed on unchanged; the broadcast's
		// LOCATION_SERVICE_REQUEST_CODE extra is what onLocationResult receives as requestCode.
		LocationService.startServiceWithRequest(this, force, requestCode);

	}

	public void onLocationRequestDone() {
	}

	// no usable position came back: offer the location settings
	protected final void showLocationError() {
		showGpsDialog(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
	}
}
