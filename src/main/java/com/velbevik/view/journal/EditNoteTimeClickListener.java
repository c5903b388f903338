/*
 * Opens the time picker from the editor on the entry's current hour and minute.
 */
package com.velbevik.view.journal;

import android.view.View;

import com.velbevik.view.fragment.dialog.TimePickerFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Click handler that opens the time picker on the entry's time, or on the current time when it has
 * none.
 */
final class EditNoteTimeClickListener implements View.OnClickListener {
    
    final GuideTripJournalEditNoteActivity editActivity;

    EditNoteTimeClickListener(GuideTripJournalEditNoteActivity activity) {
        editActivity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Starts at the current time, so an undated entry opens the picker at the present hour and
        // minute.
        Calendar cal = Calendar.getInstance();
        Date date = editActivity.entry.getDate();
        if (date != null) {
            cal.setTime(date);
        }
        // Passes the 24-hour hour and the minute, e.g. 21 and 5 for 9:05 PM. The chosen time comes
        // back to the activity's onTimeChosen, which keeps the day.
        TimePickerFragment.show14(editActivity.getSupportFragmentManager(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }
}
