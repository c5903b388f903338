/*
 * Shows an arrival and a departure date, each split into day of month, month with year, and
 * weekday name. Clicking either opens a date-range picker in the child fragment manager.
 * onDateChosen, the picker callback, calls showDates with the other date kept. Both values are
 * stored as millis, with -1 meaning not yet shown, and the many getters each return one of the
 * two. showDates and setClickEnabled write into views, so they work only between onCreateView and
 * onDestroy.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows an arrival and a departure date, each of which can be picked by
 * clicking it.
 */
public class TowDateFragment extends BaseMtripFragment implements DatePickerFragment.OnDateChosenListener {

	/**
	 * Implemented by a parent fragment that wants to know when the views exist and dates may be
	 * shown.
	 */
	public interface DatesReadyListener {
		public void onDatesReady();
	}

	/**
	 * -1 until showDates runs; protected so the subclass's click listeners can pass them to the
	 * picker.
	 */
	protected long arrivalMillis = -1;
	protected long departureMillis = -1;

	private TextView departureDayNumberTV;
	private TextView arrivalDayNumberTV;
	private TextView departureMounthTV;
	private TextView arrivalMounthTV;
	private TextView departureDayNameTV;
	private TextView arrivalDayNameTV;
	private View arrivalLayout;
	private View departureLayout;
	/**
	 * Remembered across view re-creation; onCreateView reapplies it to the new layouts.
	 */
	private boolean clickEnabled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutId(), container, false);
		arrivalDayNumberTV = ((TextView) root.findViewById(R.id.dayNumberArrivalTV));
		departureDayNumberTV = ((TextView) root.findViewById(R.id.dayNumberDepartureTV));
		departureMounthTV = ((TextView) root.findViewById(R.id.mounthDepartureTV));
		arrivalMounthTV = ((TextView) root.findViewById(R.id.mounthArrivalTV));
		departureDayNameTV = ((TextView) root.findViewById(R.id.dayNameDepartureTV));
		arrivalDayNameTV = ((TextView) root.findViewById(R.id.dayNameArrivalTV));
		arrivalLayout = root.findViewById(R.id.dateTripArrivalLL);
		departureLayout = root.findViewById(R.id.dateTripDepartureLL);
		// Applies the stored click state to the freshly inflated layouts, which also attaches the
		// picker listeners.
		setClickEnabled(clickEnabled);

		// Notified after all views are bound, so the parent can call showDates or setDates from
		// the callback.
		if (getParentFragment() instanceof DatesReadyListener) {
			((DatesReadyListener) getParentFragment()).onDatesReady();
		}

		return root;
	}

	/**
	 * Enabled layouts get one background and listeners that open the picker for their date;
	 * disabled layouts lose their listeners and get the other background. Needs the layouts from
	 * onCreateView.
	 */
	private void setClickEnabled(boolean enabled) {
		if (enabled) {
			arrivalLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
			departureLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
			arrivalLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the picker for the arrival side, marked by true, starting from the
					// arrival millis at click time.
					AppNavigator.showDateRange(getChildFragmentManager(), true, arrivalMillis, false);
				}
			});
			departureLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppNavigator.showDateRange(getChildFragmentManager(), false, departureMillis, false);
				}
			});
		} else {
			arrivalLayout.setOnClickListener(null);
			departureLayout.setOnClickListener(null);
			arrivalLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
			departureLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
		}
		this.clickEnabled = enabled;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Views are dropped here, so showDates must not run after this point.
		departureDayNumberTV = null;
		arrivalDayNumberTV = null;
		departureMounthTV = null;
		arrivalMounthTV = null;
		departureDayNameTV = null;
		arrivalDayNameTV = null;
		arrivalLayout = null;
		departureLayout = null;
	}

	protected int getLayoutId() {
		return R.layout.tow_date_fragment;
	}

	public final long getDepartureMillis() {
		return departureMillis;
	}

	public final long getArrivalMillis() {
		return arrivalMillis;
	}

	/** Same as getArrivalMillis. */
	public final long getStartTime() {
		return getArrivalMillis();
	}

	/** Same as getArrivalMillis. */
	public final long getStartDate() {
		return getArrivalMillis();
	}

	/** Same as getArrivalMillis. */
	public final long getCheckInTime() {
		return getArrivalMillis();
	}

	/** Same as getDepartureMillis. */
	public final long getEndTime() {
		return getDepartureMillis();
	}

	/** Same as getDepartureMillis. */
	public final long getEndDate() {
		return getDepartureMillis();
	}

	/** Same as getDepartureMillis. */
	public final long getCheckOutTime() {
		return getDepartureMillis();
	}

	/** Same as showDates. */
	public final void setDates(long arrivalMillis, long departureMillis, boolean clickEnabled, Context context) {
		showDates(arrivalMillis, departureMillis, clickEnabled, context);
	}

	@Override
	public final void onDateChosen(long value, boolean isArrival) {
		if (isArrival) {
			// The other date is kept and clicks are forced on, which calls setClickEnabled(true)
			// only if they were off.
			showDates(value, departureMillis, true, getActivity().getApplicationContext());
		} else {
			showDates(arrivalMillis, value, true, getActivity().getApplicationContext());
		}

	}

	public void showDates(long arrivalMillis, long departureMillis, boolean clickEnabled, Context context) {
		Calendar c = Calendar.getInstance();
		// If either value is below 1, both are replaced: arrival becomes now plus one day and
		// departure now plus three, since the second add counts from the already moved calendar.
		// Example: called at noon, arrival is noon tomorrow and departure noon three days from
		// now.
		if (arrivalMillis < 1 || departureMillis < 1) {
			c.add(Calendar.DATE, 1);
			this.arrivalMillis = c.getTimeInMillis();
			c.add(Calendar.DATE, 2);
			this.departureMillis = c.getTimeInMillis();
		} else {
			this.arrivalMillis = arrivalMillis;
			this.departureMillis = departureMillis;
		}

		c.setTimeInMillis(this.arrivalMillis);
		Date temp = c.getTime();
		// Texts are upper-cased with the default locale, while formatDate receives the passed
		// context.
		Locale loc = Locale.getDefault();

		arrivalDayNumberTV.setText(AppUtils.formatDate("dd", Long.valueOf(temp.getTime()), context).toUpperCase(loc));

		// Month-with-year and weekday patterns come from string resources, so each translation can
		// supply its own pattern.
		arrivalMounthTV.setText(AppUtils.formatDate(getString(R.string.MMM_y), Long.valueOf(temp.getTime()), context)
				.toUpperCase(loc));

		arrivalDayNameTV.setText(AppUtils.formatDate(getString(R.string.EEEE), Long.valueOf(temp.getTime()), context)
				.toUpperCase(loc));

		c.setTimeInMillis(this.departureMillis);
		temp = c.getTime();
		departureDayNumberTV
				.setText(AppUtils.formatDate("dd", Long.valueOf(temp.getTime()), context).toUpperCase(loc));
		departureMounthTV.setText(AppUtils.formatDate(getString(R.string.MMM_y), Long.valueOf(temp.getTime()), context)
				.toUpperCase(loc));
		departureDayNameTV.setText(AppUtils.formatDate(getString(R.string.EEEE), Long.valueOf(temp.getTime()), context)
				.toUpperCase(loc));
		departureDayNumberTV.invalidate();
		departureMounthTV.invalidate();
		departureDayNameTV.invalidate();
		arrivalDayNumberTV.invalidate();
		arrivalMounthTV.invalidate();
		arrivalDayNameTV.invalidate();
		// Listeners and backgrounds are rebuilt only when the requested state differs from the
		// stored one.
		if (this.clickEnabled != clickEnabled) {
			setClickEnabled(clickEnabled);
		}
	}

	public final void setLayoutsEnabled(boolean enabled) {
		// Does nothing outside the view lifecycle; it only toggles the enabled flag and keeps
		// listeners and backgrounds.
		if (arrivalLayout == null || departureLayout == null) {
			return;
		}
		arrivalLayout.setEnabled(enabled);
		departureLayout.setEnabled(enabled);
	}
}
