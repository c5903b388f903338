/*
 * Works like the base date pair, but its pickers open with a start and end bound. The bounds come
 * from the main voyage's dates, loaded by an AsyncTask once the activity exists. Until that task
 * finishes both bounds are 0, and afterwards -1 stands for a missing bound.
 */
package com.velbevik.view.component.calendar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.VoyageQueries;

import java.util.Date;

/**
 * Limits the range offered by the date pickers to dates loaded in the
 * background.
 */
public class TowDateTravelLimitedFragment extends TowDateFragment {

	private long limitStartMillis;
	private long limitEndMillis;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// Replaces the listeners set by setClickEnabled in the base onCreateView; a later change
		// of click state through showDates installs the base, unbounded listeners again.
		root.findViewById(R.id.dateTripArrivalLL).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppNavigator.showDateRangeWithBounds(getChildFragmentManager(), true, arrivalMillis, false,
						limitStartMillis, limitEndMillis);
			}
		});
		root.findViewById(R.id.dateTripDepartureLL).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppNavigator.showDateRangeWithBounds(getChildFragmentManager(), false, departureMillis, false,
						limitStartMillis, limitEndMillis);
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task is not cancelled when the fragment goes away; onPostExecute checks
		// isActivityUnavailable before writing.
		new AsyncTask<Void, Void, Date[]>() {

			@Override
			protected Date[] doInBackground(Void... params) {
				return loadLimitDates();
			}

			private Date[] loadLimitDates() {
				try {
					MtripDao dao = MtripDao.getInstance(getActivity().getApplicationContext());
					// Any exception, including one from a missing activity, yields null and so no
					// bounds.
					return VoyageQueries.loadMainVoyage(dao).dates;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Date[] limit) {
				super.onPostExecute(limit);
				if (isActivityUnavailable()) {
					return;
				}
				// -1 when a limit is not defined
				limitStartMillis = -1;
				limitEndMillis = -1;
				if (limit != null) {
					// Index 0 is the start bound and index 1 the end bound; a null element leaves
					// its bound at -1.
					if (limit[0] != null) {
						limitStartMillis = limit[0].getTime();
					}
					if (limit[1] != null) {
						limitEndMillis = limit[1].getTime();
					}
				}
			}

		}.execute();
	}

}
