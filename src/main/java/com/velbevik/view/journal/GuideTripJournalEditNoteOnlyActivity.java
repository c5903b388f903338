/*
 * Lets the user write a text-only journal note, set its date and time, and save it. The result
 * goes back to the calling screen. startBackgroundServices does all setup: it loads the entry
 * named by the "facebook-session" extra or starts a new MapMarker(2), fills the note field and
 * shows a date. The date and time pickers call onDateChosen and onTimeChosen, and both go through
 * setDate, so the entry and the four date views change together. Saving fills a missing location
 * from the cached fix, stores the entry and finishes with RESULT_OK, while back finishes with
 * RESULT_CANCELED.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.EditTextMtrip;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.TimePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GuideTripJournalEditNoteOnlyActivity extends BaseMtripActivity implements DatePickerFragment.OnDateChosenListener, TimePickerFragment.OnTimeChosenListener {

    /**
     * The note being edited; it is set during setup and read by every click listener and picker
     * callback afterwards.
     */
    private MapMarker entry;

    private TextView dayView, dayNameView, hourView, periodView;
    /**
     * The formats give day of month, short day name, 12-hour clock and AM/PM marker. For example,
     * 14:05 shows as "2:05" with the period marker of prefs.locale.
     */
    private SimpleDateFormat dayFormat, dayNameFormat, hourFormat, periodFormat;

    @Override
    public final void onDateChosen(long date, boolean isFinished) {
        // isFinished is not checked, so every chosen date is applied at once.
        setDate(date);
    }

    /**
     * Writes the time into the entry and redraws all four date views from the same value.
     */
    private void setDate(long date) {
        entry.setDate(date);
        showDate(new Date(date));
    }

    private void showDate(Date date) {
        if (date != null) {
            dayView.setText(dayFormat.format(date));
            dayNameView.setText(dayNameFormat.format(date));
            hourView.setText(hourFormat.format(date));
            periodView.setText(periodFormat.format(date));
        }
    }
    
    /**
     * Keeps the entry's day and replaces only hour and minute. For example, hour 14 and minute 5
     * give 14:05 on that same day. It returns true in every case, including when there is no entry
     * or the activity is finishing.
     */
    @Override
    public final boolean onTimeChosen(int hour, int minute) {
        if (entry == null || isFinishing()) {
            return true;
        }
        
        Calendar cal = Calendar.getInstance();
        Date date = entry.getDate();
        // Without an entry date the calendar starts from now, so the chosen time lands on today.
        if (date != null) {
            cal.setTime(date);
        }

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        
        setDate(cal.getTimeInMillis());

        return true;
    }
    
    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        
        setContentView(R.layout.guide_trip_journal_edit_note_only_activity);
        
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                handleBackButton();
            }
        });

        dayFormat = new SimpleDateFormat("dd", prefs.locale);
        dayNameFormat = new SimpleDateFormat("EEE", prefs.locale);
        hourFormat = new SimpleDateFormat("h':'mm", prefs.locale);
        periodFormat = new SimpleDateFormat("a", prefs.locale);
        
        // -1 when the extra is absent, which fails the id check below and leads to a new entry.
        int entryId = getIntent().getIntExtra("facebook-session", -1);

        TextView saveButton = (TextView) findViewById(R.id.saveBtn);
        // An existing id gets the Save label; otherwise the button reads Add. If the lookup
        // returns null, a new marker is still created below while the label stays Save.
        if (entry == null && entryId > 0) {
            entry = getDataManager().getEntryById(entryId);
            saveButton.setText(R.string.Save);
        } else {
            saveButton.setText(R.string.Add);
        }

        if (entry == null) {
            entry = new MapMarker(2);
        }
        
        dayView = (TextView) findViewById(R.id.dayTV);
        dayNameView = (TextView) findViewById(R.id.dayNameTV);
        hourView = (TextView) findViewById(R.id.hourTV);
        periodView = (TextView) findViewById(R.id.datePeriodTV);

        //note
        final EditTextMtrip noteEdit = (EditTextMtrip) findViewById(R.id.noteET);
        UiHelper.focusEditText(noteEdit);
        String note = entry.comment;
        if (note != null) {
            noteEdit.setText(note);
        }
        noteEdit.setTypeface(FontProvider.getFourthArabicFont(getApplicationContext()));

        // Falls back from the entry's date to the "KY_d" extra, then to now. The two fallbacks
        // only change the display; the entry's date stays unset until a picker calls setDate.
        Date d = entry.getDate();
        if (d != null) {
            showDate(d);
        } else {
            long date = getIntent().getLongExtra("KY_d", -1L);
            if (date != -1L) {
                showDate(new Date(date));
            } else {
                showDate(new Date());
            }
        }

        findViewById(R.id.changeDateLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Date date = entry.getDate();
                // Passes -1 to the date picker when the entry has no date yet.
                AppNavigator.showDateRange(getSupportFragmentManager(), false, date != null ? date.getTime() : -1L, false);
            }
        });

        findViewById(R.id.changeTimeLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Date date = entry.getDate();
                // Without an entry date, the time picker opens on the current hour and minute.
                Calendar cal = Calendar.getInstance();
                if (date != null) {
                    cal.setTime(date);
                }
                TimePickerFragment.show14(getSupportFragmentManager(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            }
        });

        //save
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                entry.comment = noteEdit.getText().toString();
                // A blank note works like back: nothing is saved and the result is
                // RESULT_CANCELED.
                if (CommonUtils.isBlank(entry.comment)) {
                    handleBackButton();
                    return;
                }


                // A missing location is filled from the fresh cached fix; if there is none, the
                // entry is saved without one.
                if (!entry.hasLocation()) {
                    Location lastLoc = LocationCache.getInstance().getFreshLocation();
                    if (lastLoc != null) {
                        entry.setLatitude(lastLoc.getLatitude());
                        entry.setLongitude(lastLoc.getLongitude());
                    }
                }
                
                getDataManager().saveJournalEntry(entry, GuideTripJournalEditNoteOnlyActivity.this, MtripDao.getInstance(getApplicationContext()));

                Intent data = new Intent();
                // The caller gets the entry's time in millis under "date" and its remote id under
                // "KY_ID_JOURNAL".
                data.putExtra("date", entry.getTimeMillis());
                data.putExtra("KY_ID_JOURNAL", entry.remoteId);

                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
    
    @Override
    public final void handleBackButton() {
        // Back never saves; any typed note or chosen date is dropped.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK 
    			&& requestCode == 923) {
    	   	if (data != null) {
    	    	Bundle bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
	           	if (bundle != null) {
	           		entry.setLatitude(bundle.getDouble("center_latitude_key"));
	           		entry.setLongitude(bundle.getDouble("center_longitude_key"));
	           	}
    	    }   
    	}
    	// The base handler is called for every result, handled here or not.
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
