/*
 * Hosts the guide home screen and handles what comes back to it from permission prompts, location
 * requests and a geofence result. startBackgroundServices tags analytics and crash reports, splits
 * the guide cell background colour into red, green and blue, and sets the layout that holds the
 * guide fragment. The later callbacks either find that fragment by its id and ask it to reload, or
 * run the camera and location permission checks in ActivityActions again. Location answers close
 * the waiting dialog, then open augmented reality or the nearby dialog.
 */
package com.velbevik.view.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;

@SuppressWarnings("deprecation")
public class GuideActivity extends BaseLocationActivity implements LabelSource, ScrollViewParallaxAnim.ScrollListener, ListDialogFragment.ItemSelectionListener {
	/**
	 * onDestroy clears these view references once the activity is gone.
	 */
	private View headerView;
	private View footerView;
	private View contentView;
	/**
	 * Each channel of the guideCellBkg colour, from 0 to 255, is filled in
	 * startBackgroundServices.
	 */
	private int actionBarColorRed;
	private int actionBarColorGreen;
	private int actionBarColorBlue;

	@Override
	protected void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);

		Analytics.logActivityView("Guide");
		String aLogKey = this.getClass().getName();

		EmptyHolder aLogHolder = new EmptyHolder();

		Context context = getApplicationContext();
		// The try covers the tracking call and the session and locale reads, so if any of them
		// fails the colour split and the layout below still run.
		try {
			String screenTitle = "Guide";
			trackScreenView(screenTitle, true, false);
			Crashlytics.setString("current", AppSession.getInstance(context).getAppName());
			Crashlytics.setString("language", AppSettings.getLocale(context).getLanguage());
		} catch (Exception e) {
			// crash report tagging is optional
		}

		int bkgColorCode = AppUtils.getColor(context, R.color.guideCellBkg);
		// For example, the colour 0xFF336699 gives red 0x33 (51), green 0x66 (102) and blue 0x99
		// (153); the 0xFF masks drop the alpha byte.
		actionBarColorRed = (bkgColorCode >> 16) & 0xFF;
		actionBarColorGreen = (bkgColorCode >> 8) & 0xFF;
		actionBarColorBlue = (bkgColorCode >> 0) & 0xFF;
		// The view lookups below, and the guideFragment lookups in the result callbacks, all need
		// this layout to be set first.
		setContentView(R.layout.guide_activity);
		TextView backBtn = (TextView) findViewById(R.id.backBtn);
		// backBtn is hidden only when the layout has one.
		if (backBtn != null) {
			backBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public String title() {
		return null;
	}

	@Override
	public String shortTitle() {
		return null;
	}

	@Override
	public String subtitle() {
		String name = GuideAdsActivity.class.getName();
		// The key is built from GuideAdsActivity's class name and the session app name, in the
		// form KY_CURRENT_SUBJECT_<class name>_<app name>; description uses the same parts.
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}

	@Override
	public void handleBackButton() {
		// Back only finishes: the stored preferences (the database's done flag, language,
		// geofence flags) stay for the next start.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		headerView = null;
		footerView = null;
		contentView = null;
	}

	@Override
	public String description() {
		String name = GuideAdsActivity.class.getName();
		return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getInstance(getApplicationContext()).getAppName();
	}

	@Override
	public void onScroll(int offset) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 45535 is the code the augmented reality path uses and 45525 the code the nearby path
		// uses (see onLocationResult); when either returns, its permission check runs again so
		// that flow carries on.
		if (requestCode == 45535) {
			ActivityActions.checkCameraPermission(GuideActivity.this);
		} else if (requestCode == 45525) {
			ActivityActions.checkLocationPermission(GuideActivity.this);
		} else if (requestCode == 55) {
			try {
				// The two flags are always set as opposites. RESULT_OK marks geofencing as active
				// with no issue; any other result marks it inactive with an issue.
				prefs.setBoolean("IS_GEOFENCE_AS_ISSUE", resultCode != RESULT_OK);
				prefs.setBoolean("IS_GEOFENCE_ACTIVED", resultCode == RESULT_OK);
				// The cast and the reload sit inside the try, so a missing fragment or one of
				// another type goes to handleException instead of crashing.
				GuideActivityFragment frag = (GuideActivityFragment) getSupportFragmentManager().findFragmentById(R.id.guideFragment);
				frag.reloadData();
			} catch (Exception e) {
				AppUtils.handleException(e, false);
			}
		}
	}

	/** A city picked in the home's city filter (CityListDialog, 1050) is saved by the list; the home reloads. */
	@Override
	public void onItemSelected(int reqId, int id) {
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.guideFragment);
		// instanceof is false for null, so a missing fragment is skipped without error.
		if (reqId == 1050 && frag instanceof GuideActivityFragment) {
			((GuideActivityFragment) frag).reloadData();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0] is checked; a null or empty array counts as denied.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			// On a grant the same check runs again to move its flow on: 52 leads to the location
			// check, and 54 and 55 lead to the camera check.
			case 52: {
				ActivityActions.checkLocationPermission(this);
				break;
			}
			case 54:
			case 55: {
				ActivityActions.checkCameraPermission(GuideActivity.this);
				break;
			}
			}
		} else {
			// An empty or denied result shows a settings dialog. Its ids, 1445 for location and
			// 1446 for camera, tell the later dialog callback which one was shown.
			// 54 is the augmented reality request, which asks for the camera or the location: the
			// text follows the permission asked.
			if (requestCode == 54 && permissions != null && permissions.length > 0 && "android.permission.CAMERA".equals(permissions[0])) {
				// For example, a denied 54 for android.permission.CAMERA becomes 55 and shows
				// dialog 1446, while a denied 54 for location stays 54 and shows dialog 1445.
				requestCode = 55;
			}
			switch (requestCode) {
			case 52:
			case 54: {
				showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445);
				break;
			}
			case 55: {
				showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446);
				break;
			}
			}
		}
	}

	@Override
	public void onLocationResult(int sourceActivityRequestCode, int resultCode, Location location) {
		// The result is compared with 45535, the code the augmented reality path passes to
		// requestLocationUpdate; augmented reality opens only when isAtDestination accepts the
		// location.
		if (resultCode == 45535) {
			WaitingDialog.dismiss(getSupportFragmentManager());
			if (isAtDestination(location, MtripDao.getInstance(getApplicationContext()), true)) {
				AppNavigator.openAugmentedReality((Activity) this);
			} else {
				showLocationError();
			}
		} else if (resultCode == 45525) {
			WaitingDialog.dismiss(getSupportFragmentManager());
			if (isAtDestination(location, MtripDao.getInstance(getApplicationContext()), true)) {
				NearbyDialogFragment.showDialog(getSupportFragmentManager());
			} else {
				// On the nearby path, the error shows only when no location came back; a location
				// that is not at the destination just closes the waiting dialog.
				if (location == null) {
					showLocationError();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationService.noOp();
	}

	@Override
	public void onLocationRequestDone() {
		// The waiting dialog closes whenever a location request finishes, whatever the result.
		WaitingDialog.dismiss(getSupportFragmentManager());
	}
}
