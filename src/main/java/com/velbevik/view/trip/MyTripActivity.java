/*
 * Lets the user pick trip dates and start planning, either by adding places by hand or through the
 * genius option. On start, a background task reads the main trip and fills the date fragment with
 * its days. Tapping an option runs handleAction, which validates the picked dates in the
 * background, saves them into the main trip and then routes through onItemSelected with request
 * 1045 to edit mode or the genius screen; invalid dates show a message instead. onActivityResult
 * moves the user on to the trip or map once the main trip has dates.
 */
package com.velbevik.view.trip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;

import java.util.Date;

/**
 * Lets the user pick the trip dates and start planning the trip
 */
@SuppressLint({"WrongViewCast", "StaticFieldLeak"})
public class MyTripActivity extends BaseMtripActivity implements View.OnClickListener, ListDialogFragment.ItemSelectionListener, LoginSelectionFragment.OnSelectionListener {

	// Main trip read at start; validate writes the picked dates into it. If it is still null, the
	// resulting exception is caught and logged in validate, and no action follows.
	private Trip itinerary;
	private TowDateFragment dateFragment;
	private View manualAddView;
	private View geniusView;
	
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		AppSettings.getProductId();
		
		setContentView(R.layout.my_trip_activity);
		ImageView ivHeader = (ImageView) findViewById(R.id.headerIV);
		//Set Image header size
		int headerHeight = getPrefs().screenHeight/3;
		ivHeader.getLayoutParams().height=headerHeight;
		Context context = getApplicationContext();
		AppSession.getInstance(context);
		String appName = AppSession.getAppName();
		String headerFileName = StoragePaths.getInstance(context).appendHeaderSuffix(appName);
		ImageLoader.loadBlurredImage(headerFileName, "graphics", ivHeader, StoragePaths.getInstance(context).getGraphicsPath());

		//Date Fragment
		dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
		//Load trip itinerary action
		View loadBtn = findViewById(R.id.loadTripBtn);
		loadBtn.setVisibility(View.GONE);
		geniusView = findViewById(R.id.geniusLL);
		// The genius option is shown only when the hasGenius setting is true.
		if (GuideCache.get(getApplicationContext()).hasGenius) {
			geniusView.setOnClickListener(this);
		} else {
			geniusView.setVisibility(View.GONE);
		}
		manualAddView = findViewById(R.id.manualyAddPlaceLL);
		manualAddView.setOnClickListener(this);
		
		//Load Main itinerary in background
        @SuppressWarnings("rawtypes")
		AsyncTask checker = new AsyncTask() {

			@Override
			protected final Object doInBackground(Object[] params) {
				return loadTrip();
			}

			@Override
			protected final  void onPostExecute(Object unusedResult) {
				Trip trip = (Trip) unusedResult;
 				super.onPostExecute(trip);
 				if (!isFinishing()) {
 					itinerary = trip;
 					if (itinerary != null && dateFragment != null) {
 						// The start and end days go to the date fragment; this is skipped when
 						// there is no main trip or no fragment was found.
 						dateFragment.showDates(itinerary.getStartDay(), itinerary.getEndDay(), true, getApplicationContext());
 					}
 				}
			}
			
			private Trip loadTrip() {
				Trip itinerary = null;
				try {
					MtripDao dao = MtripDao.getInstance(getApplicationContext());
					itinerary = Trip.getMainTrip(dao); 
				} catch (Exception e) {
					itinerary = null;
				}
				return itinerary;
			}
        };
        checker.execute();
	}
	
	@Override
	public final void handleBackButton() {
		AppNavigator.startGuideActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		itinerary = null;
		dateFragment = null;
		geniusView = null;
		manualAddView = null;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//check result for dates and redirect to planned trip view
		if (requestCode == 30) {
			if (Trip.getMainTrip(MtripDao.getInstance(getApplicationContext())).hasDates()) {
				AppNavigator.openTripOrMap(this, true);
			}
			return;
		}
		
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 30) {
				if (Trip.getMainTrip(MtripDao.getInstance(getApplicationContext())).hasDates()) {
					AppNavigator.openTripOrMap(this, true);
				}
			} else if (requestCode == 34 && data != null) {
				// Request 34 with a facebook-session extra equal to 30 opens the trip or map and
				// closes this screen; -1 is the default when the extra is missing.
				if (data.getIntExtra("facebook-session", -1) == 30) {
					AppNavigator.openTripOrMap(this, true);
					finish();
				}
			}
		}
		if (requestCode == 30 && Trip.getMainTrip(MtripDao.getInstance(getApplicationContext())).hasVisit) {
			AppNavigator.openTripOrMap(this, true);
		} else {
			// Results not handled above go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	// login dialog answer 54: open the trip loading screen once the user is logged in
	@Override
	public final void onSelectionMade(int requestCode, int buttonIdentifier) {
		switch (buttonIdentifier) {
			case 54:
				// Answer 54 opens the load screen only when credentials are stored; otherwise
				// nothing happens.
				if (AppSettings.hasUserCredentials(getApplicationContext())) {
					AppNavigator.openLoadTrip(this);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.loadTripBtn:
				getApplicationContext();
				if (!AppSettings.hasUserCredentials(getApplicationContext())) {
					// Without stored credentials, the login dialog is shown with 54 as both codes,
					// and onSelectionMade continues from the user's answer.
					LoginSelectionDialog.show(getSupportFragmentManager(), 54, 54);
				} else {
					AppNavigator.openLoadTrip(this);
				}
				break;
			case R.id.geniusLL:
				//order genius
				handleAction(12111112);
				break;
			case R.id.manualyAddPlaceLL:
				//manualy add place
				handleAction(12111111);
				break;
			default:
				break;
		}
	}
	
	//Method to handle genius booking and manual add 
	private void handleAction(final int action) {
		// Both option views are disabled in onPreExecute and enabled again in the finally block of
		// onPostExecute while the activity is open, so a second tap cannot start a parallel save.
		AsyncTask<Void, Boolean, DateValidation> checker = new AsyncTask<Void, Boolean, DateValidation>() {

			@Override
			protected final DateValidation doInBackground(Void... params) {
				return validate();
			}

			@Override
			protected final void onPostExecute(DateValidation result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					try {
						// A null result means validation or saving threw; the views are re-enabled
						// and nothing else happens.
						if (result != null) {
							if (result.valid) {
								// Valid dates are routed through onItemSelected with request 1045
								// and the tapped action id, the same path a list dialog choice
								// takes.
								MyTripActivity.this.onItemSelected(1045, action);
							} else {
								AppNavigator.showInfoDialogOnly(MyTripActivity.this, result.message);
							}
						}
					} finally {
						if (geniusView != null) {
							geniusView.setEnabled(true);
						}
						if (manualAddView != null) {
							manualAddView.setEnabled(true);
						}
					}
				}
			}

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				if (geniusView != null) {
					geniusView.setEnabled(false);
				}
				if (manualAddView != null) {
					manualAddView.setEnabled(false);
				}
			}

			private DateValidation validate() {
				DateValidation result = null;
				try {
					result = validateDates();
					// Only valid dates are stored. The fragment's GMT millis are converted to
					// local time and written into the trip before Trip.saveAsMain persists it.
					if (result.valid && dateFragment != null) {
						itinerary.setStartDate(CommonUtils.gmtToLocal(dateFragment.getArrivalMillis()));
						itinerary.setEndDate(CommonUtils.gmtToLocal(dateFragment.getDepartureMillis()));
						Trip.saveAsMain(itinerary, true, MtripDao.getInstance(getApplicationContext()));
					}
				} catch (Exception e) {
					AppUtils.logException(e, false);
					result = null;
				}
				return result;
			}
		};
		checker.execute();
	}

	
	
	/**
	 * Check trip dates 
	 */
	protected final DateValidation validateDates() {
		// The checks run in order, and the first failure sets valid to false along with its
		// message. Passing all of them leaves valid true and the message null.
		DateValidation result = new DateValidation();
		result.valid = true;
		long arrivalMillis = dateFragment.getArrivalMillis();
		long departureMillis = dateFragment.getDepartureMillis();
		// Trip dates not exceeds 30
		if (CommonUtils.absDaysBetween(arrivalMillis, departureMillis) > 30) {
			result.valid = false;
			result.message = getString(R.string.Maximum_duration_of_the_itinerary_is_decimalValue__days____Please_review_your_trip_dates, 30);
			return result;
		}
		
		//check departure not before arrival
		Date departureDate = new Date(departureMillis);
		Date arrivalDate = new Date(arrivalMillis);
		if (departureDate.before(arrivalDate)) {
			result.valid = false;
			result.message = getString(R.string.Your_departure_date_must_be_after_your_arrival_date);
			return result;
		}

		//check trip doesnt start and end same day
		if (CommonUtils.rawDaysBetween(arrivalMillis, departureMillis) < 0.5) {
			result.valid = false;
			result.message = getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods);
			return result;
		}
		return result;
	}
	
	@Override
	public final void onItemSelected(int requestCode, int identifier) {
		switch (requestCode) {
			case 1045:
				switch (identifier) {
					case 12111111:
						// RESULT_OK is set before edit mode opens, so a caller that started this
						// screen for a result sees success.
						setResult(Activity.RESULT_OK);
						AppNavigator.setEditModeAndOpen(this, true);
						break;
					case 12111112:
						// Request 30 is the code onActivityResult checks when the genius screen
						// returns.
						AppNavigator.openTripGenius(this, false, 30);
					default:
				}
				break;
			default:
		}
	}


	// The outcome of validateDates: whether the dates pass, and the message to show when they do
	// not.
	public static final class DateValidation {
		public boolean valid;
		public String message;
	}
}
