/*
 * Hosts one of three screens in a single container, chosen by an int intent extra: the guide home
 * fragment, the trip screen or the map. Startup follows the guide home activity: analytics and
 * crash report tags, the background colour split into channels, then the container layout and one
 * fragment transaction. Denied permissions show the location or camera settings dialogs. Location
 * answers are ignored, apart from closing the waiting dialog when a request finishes.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.trip.TripFragment;

@SuppressWarnings("deprecation")
public class GuideD1Activity extends BaseLocationActivity implements ScrollViewParallaxAnim.ScrollListener {

	/**
	 * onDestroy clears these view references.
	 */
	private View headerView;
	private View footerView;
	private View contentView;
	private int actionBarColorRed;
	private int actionBarColorGreen;
	private int actionBarColorBlue;

	@Override
	public void handleBackButton() {
		// Back only finishes; the stored preferences stay, as on the guide home.
		finish();
	}

	@Override
	public void onScroll(int offset) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationService.noOp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.headerView = null;
		this.footerView = null;
		this.contentView = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Grants re-run the permission checks as on the guide home. When a request is denied, code
		// 54 always shows the location dialog (1445), even if the camera was the permission asked
		// for.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 52: {
				ActivityActions.checkLocationPermission(this);
				break;
			}
			case 54:
			case 55: {
				ActivityActions.checkCameraPermission(this);
				break;
			}
			}
		} else {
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
	protected void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		
		Analytics.logActivityView("Guide");
		String aLogKey = this.getClass().getName();

		EmptyHolder aLogHolder = new EmptyHolder();
		
		Context context = getApplicationContext();
		// If tracking or the session or locale reads fail, the exception is swallowed so the
		// layout and fragment setup below still run.
		try {
			String screenTitle = "Guide";
			trackScreenView(screenTitle, true, false);
			Crashlytics.setString("current", AppSession.getInstance(context).getAppName());
			Crashlytics.setString("language", AppSettings.getLocale(context).getLanguage());
		} catch (Exception e) {
			// crash report tagging is optional
		}

		int bkgColorCode = AppUtils.getColor(context, R.color.guideCellBkg);
		// For example, 0xFF336699 splits into 51, 102 and 153; the alpha byte is dropped.
		actionBarColorRed = (bkgColorCode >> 16) & 0xFF;
		actionBarColorGreen = (bkgColorCode >> 8) & 0xFF;
		actionBarColorBlue = (bkgColorCode >> 0) & 0xFF;
		// This layout must contain fragment_container_main, which the transaction below targets.
		setContentView(R.layout.guide_activity_container_d1);

		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragMgr.beginTransaction();

		// the extra selects which screen is hosted
		switch (getIntent().getIntExtra("facebook-session", -1)) {
		case 1: {
			fragmentTransaction.replace(R.id.fragment_container_main, new GuideActivityFragment());
			break;
		}
		case 2: {
			fragmentTransaction.replace(R.id.fragment_container_main, new TripFragment());
			break;
		}
		case 3: {
			fragmentTransaction.replace(R.id.fragment_container_main, new MapFragment());
			break;
		}
		}

		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onLocationResult(int sourceActivityRequestCode, int resultCode, Location location) {
		
	}

	@Override
	public void onLocationRequestDone() {
		WaitingDialog.dismiss(getSupportFragmentManager());
	}
}
