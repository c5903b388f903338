/*
 * Shows a dialog of sort and date options for a subject, read through queryItems, and reports the
 * choice to a DateFilterListener with its key, date range and sort direction. The loader turns
 * each cursor row into a DateItem, except the first trip_dates or ac_date row, which instead adds
 * an optional trip-span entry and thirteen monthly ac_date entries, after which reading stops.
 * Tapping a row reports it at once, except the distance row, which first needs the location
 * permission, GPS and a fresh location. Its position waits in selectedPosition until
 * applySelection runs from requestLocation or the location callback. Subclasses change the rows by
 * overriding queryItems.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Unlike the city picker, this dialog uses LocationFragment's permission and location requests for
 * the distance option.
 */
public class DateFilterFragment extends LocationFragment implements LoaderManager.LoaderCallbacks<ArrayList<DateFilterFragment.DateItem>>, AdapterView.OnItemClickListener {

	private ArrayAdapter<DateItem> adapter;

	/**
	 * Built lazily by getDateFormat and dropped in onDestroy.
	 */
	private DateFormat dateFormat;


	public DateFilterFragment() {
		super();
	}

	public static void showDateFilter(FragmentManager fragmentManager, int subjectType) {
		//remove previous instance
		DialogResultHelper.dismissByTag(fragmentManager, DateFilterFragment.class.toString());
		//and show a new one
		DateFilterFragment poiWV = new DateFilterFragment();
		Bundle arguments = new Bundle();
		// An int subject type under KY_CURRENT_SUBJECT, read only by queryItems;
		// SubjectFilterFragment stores a String under the same key and overrides queryItems to
		// match.
		arguments.putInt("KY_CURRENT_SUBJECT", subjectType);
		poiWV.setArguments(arguments);
		poiWV.show(fragmentManager, DateFilterFragment.class.toString());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		return inflater.inflate(R.layout.list_view_v3, parent);
	}


	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		
		selectedColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
		unselectedColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyColor);

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}


	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 51 is the code onItemClick passes to requestLocationPermission; when either code is
		// granted, requestLocation goes on with the position saved by onItemClick.
		if (requestCode == 51 || requestCode == 5151) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null 
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				requestLocation();

			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the format makes getDateFormat build a new one on its next call.
		dateFormat = null;
		getLoaderManager().destroyLoader(0);
	}
	
	
	@Override public final void onLocationResult(int requestCode, int sourcePanel, Location freshCheckin) {
		// Only results for the R.id.itemBtn1 request started by requestLocation, and only with a
		// location, apply the saved row; a null location leaves the dialog open.
		if (R.id.itemBtn1 == sourcePanel && freshCheckin != null) {
			//if it succeed, go on and sort
			applySelection();
		}
	}

	private void requestLocation() {
		final LocationCache lc = LocationCache.getInstance();
		// A cached fresh location applies the filter at once; otherwise a location request is
		// started and onLocationResult finishes the job.
		if (lc.getFreshLocation() == null) {
			startLocationService(R.id.itemBtn1, true);
		} else {
			applySelection();
		}
	}

	
	private void applySelection() {
		// selectedPosition must already hold the tapped distance row; if the adapter is gone by
		// now, nothing is reported.
		if (adapter == null || isActivityGone()) return;
		final DateItem item = adapter.getItem(selectedPosition);
		if (item == null) return;
		item.visible = ! item.visible;
		// The distance row carries null dates, since only date rows are given a range.
		getFilterListener().onFilterChosen(item.key, item.startDate, item.endDate, item.ascending);
		dismiss();
	}

	public final DateFilterListener getFilterListener() {
		// Parent fragment first, then activity, else null, so callers get no listener when neither
		// implements DateFilterListener.
		return (getParentFragment() instanceof DateFilterListener) ? ((DateFilterListener) getParentFragment()) : ((getActivity() instanceof DateFilterListener) ? ((DateFilterListener) getActivity()) : null) ;
	}
	
	/**
	 * Position of the tapped distance row, kept across the permission and location requests.
	 */
	private int selectedPosition;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DateItem item = adapter.getItem(position);
		if (item == null) return;
		// Only the distance key needs a location; every other key is reported directly below.
		if ("distance".equalsIgnoreCase(item.key)) {
			
			//request location permission
			selectedPosition = position;//temporarily store it to perform operation once the permission is accepted
			int requestResult = requestLocationPermission(51);
			// Any result other than 1140 and 1149 goes on to check GPS; 1149 shows a dialog
			// pointing to the app's permission settings, and 1140 does nothing in this method.
			if (requestResult != 1140 && requestResult != 1149) {

				//apply proximity filter after checking that location service are actually turned on
				if (AppUtils.isGpsEnabled(getActivity().getApplicationContext())) {
					requestLocation();
				} else {
					// The dialog stays open behind the GPS message, which is shown in the child
					// fragment manager.
					AppNavigator.showOkDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings)
							, getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)
							, R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
				}
			} else if (requestResult == 1149) {
				//ask the user to turn on the location permission in the settings
				AppNavigator.showOkDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings)
						, getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445, null);

			}
		} else {
			//apply changes to selected
			item.visible = ! item.visible;

			getFilterListener().onFilterChosen(item.key, item.startDate, item.endDate, item.ascending);

			dismiss();
		}
	}
	
	@Override
	public final  boolean isReceiverEnabled() {
		return true;
	}
	
	@SuppressLint("StaticFieldLeak")
	@Override
	public Loader<ArrayList<DateItem>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<DateItem>>(getActivity()) {
			@Override public final ArrayList<DateItem> loadInBackground() {

				ArrayList<DateItem> result = new ArrayList<>();
				Cursor cursor = null;
				try {
					// The host supplies the selected key and, for month rows, the current date
					// range.
					DateFilterListener host = getFilterListener();

					String selectedkey = host.getSelectedKey();

					cursor = queryItems();
					while (cursor != null && cursor.moveToNext()) {

						// Column 0 is a count, used as the item id and, for other options, to drop
						// empty ones; column 1 is the label and column 2 the key.
						int nb = cursor.getInt(0);
						String key = cursor.getString(2);
						if ("trip_dates".equalsIgnoreCase(key) || "ac_date".equalsIgnoreCase(key)) {

							Trip mainTrip = Trip.getMainTrip(MtripDao.getInstance(getActivity().getApplicationContext()));
							// When the main trip has dates, an entry spanning the trip comes
							// before the months, keeping the cursor's key; it starts ticked when
							// that key is the selected one.
							if (mainTrip.hasDates()) {
								String label = cursor.getString(1);
								boolean defaultValue = key.equalsIgnoreCase(selectedkey);
								Date startDate = new Date(mainTrip.getStartDate());
								Date endDate = new Date(mainTrip.getEndDate());
								// The direction column gives ascending only when it holds 1; any
								// other value gives false.
								boolean ascend = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;
								result.add(new DateItem(key, label, nb, defaultValue, startDate, endDate, ascend));
							}						

							// The first month runs from now, not from the 1st, to the last
							// millisecond of this month: on the 10th of a 30-day month it spans
							// the 10th at the current time to the 30th at 23:59:59.999.
							Calendar calendar = Calendar.getInstance();

							//set start date
							Date startDate = calendar.getTime();
							//set end date
							calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
							calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
							calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
							calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
							calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
							Date endDate = calendar.getTime();

							//set calendar back to start date
							calendar.setTime(startDate);

							Date eventStartDate = host.getStartDate();
							Date eventEndDate = host.getEndDate();

							//one entry per month, starting with the current one
							for (int i = 0 ; i < 13 ; ++i) {

								// Thirteen entries are made, the current month and the twelve
								// after it, each labelled with its start date in the app's date
								// format.
								final String label = getDateFormat().format(startDate);
								// A month starts ticked only when ac_date is the selected key, the
								// host has both dates, and the month's start and end both fall
								// within them; a host range covering only half a month ticks
								// nothing.
								final boolean defaultValue = "ac_date".equalsIgnoreCase(selectedkey) && eventStartDate != null && eventEndDate != null && startDate.compareTo(eventStartDate) >= 0 && startDate.compareTo(eventEndDate) <= 0 && endDate.compareTo(eventEndDate) <= 0 && endDate.compareTo(eventStartDate) >= 0;

								boolean ascend = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;
								// Every month gets the ac_date key, even when the cursor row was
								// trip_dates.
								result.add(new DateItem("ac_date", label, nb, defaultValue, startDate, endDate, ascend));

								// Adding a month and then setting day 1 and the minimum time
								// fields gives midnight on the 1st of the next month, whatever day
								// the calendar was on.
								calendar.add(Calendar.MONTH, 1);
								calendar.set(Calendar.DAY_OF_MONTH, 1);//first day
								calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
								calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
								calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
								calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
								startDate = calendar.getTime();

								// Later months end on the last day, at its final millisecond.
								calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));//last day
								calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
								calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
								calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
								calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
								endDate = calendar.getTime();
							}
							// Rows after the first date row are not read.
							break;
						}
						else {

							// Other options with a zero count are left out, and kept ones carry no
							// dates.
							if (nb > 0) {
								String label = cursor.getString(1);
								final boolean defaultValue = key.equalsIgnoreCase(selectedkey);
								boolean ascend = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;
								result.add(new DateItem(key, label, nb, defaultValue, null, null, ascend));
							}
						}
					}
				} catch (Exception e) {
					AppUtils.handleError(e, false);
				} finally {
					if (cursor != null) cursor.close();
				}
				return result;
			}
			@Override protected final void onStartLoading() {
				super.onStartLoading();
				// forceLoad makes every start of loading run loadInBackground again instead of
				// reusing a result.
				forceLoad();			
			}
		};
	}
	
	protected Cursor queryItems() {
		// Reads the int subject type stored by showDateFilter; subclasses that store a different
		// argument override this.
		return CityAreaModel.queryDateItems(MtripDao.getInstance(getActivity().getApplicationContext()), getArguments().getInt("KY_CURRENT_SUBJECT"));
	}


	@Override
	public void onLoadFinished(Loader<ArrayList<DateItem>> loader, ArrayList<DateItem> result) {
		// A load can finish after the view or activity is gone; the guard skips binding in that
		// case.
		if (listView == null || isActivityGone()) return;
		adapter = new DateAdapter(result, getActivity().getApplicationContext());
		listView.setAdapter(adapter);
	}


	public final DateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = AppUtils.getDateFormat(getActivity().getApplicationContext());
		}
		return dateFormat;
	}


	@Override
	public void onLoaderReset(Loader<ArrayList<DateItem>> loader) {
		if (listView == null || isActivityGone()) return;
		listView.setAdapter(null);
		adapter = null;
	}
	

	private ListView listView;
	/**
	 * Row text colours set in onViewCreated: dark grey for ticked rows, ultra-light grey for the
	 * others.
	 */
	private int selectedColor;
	private int unselectedColor;

	/**
	 * Caches a row's label and toggle for recycled views; the dark grey set here is replaced in
	 * getView.
	 */
	public final static class ViewHolder {
		public ViewHolder(View view) {
			label = (TextView) view.findViewById(R.id.itemBtn1);
			label.setTextColor(AppUtils.getColor(view.getContext(), R.color.TGDarkGreyColor));
			checkBox = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
		}
		public TextView label;
		private final ToggleButton checkBox;
	}

	
	public final class DateAdapter extends ArrayAdapter<DateItem> {
		public DateAdapter(List<DateItem> objects, Context context) { super(context, 0, 0, objects); }

		@Override
		public final long getItemId(int position) {
			DateItem item = getItem(position);
			// Returns -1 when the position has no item; otherwise the row's cursor count.
			return item != null ? item.id : -1;
		}

		/**
		 * Reuses convertView with its tagged holder; unticked rows hide the toggle but keep its
		 * space.
		 */
		@Override public final View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final ViewHolder holder;
			if (convertView == null) {
				final int layoutId = R.layout.list_view_v3_item_checked_only;
				final LayoutInflater inflater = (LayoutInflater)parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layoutId, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			DateItem item = getItem(position);
			holder.label.setText(item.subtitle);
			holder.checkBox.setChecked(item.visible);

			holder.label.setTextColor(item.visible ? selectedColor : unselectedColor);
			
			holder.checkBox.setVisibility(item.visible ? View.VISIBLE : View.INVISIBLE);
			
			return view;
		}

		@Override public final boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Every row, the distance option included, accepts taps.
		 */
		@Override public final boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * startDate and endDate are null for non-date options; key and ascending are passed unchanged
	 * to onFilterChosen.
	 */
	public static final class DateItem extends MarkerInfo {
		public DateItem(String key, String date, int id, boolean visibility, Date startDate, Date endDate, boolean ascend) {
			super("", date, id, visibility);
			this.startDate = startDate;
			this.endDate = endDate;
			this.key = key;
			this.ascending = ascend;
		}
		
		Date startDate;
		Date endDate;
		String key;
		boolean ascending;
	}
	

	/**
	 * getSelectedKey, getStartDate and getEndDate are called from the loader's background thread
	 * to pick ticked rows; onFilterChosen receives the tapped row's key, dates and direction.
	 */
	public interface DateFilterListener {
		String getSelectedKey();
		Date getStartDate();
		Date getEndDate();
		void onFilterChosen(String filterKey, Date startDate, Date endDate, boolean ascending);
	}
}
