/*
 * Lets the user edit a picture's caption and its date and time in a full-screen dialog keyed by
 * the file name passed to open. onActivityCreated starts LoadNoteTask, which calls loadEntry off
 * the main thread, then sets entry, dateFormat and timeFormat and fills the views. Until entry is
 * set, taps on the date and time labels and picks from the pickers are ignored. Picker results
 * come back through the two listener methods, which rewrite the entry's local time and both labels
 * through setDateMillis, and saving is reported through OnNoteSavedListener from the save handler
 * the task installs.
 */
package com.velbevik.view.fragment.picture;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.TimePickerFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Full-screen dialog for editing the note of a picture together with its date and time.
 */
public class CaptionDialog extends DialogResultHelper implements
	DatePickerFragment.OnDateChosenListener,
		TimePickerFragment.OnTimeChosenListener {

	/**
	 * LoadNoteTask looks for this on the parent fragment first and falls back to the hosting
	 * activity.
	 */
	public static interface OnNoteSavedListener {
		/**
		 * @param dataKey key the dialog was opened with
		 * @param captin text entered in the note field
		 * @param noteTime time of the edited entry
		 */
		void onNoteSaved(String dataKey, String captin, long noteTime);
	}

	/**
	 * File name taken from the arguments in onViewCreated; loadEntry uses it as the lookup key and
	 * the save callback passes it back.
	 */
	protected String dataKey;
	TextView dateView;
	TextView timeView;
	/**
	 * Picture being edited; it stays null until LoadNoteTask delivers one, and every handler
	 * checks for that.
	 */
	Picture entry;
	/**
	 * Set by LoadNoteTask from the app's settings and used by setDateMillis to redraw both labels.
	 */
	DateFormat dateFormat;
	DateFormat timeFormat;

	public static void open(FragmentManager fm, String dataKey) {
		dismissByTag(fm, CaptionDialog.class.toString());

		CaptionDialog fragment = new CaptionDialog();
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle bundle = new Bundle();
		bundle.putString("KY_DATA", dataKey);
		fragment.setArguments(bundle);

		fragment.show(fm, CaptionDialog.class.toString());
	}

	@Override
	public final void onDateChosen(long dateMillis, boolean pressOK) {
		// A date picked before the entry has loaded is dropped.
		if (entry!=null)
			setDateMillis(dateMillis);
	}

	@Override
	public final boolean onTimeChosen(int hour, int minute) {
		if (entry!=null && ! isActivityGone()) {
			// Starts from the entry's local time, or from now when it has none, and replaces only
			// hour and minute; for example 14 March 09:15 with a pick of 18:40 gives 14 March
			// 18:40, with the date and seconds kept.
			Date time = entry.getLocalTime();
			Calendar c = Calendar.getInstance();
			if (time != null)
				c.setTime(time);
			
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);

			setDateMillis(c.getTimeInMillis());
		}
		// Returns true in every case, including when the pick was dropped.
		return true;
	}

	private void setDateMillis(long timeMillis) {
		// Stores the time on the entry first and then reads it back through getLocalTime, so the
		// labels show what the entry now holds.
		this.entry.setTimeFromLocal(timeMillis);
		this.dateView.setText(this.dateFormat.format(this.entry.getLocalTime()));
		this.timeView.setText(this.timeFormat.format(this.entry.getLocalTime()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.edit_your_note_activity, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v) {
				dismiss();
			}
		});
		this.dataKey = getArguments().getString("KY_DATA");
		this.dateView = (TextView)view.findViewById(R.id.dateET);
		this.timeView = (TextView)view.findViewById(R.id.timeTV);

		this.dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (entry==null)
					return;
				Date time = entry.getLocalTime();
				// Passes -1 when the entry has no time yet.
				AppNavigator.showDateRange(getChildFragmentManager(), false, time!=null?time.getTime():-1, false);
			}
		});

		this.timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (entry==null)
					return;
				Calendar c = Calendar.getInstance();
				Date time = entry.getLocalTime();
				if (time !=null)
					c.setTime(time);
				// Opens the picker at the entry's hour and minute, or at the current ones when the
				// entry has no time.
				TimePickerFragment.show14(getChildFragmentManager(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loading starts here, after onViewCreated, because the task's result is written into
		// dateView, timeView and the dialog's view.
		new LoadNoteTask(this).execute();
	}

	public Picture loadEntry() {
		final MtripDao dao = MtripDao.getInstance(getActivity().getApplicationContext());
		// Runs on the task's background thread; the lookup by file name through the DAO is tried
		// before the activity's data manager.
		Picture picture = Picture.findByFileName(dao, dataKey);
		// A journal album's pictures are journal entries, kept in the journal's own database.
		if (picture == null && getActivity() instanceof BaseMtripActivity)
			picture = ((BaseMtripActivity)getActivity()).getDataManager().getEntryByImage(dataKey);
		return picture;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dateFormat = null;
		dataKey = null;
		dateFormat = null;
		entry = null;
	}
}
