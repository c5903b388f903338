/*
 * Shows a time picker seeded from the hour and minute in the arguments, falling back to the
 * current time when a key is missing, and follows the device's 12/24-hour setting. The chosen time
 * goes to the parent fragment if it implements OnTimeChosenListener, otherwise to the activity if
 * that does; if neither does, the choice is dropped. show14 first dismisses any instance already
 * shown under the class-name tag.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.lybianspider.guide.libya.R;

import java.util.Calendar;

public class TimePickerFragment extends LocationFragment implements TimePickerDialog.OnTimeSetListener {
	
	public interface OnTimeChosenListener {
		/**
		 * onTimeSet ignores the returned boolean.
		 */
		boolean onTimeChosen(int hour, int minute);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar cal = Calendar.getInstance();
		final Bundle args = getArguments();
		int hour = args.getInt("KEY_HOUR_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
		int minute = args.getInt("KEY_MINUTE", cal.get(Calendar.MINUTE));
		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), R.style.Theme_datePiker, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The parent fragment is checked before the activity, so a nested host wins when both
		// implement the listener.
		if (getParentFragment() instanceof OnTimeChosenListener) {
			OnTimeChosenListener listener = (OnTimeChosenListener) getParentFragment();
			int defaultValue = getArguments()
										.getInt("facebook-session", -1);
			listener.onTimeChosen(hourOfDay, minute);
		} else if (getActivity() instanceof OnTimeChosenListener) {
			OnTimeChosenListener listener = (OnTimeChosenListener) getActivity();
			int defaultValue = getArguments()
										.getInt("facebook-session", -1);
			listener.onTimeChosen(hourOfDay, minute);
		}
	}
	
	@Override
	public final void onLocationResult(int hash, int requestCode, Location location) {
	}
	
	public static void show14(FragmentManager fragmentManager, int hour, int minute) {
		DialogResultHelper.dismissByTag(fragmentManager, TimePickerFragment.class.toString());
		TimePickerFragment frag = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putInt("KEY_HOUR_OF_DAY", hour);
		args.putInt("KEY_MINUTE", minute);
		args.putInt("facebook-session", -1);
		args.putBoolean("NEED_VALIDATION", false);
		frag.setArguments(args);
		frag.show(fragmentManager, TimePickerFragment.class.toString());
	}
	
	@Override
	public final boolean isReceiverEnabled() {
		return false;
	}
	
}
