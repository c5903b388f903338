/*
 * Lets the user step back and forth through the distinct calendar days that have journal entries.
 * A loader reads entry times from the trip session's cursor on a background thread. It normalizes
 * each time to its day and drops repeats, and it records in selectedIndex where the requested day
 * first appears. onLoadFinished hands the list and that index to the pager, which shows the day of
 * month and the short weekday. The pager saves the shown day under "KY_T_J_D" so the next
 * onActivityCreated starts there, and reports each step to the host or else to the activity.
 */
package com.velbevik.view.component.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.datepicker.DateChangeListener;
import com.velbevik.view.component.pager.ListPager;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JournalDateFragment extends BaseMtripFragment implements
		LoaderManager.LoaderCallbacks<ArrayList<Date>> {

	private TextView dateText;
	private TextView dayNumberText;
	private JournalDatePager<Date> pager;
	/**
	 * Index of the requested day inside the loaded list, or -1 when it was not found; written by
	 * the background load and read in onLoadFinished.
	 */
	private int selectedIndex = -1;
	/**
	 * When null, notifications go to the hosting activity instead, which must then implement
	 * DateChangeListener or the cast fails.
	 */
	private DateChangeListener host;

	private final class JournalDatePager<T extends Date> extends ListPager<T> {

		public JournalDatePager(View previousIV, View nextIv) {
			super(previousIV, nextIv);
		}

		@Override
		public final void setItems(ArrayList<T> items, int position) {
			// The base call clamps an out-of-range position to 0. The guard below checks the
			// caller's position, not the clamped one, so an out-of-range position leaves the text
			// views unchanged.
			super.setItems(items, position);
			if (isActivityUnavailable() || items == null || items.size() == 0
					|| items.size() <= position) {
				return;
			}
			showDate(items.get(position));
		}

		private void showDate(T date) {
			if (date != null) {
				dateText.setText(dd.format(date));
				dayNumberText.setText(EEE.format(date));
			}
			// Saves the current item's millis so that the next onActivityCreated loads starting at
			// this day.
			activityHelper.setLong("KY_T_J_D", pager.getCurrent().getTime());
		}

		@Override
		protected final void bindViews(View previousIV, View nextIv) {
			// Runs from the ListPager constructor; the two colors set after the base call replace
			// the ones it resolved.
			super.bindViews(previousIV, nextIv);
			this.enabledColor = AppUtils.getColor(getActivity()
					.getApplicationContext(),
					R.color.pref_tint_btn_switch_with_container_off);
			this.disabledColor = AppUtils.getColor(getActivity()
					.getApplicationContext(), R.color.light_light_gray);
		}

		@Override
		public final void onMovedPrevious() {
			showDate(getCurrent());
			// Moving back reports onDateSettled, while moving forward below reports
			// onDateSwipedBack; both pass the new position.
			notifyHostFirst(this.getPosition());
		}

		@Override
		public final void onMovedNext() {
			showDate(getCurrent());
			notifyHostSecond(this.getPosition());
		}

		@Override
		public final void setNextEnabled(View nextView, boolean enabled) {
			nextView.setEnabled(enabled);
		}

		@Override
		public final void setPreviousEnabled(View previousView, boolean enabled) {
			previousView.setEnabled(enabled);
		}
	};

	private SimpleDateFormat dd;
	private SimpleDateFormat EEE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both formatters need activityHelper.locale and must exist before the first load
		// finishes, since showDate uses them: dd gives the two-digit day of month, EEE the short
		// weekday name.
		dd = new SimpleDateFormat("dd", activityHelper.locale);
		EEE = new SimpleDateFormat("EEE", activityHelper.locale);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the loader with id 0 so a load still running cannot deliver to this destroyed
		// fragment.
		getLoaderManager().destroyLoader(0);
		dateText = null;
		dayNumberText = null;
		if (pager != null) {
			// clear empties the list object the loader returned, not just the pager's reference to
			// it.
			pager.clear();
			pager = null;
		}
		host = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.trip_date_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		dateText = (TextView) view.findViewById(R.id.dateTV);
		dayNumberText = (TextView) view.findViewById(R.id.dayNumberTV);
		pager = new JournalDatePager<Date>(
				view.findViewById(R.id.previousDateBtn),
				view.findViewById(R.id.nextDateBtn));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = new Bundle();
		// Starts at the day that showDate last saved under this key.
		long start = activityHelper.getLong("KY_T_J_D");

		args.putSerializable("date", new Date(start));
		// initLoader reuses an existing loader with id 0, for example after a configuration
		// change, and then ignores these args; reloadForDate is the way to load for another day.
		getLoaderManager().initLoader(0, args, this);
	}

	@Override
	public Loader<ArrayList<Date>> onCreateLoader(int id, final Bundle args) {
		return new AsyncTaskLoader<ArrayList<Date>>(getContext()) {

			@Override
			public ArrayList<Date> loadInBackground() {
				return loadDates();
			}

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not start a load on its own, so every start runs a full new
				// query with no cached result.
				forceLoad();
			}

			private ArrayList<Date> loadDates() {
				ArrayList<Date> dates = new ArrayList<Date>();
				Cursor cursor = null;
				try {
					// Without a date an empty list comes back, and the pager then keeps what it
					// already showed.
					Serializable requested = args.getSerializable("date");
					if (requested == null || isActivityUnavailable()) {
						return dates;
					}

					// Reset for each load so an index from an earlier request cannot leak into
					// this result.
					selectedIndex = -1;
					cursor = getTripSession().getEntryDatesCursor();
					MapMarker marker = new MapMarker(0);
					Calendar cal = Calendar.getInstance();
					// The requested date and each row's date pass through CommonUtils helpers
					// before equals, so both must come out in the same normalized form to match.
					Date requestedDate = CommonUtils.truncateToDay((Date) requested);
					Date normalizedDate = null;

					while (cursor != null && cursor.moveToNext()
							&& !isActivityUnavailable()) {

						// Column 1 of each row is read as a long and routed through the reused
						// marker to get a Date.
						marker.setDate(cursor.getLong(1));
						cal.setTimeInMillis(marker.getDate().getTime());
						CommonUtils.clearTimeOfDay(cal);
						normalizedDate = cal.getTime();
						// Example: rows at 09:00 and 18:00 of one day and 10:00 of the next,
						// requesting the next day: the first two give one entry at index 0, the
						// third is checked while size is 1, so selectedIndex becomes 1.
						if (selectedIndex == -1
								&& normalizedDate.equals(requestedDate)) {
							// this date is first seen here and will be added at the
							// end of the distinct dates, therefore store that index
							selectedIndex = dates.size();
						}
						// contains is a linear scan, so each day appears once however its rows are
						// ordered, and the list keeps the order of first appearance.
						if (!dates.contains(normalizedDate)) {
							// add the distinct dates
							dates.add(normalizedDate);
						}
					}

				} catch (Exception e) {
					// Any failure returns the days gathered so far instead of propagating.
					AppUtils.logException(e, false);
				} finally {
					AppUtils.closeQuietly(cursor);
				}
				return dates;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Date>> loader,
			ArrayList<Date> data) {
		if (isActivityUnavailable()) {
			return;
		}
		if (pager == null) {
			return;
		}
		// -1, meaning the requested day was absent, falls back to the first day.
		pager.setItems(data, Math.max(0, selectedIndex));
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Date>> loader) {
		if (isActivityUnavailable()) {
			return;
		}
	}

	public final void notifyHostFirst(int position) {
		if (host != null) {
			host.onDateSettled(position);
		} else
			((DateChangeListener) getActivity()).onDateSettled(position);

	}

	public final void notifyHostSecond(int position) {
		if (host != null) {
			host.onDateSwipedBack(position);
		} else
			((DateChangeListener) getActivity()).onDateSwipedBack(position);
	}

	public final int getSelectedIndex() {
		// Gives -1 before onViewCreated and after onDestroy, and 0 while no list has been loaded
		// yet.
		return pager == null ? -1 : pager.getPosition();
	}

	public final Date getSelectedDate() {
		return pager == null ? null : pager.getCurrent();
	}

	/**
	 * Moves to position i and updates dateText and dayNumberText
	 * 
	 * @param i
	 */
	public final void selectPosition(int i) {
		if (pager == null) {
			return;
		}
		// Goes through setItems, so the text views and the saved day update, but neither host
		// method is called.
		pager.setPosition(i);
	}

	public final void reloadForDate(Date date) {
		Bundle args = new Bundle();
		args.putSerializable("date", date);
		// restartLoader drops any earlier load and runs loadDates with this date as the requested
		// day.
		getLoaderManager().restartLoader(0, args, this);
	}

	public final Date getDateAt(int position) {
		// Requires an earlier non-empty load and a position inside the list the loader produced.
		return pager == null ? null : pager.getItems().get(position);
	}

}
