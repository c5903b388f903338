/*
 * Shows the main trip's itinerary as a pager with one page per day, plus labels for the current
 * day's short weekday name and day of month. startBackgroundServices loads the trip, builds the
 * views and adapter, and wires the buttons. When the pager settles, the selected page becomes the
 * trip's current day and is saved through MtripDao. Reordering runs at once when a usable location
 * is known. Otherwise it waits for a location result tagged with the reorder button's id, runs
 * DayPlanner in an AsyncTask and then dismisses the loading dialog. Dialog results and visit or
 * period callbacks rebuild the adapter and keep the current page.
 */
package com.velbevik.view.trip;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.gps.LocationCache;
import com.velbevik.itinerary.DayPlanner;
import com.velbevik.model.Trip;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.trip.TripActivitySwitchFragment;
import com.velbevik.view.trip.dialog.SwitchDayDialog;
import com.velbevik.view.trip.dialog.SwitchOrderDialog;
import com.velbevik.view.trip.dialog.SwitchPoiDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TripActivitySwitchActivity extends BaseLocationActivity implements SwitchPoiDialog.Callback2
{
private TextView dayNumberView;
private TextView        dateView;
/**
 * Position used for reordering: taken from LocationCache on click or from onLocationResult, and
 * read by the background task.
 */
public Location      location;
private ViewPager       pager;
/**
 * Main trip, loaded in startBackgroundServices and null again after onDestroy; the adapter's page
 * count and the date labels both read it.
 */
Trip trip;


@Override
public final void onResult2(final int dialogId, final String fragmentTag, final Object result) {
	super.onResult2(dialogId, fragmentTag, result);

	// Dialog ids 1048 and 1049 rebuild the pager; other ids reach only the superclass.
	switch (dialogId) {
		case 1048:
		case 1049:
			refreshPager();
			break;
	}
}


/**
 * A new adapter discards every page fragment, so pages are rebuilt from current data. The index is
 * saved first because a new adapter starts the pager at its first page; on day 3, index 2 is
 * restored.
 */
private void refreshPager() {
	final int currentItem = this.pager.getCurrentItem();
	this.pager.setAdapter(new DayPagerAdapter(getSupportFragmentManager()));
	this.pager.setCurrentItem(currentItem);
}


/**
 * Created in startBackgroundServices; if creation throws they stay null and updateDateLabels does
 * nothing.
 */
private SimpleDateFormat weekdayFormat = null;
private SimpleDateFormat dayFormat = null;

@Override
protected final void startBackgroundServices(final Bundle savedInstanceState) {
	super.startBackgroundServices(savedInstanceState);
	Analytics.logActivityView("Switch itinerary");
	trackScreenView("Itinerary/List", true, false);

	// Loaded before refreshPager, because the adapter's getCount reads the trip.
	this.trip = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext()));

	setContentView(R.layout.trip_activity_switch_activity);
	org.mapsforge.b.a.a_2.c().a(true);
	findViewById(R.id.mapIcon1).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			AppNavigator.openTripMapSwitch(TripActivitySwitchActivity.this);
		}
	});

	// A failure here is swallowed, so the screen still opens without date labels.
	try
	{
		this.dayFormat = new SimpleDateFormat("dd", AppSettings.getLocale(getApplicationContext()));
		this.weekdayFormat = new SimpleDateFormat("EEE", AppSettings.getLocale(getApplicationContext()));
	}
	catch (final Exception e) {
	}

	this.dateView = ((TextView) findViewById(R.id.dateTV));
	this.dayNumberView = ((TextView) findViewById(R.id.dayNumberTV));

	this.pager = ((ViewPager) findViewById(R.id.viewpager));

	// Leaves a 10-pixel gap between pages, drawn with the row background.
	this.pager.setPageMargin(10);
	this.pager.setPageMarginDrawable(R.drawable.bkg_row_items);

	refreshPager();
	updateDateLabels();

	this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		boolean movingForward;
		int scrollPosition = -1;
		int selectedPage = 0;


		// Tracks the swipe direction
		public void onPageScrolled(final int pageNumber, final float offset, final int offsetPixels) {
			if ((this.scrollPosition != pageNumber) && (this.scrollPosition != -1)) {
				this.scrollPosition = pageNumber;
			}
			else {
				this.scrollPosition = -1;
			}
			if (pageNumber > this.scrollPosition) {
				this.movingForward = true;
			}
			else if (pageNumber < this.scrollPosition) {
				this.movingForward = false;
			}
		}


		public void onPageSelected(final int pageNumber) {
			this.selectedPage = pageNumber;
		}


		public void onPageScrollStateChanged(final int state) {
			// SCROLL_STATE_IDLE means the pager has settled. The day is stored only then, not on every
			// scroll frame.
			final boolean scrolling = (state != ViewPager.SCROLL_STATE_IDLE);

			if (!scrolling) {
				// Page indexes are zero-based and day numbers one-based, so page 0 stores day 1
				// and page 4 stores day 5.
				TripActivitySwitchActivity.this.trip.currentDayNumber = (this.selectedPage + 1);

				Trip.setCurrentDayInRange(MtripDao.getInstance(TripActivitySwitchActivity.this.getApplicationContext()), TripActivitySwitchActivity.this.trip.currentDayNumber, TripActivitySwitchActivity.this.trip.dbId, TripActivitySwitchActivity.this.trip.shareId);

				updateDateLabels();
			}
		}
	});
	findViewById(R.id.orderReorderLL).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// With startingPointEnabled the order dialog opens instead of reordering by location.
			if (!GuideCache.get(getApplicationContext()).startingPointEnabled) {
				if (TripActivitySwitchActivity.this.location == null) {
					TripActivitySwitchActivity.this.location = LocationCache.getInstance().getFreshLocation();
				}
				// Reorders at once only when a location exists and isAtDestination accepts it.
				// Otherwise LocationService is asked for a fix, with the button id as request code
				// so that onLocationResult can match the answer.
				if ((TripActivitySwitchActivity.this.location != null) && isAtDestination(TripActivitySwitchActivity.this.location, MtripDao.getInstance(getApplicationContext()), false)) {
					AppNavigator.showListDialog(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary), R.string.Please_wait_while_we_re_order_your_trip_itinerary);
					reorderItinerary();
				}
				else {
					AppNavigator.showListDialog(getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary), R.string.Please_wait_while_we_re_order_your_trip_itinerary);
					LocationService.startServiceWithRequest(TripActivitySwitchActivity.this, true, R.id.orderReorderLL);
				}
			}
			else {
				SwitchOrderDialog.open(getSupportFragmentManager());
			}
		}
	});


	findViewById(R.id.switchDayLL).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SwitchDayDialog.open(getSupportFragmentManager());
		}
	});


	// Opens on the stored day, converted back to an index: day 1 opens page 0.
	this.pager.setCurrentItem(this.trip.currentDayNumber - 1);
}


/**
 * Returns without change before setup, after onDestroy, or when the trip has no current date.
 * "EEE" gives the short weekday name and "dd" the zero-padded day, such as 07, both in the locale
 * from AppSettings.
 */
void updateDateLabels() {
	if ( (this.dayFormat == null) || (this.weekdayFormat == null) || (this.dateView == null) || (this.dayNumberView == null) || (this.trip == null) ) {
		return;
	}

	final Date date = this.trip.getCurrentDate();
	if (date == null) {
		return;
	}

	this.dateView.setText(this.weekdayFormat.format(date));
	this.dayNumberView.setText(this.dayFormat.format(date));
}


/**
 * DayPlanner is built off the UI thread from a freshly loaded main trip and the stored location;
 * nothing is planned when location is null. onPostExecute skips UI work if the activity is
 * finishing and otherwise dismisses the loading dialog.
 */
void reorderItinerary() {
	new AsyncTask<Void, Void, Boolean>() {

		@Override
		protected void onPostExecute(final Boolean status) {
			super.onPostExecute(status);
			if (TripActivitySwitchActivity.this.isFinishing()) {
				return;
			}
			TripActivitySwitchActivity.this.matches("Itinerary", "Order", "", true);
			AlertDialogFragment.dismissLoading(getSupportFragmentManager());
		}


		@Override
		protected Boolean doInBackground(final Void... voids) {
			if (TripActivitySwitchActivity.this.location != null) {
				new DayPlanner(getApplicationContext(), Trip.getMainTrip(MtripDao.getInstance(getApplicationContext())), MtripDao.getInstance(getApplicationContext()), new org.mapsforge.a.a.a_2(TripActivitySwitchActivity.this.location));
			}
			return true;
		}

	}.execute(new Void[0]);
}


@Override
public void onLocationResult(final int requestOrigin, final int requestCode, final Location location) {
	// Results for other request codes are ignored, so only the reorder button's request continues
	// here.
	if (R.id.orderReorderLL != requestCode) {
		return;
	}

	try {
		// With true as the last argument, a result that isAtDestination accepts is stored and the
		// reorder runs.
		if (isAtDestination(location, MtripDao.getInstance(getApplicationContext()), true)) {
			this.location = location;
			reorderItinerary();
		} else {
			// With no fix, a new location request goes out before the wait dialog is dismissed.
			if (location == null) {
				requestLocationUpdate(R.id.orderReorderLL);
				runOnUiThread(this.refreshRunnable);
			} else {
				runOnUiThread(this.refreshRunnable);
			}

		}

	} catch (final Exception e) {
		// Any exception from the check still dismisses the wait dialog, so it is not left open.
		runOnUiThread(this.refreshRunnable);
	}

}


// Dismisses the wait dialog unless the activity is finishing
private final Runnable refreshRunnable = new Runnable() {


	public final void run() {
        		if (isFinishing()) {
        			return;
        		}
        		AlertDialogFragment.dismissLoading(getSupportFragmentManager());
	}
};


/**
 * Fields are cleared after the superclass cleanup; updateDateLabels and getCount check for null
 * and do nothing when they are cleared.
 */
protected void onDestroy()
{
	super.onDestroy();

	this.location = null;
	this.trip = null;
	this.pager = null;
	this.dateView = null;
	this.dayNumberView = null;
	this.dayFormat = null;
	this.weekdayFormat = null;
}


public final Trip getTrip() {
	return this.trip;
}


public final class DayPagerAdapter extends FragmentStatePagerAdapter {

	public DayPagerAdapter(final FragmentManager fragmentManager) {
		super(fragmentManager);
	}


	/**
	 * POSITION_NONE makes the pager treat every old page as gone, so changed trip data reaches all
	 * pages.
	 */
	public int getItemPosition(final Object object) {
		return POSITION_NONE;
	}


	/**
	 * The trip's day count is cast to int; without a trip the pager has no pages.
	 */
	public final int getCount() {
		if (TripActivitySwitchActivity.this.trip != null) {
			return (int) TripActivitySwitchActivity.this.trip.computeDayCount();
		}
		return 0;
	}


	/**
	 * Each page gets a new fragment holding its zero-based index under "num".
	 */
	public final Fragment getItem(final int object) {
		final Fragment fragment = new TripActivitySwitchFragment();
		final Bundle args = new Bundle();
		args.putInt("num", object);
		fragment.setArguments(args);
		return fragment;
	}
}


@Override
public final void handleBackButton() {
	// Back opens the trip screen through AppNavigator.
	AppNavigator.openTrip(this, true);
}


public final void onVisitUpdated() {
	refreshPager();
}


public final void onVisitDeleted() {
	refreshPager();
	GuideUtils.showShortToastById(this, R.string.Removed_from_your_itinerary);
}


/**
 * A changed period can move the current date and change the day count, so both the labels and the
 * pages are refreshed.
 */
public final void onPeriodUpdated() {
	updateDateLabels();
	refreshPager();
}

}
