/*
 * Full-screen dialog for writing a dated journal note. It loads an existing entry by remote id or
 * starts a new MapMarker, shows its date and time in four text views, and lets the date and time
 * pickers rewrite the entry's timestamp through applyDateMillis. Saving copies the note text,
 * fills a missing location from the cached fix, and stores the entry on a background task. It then
 * reports the saved id and time to a parent fragment or activity that implements
 * OnEntrySavedListener. The formatters and text views are set in onViewCreated and must exist
 * before showDate runs.
 */
package com.velbevik.view.fragment.journal;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.EditTextMtrip;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.TimePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JournalNoteEditFragment extends DialogResultHelper implements DatePickerFragment.OnDateChosenListener, TimePickerFragment.OnTimeChosenListener {
	private MapMarker entry;
	private SimpleDateFormat amPmFormat;
	private SimpleDateFormat hourFormat;
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat dayNameFormat;
	
	/**
	 * Replaces any dialog already showing under this class's tag, then passes -1 for both the
	 * remote id and the preset date, so onViewCreated takes the Add path with a new entry shown at
	 * the current time.
	 */
	public static void open(FragmentManager fragmentManager) {
		dismissByTag(fragmentManager, JournalNoteEditFragment.class.toString());
		JournalNoteEditFragment fragment = new JournalNoteEditFragment();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putInt("facebook-session", -1);
		args.putLong("KY_d", -1);
		fragment.setArguments(args);
		fragment.show(fragmentManager, JournalNoteEditFragment.class.toString());
	}
	
	/**
	 * Implemented by whoever hosts the dialog; it receives the saved entry's remote id and its
	 * timestamp in milliseconds.
	 */
	public static interface OnEntrySavedListener   {
		public void onEntrySaved(int remoteId, long dayMillis);
	}
	
	@Override
	public void onDateChosen(long millis, boolean now) { 
		applyDateMillis(millis);
	}
	
	private void applyDateMillis(long millis) {
		this.entry.setDateMillis(millis);
		showDate(new Date(millis));
	}
	
	/**
	 * With an English locale, 18:05 shows as hour "6:05" and period "PM", since hourFormat uses
	 * the 12-hour pattern.
	 */
	private void showDate(Date dt) {
		if (dt != null) {
			this.dayTV.setText(this.dayFormat.format(dt));
			this.dayNameTV.setText(this.dayNameFormat.format(dt));
			this.hourTV.setText(this.hourFormat.format(dt));
			this.datePeriodTV.setText(this.amPmFormat.format(dt));
		}
	}
	
	/**
	 * Keeps the entry's day and seconds and replaces only hour and minute, falling back to now if
	 * the entry has no date; an entry at 09:30:40 with 18 and 5 chosen becomes 18:05:40 the same
	 * day. Always returns true.
	 */
	@Override
	public boolean onTimeChosen(int hour, int min) {
		if (this.entry != null && !isActivityGone()) {
			Calendar cal = Calendar.getInstance();
			Date date = this.entry.getDate();
			if (date != null)
				cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);
			applyDateMillis(cal.getTimeInMillis());
		}
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_trip_journal_edit_note_only_activity, container, false);
	}
	
	private TextView hourTV;
	private TextView dayNameTV;
	private TextView dayTV;
	private TextView datePeriodTV;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// The formatters use the app's configured locale rather than the device default, so day
		// and period names follow that setting.
		this.dayFormat = new SimpleDateFormat("dd", AppSettings.getInstance(getActivity().getApplicationContext()).locale);
		this.dayNameFormat = new SimpleDateFormat("EEE", AppSettings.getInstance(getActivity().getApplicationContext()).locale);
		this.hourFormat = new SimpleDateFormat("h':'mm", AppSettings.getInstance(getActivity().getApplicationContext()).locale);
		this.amPmFormat = new SimpleDateFormat("a", AppSettings.getInstance(getActivity().getApplicationContext()).locale);
		
		Bundle args = getArguments();
		// Only a positive id loads an existing entry; the -1 that open stores keeps this on the
		// Add path.
		int remoteId = args.getInt("facebook-session", -1);

		final TextView saveBtn = (TextView)view.findViewById(R.id.saveBtn);
		
		if (this.entry == null && remoteId > 0) {
			this.entry = ((BaseMtripActivity)getActivity()).getDataManager().getEntryById(remoteId);
			saveBtn.setText(R.string.Save);
		} else {
			saveBtn.setText(R.string.Add);
		}
		
		// Covers both a new note and an id that getEntryById did not resolve, so entry is not null
		// past this point.
		if (this.entry == null)
			this.entry = new MapMarker(2);
		
		this.dayTV = (TextView)view.findViewById(R.id.dayTV);
		this.dayNameTV = (TextView)view.findViewById(R.id.dayNameTV);
		this.hourTV = (TextView)view.findViewById(R.id.hourTV);
		this.datePeriodTV = (TextView)view.findViewById(R.id.datePeriodTV);
		final EditTextMtrip noteET = (EditTextMtrip)view.findViewById(R.id.noteET);
		UiHelper.focusEditText(noteET);
		if (this.entry.comment != null)
			noteET.setText(this.entry.comment);
		noteET.setTypeface(FontProvider.getFourthArabicFont(getActivity().getApplicationContext()));
		
		// The preset date argument is only a display fallback and is not passed to
		// applyDateMillis, so the entry's own date changes only through the pickers.
		Date entryDate = this.entry.getDate();
		if (entryDate != null) {
			showDate(entryDate);
		} else {
			long dateMillis = getArguments().getLong("KY_d", -1);
			if (dateMillis != -1) {
				showDate(new Date(dateMillis));
			} else {
				showDate(new Date());
			}
		}

		view.findViewById(R.id.changeDateLL).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date time = entry.getDate();
				// -1 tells the picker there is no current date.
				AppNavigator.showDateRange(getChildFragmentManager(), false, time != null ? time.getTime() : -1, true);
			}
		});
		
		view.findViewById(R.id.changeTimeLL).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date time = entry.getDate();
				// Seeds the time picker with the entry's hour and minute, or with the current time
				// when the entry has no date.
				Calendar calendar = Calendar.getInstance();
				if (time != null)
					calendar.setTime(time);
				
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				TimePickerFragment.show14(getChildFragmentManager(), hour, minute);
			}
		});
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// A blank note closes the dialog without saving, even when an existing entry is
				// being edited.
				entry.comment = noteET.getText().toString();
				if (CommonUtils.isBlank(entry.comment)) {
					dismiss();
					return;
				}
				
				// Uses only a location the cache reports as fresh; with none, the entry is saved
				// without coordinates.
				if (!entry.hasLocation()) {
					LocationCache locCache = LocationCache.getInstance();
					Location location = locCache.getFreshLocation();
					if (location != null) {
						entry.setLatitude(location.getLatitude());
						entry.setLongitude(location.getLongitude());
					}
				}
				
				new AsyncTask<Void, Void, MapMarker>() {
					@Override
					protected MapMarker doInBackground(Void... params) {
						return saveNote();
					}
					
					@Override
					protected void onPostExecute(MapMarker result) {
						super.onPostExecute(result);
						// Results that arrive after the activity is gone are dropped; a null
						// result means the save threw, and the dialog stays open.
						if (!isActivityGone()) {
							if (result != null) {
								// The parent fragment is asked first, then the activity; if
								// neither implements the listener, the dialog still closes.
								if (getParentFragment() instanceof JournalNoteEditFragment.OnEntrySavedListener) {
									((JournalNoteEditFragment.OnEntrySavedListener)getParentFragment()).onEntrySaved(result.remoteId, result.getDateMillis());
								} else if (getActivity() instanceof JournalNoteEditFragment.OnEntrySavedListener) {
									((JournalNoteEditFragment.OnEntrySavedListener)getActivity()).onEntrySaved(result.remoteId, result.getDateMillis());
								}
								dismiss();
							}
						}
					}
					
					private MapMarker saveNote() {
						try {
							// Any exception is swallowed here and turned into null, which
							// onPostExecute treats as a failed save.
							return getDaoHelper().saveJournalEntry(entry, (BaseMtripActivity)getActivity(), getDaoService());
						} catch (Exception e) {}
						return null;
					}
				}.execute();
			}
		});
	}

}
