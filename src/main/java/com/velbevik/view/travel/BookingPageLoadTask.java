/*
 * Loads the booking ancillary off the main thread, then wires the activity's bookAFlightButton on
 * the main thread. doInBackground only returns what fetchBookingPage gives, an Ancillary or null.
 * onPostExecute touches the activity's views only when the activity is still alive and a row was
 * found. openBookingPage is the static entry the click listener uses to open the ancillary's url
 * in a WebViewDialog.
 */
package com.velbevik.view.travel;

import android.os.AsyncTask;

import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.web.WebViewDialog;

/**
 * Looks up the "booking_page" ancillary and, if present, shows the activity's booking button
 * labelled with its name and opening its URL.
 */
final class BookingPageLoadTask extends AsyncTask {
	
	final GuideLoadVoyageActivity activity;

	BookingPageLoadTask(GuideLoadVoyageActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		// Runs on the worker thread, so it only queries the database and touches no views.
		return fetchBookingPage();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The cast is safe because the background step returns nothing but an Ancillary or null.
		Ancillary result1 = (Ancillary) result;
		super.onPostExecute(result1);
		
		// No booking page, a lookup failure or a finishing activity leaves the button hidden as
		// set in startBackgroundServices.
		if (activity.isFinishing() || result1 == null) {
			return;
		}
		
		// The listener keeps this task and the ancillary, so a later click can reach the activity
		// through the task.
		VoyageItemClickListener clickListener = new VoyageItemClickListener(this, result1);

		activity.bookAFlightButton.setText(result1.name);
		// 0 is View.VISIBLE.
		activity.bookAFlightButton.setVisibility(0x00000000);
		activity.bookAFlightButton.setOnClickListener(clickListener);
	}

	/**
	 * Runs in the background; exceptions are reported and turned into null so onPostExecute skips
	 * the button.
	 */
	private Ancillary fetchBookingPage() {
		try {
			return AncillaryInfo.findAncillaryByType("booking_page"
					, MtripDao.getInstance(activity.getApplicationContext()));
		} catch (Exception e) {
			AppUtils.reportError(e, false);
		}

		return null;
	}

	static void openBookingPage(BookingPageLoadTask task, Ancillary booking) {
		// The URL comes straight from the ancillary row, and -1 and both true flags are passed to
		// WebViewDialog.showWebView as they stand.
		WebViewDialog.showWebView(task.activity.getSupportFragmentManager(), -1, booking.url, true, true);
	}
}
