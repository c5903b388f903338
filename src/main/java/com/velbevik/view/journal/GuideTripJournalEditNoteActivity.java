/*
 * Builds the editor in startBackgroundServices: it looks up the place from ID_POI_KEY, takes the
 * journal entry already stored for that place or makes a new one, fills the views and attaches the
 * button handlers. The pickers and dialogs report back through onDateChosen, onTimeChosen,
 * onMessageSubmitted and onPhotoSourceSelected, which update entry and the date labels. The
 * package fields entry, poi, noteEdit and isNewEntry are shared with the handlers. Saving ends in
 * one of two results: saveNote through the shared save handler, or handleNoteAction for a share.
 * Photos from the gallery or camera become separate journal entries, saved in the background.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.EditTextMtrip;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.velbevik.view.fragment.dialog.UserMessageDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Journal note for a place (a check-in): the place's name and picture, the note text, its date and
 * time, a photo of one's own, and save or save-and-share on Facebook. Opened by
 * AppNavigator.openJournalEditNote for a positive ID_POI_KEY and by the check-in list; the result
 * (request code 249) carries the entry date, IS_NEW_ENTRY and KY_ID_JOURNAL, and for a Facebook
 * share the action "send_by_fbk" with ID_POI_KEY.
 */
public class GuideTripJournalEditNoteActivity extends BaseMtripActivity implements DatePickerFragment.OnDateChosenListener,
        TimePickerFragment.OnTimeChosenListener, UserMessageDialog.UserMessageListener, PhotoSourceDialog.PhotoSourceListener {

    /** The entry being written; read by the click handlers $5, $6 and $7. */
    MapMarker entry;
    /** The place of the note, or null when the id names no place. */
    Poi poi;
    /**
     * Holds the note text until a save copies it into entry.comment; typing alone does not change
     * the entry.
     */
    EditTextMtrip noteEdit;
    /** True when no entry existed for this place before. */
    boolean isNewEntry;

    /** One save handler, so its guard against a double save holds for both save buttons. */
    private EditNoteSaveAndFinishClickListener saveListener;
    /** Set once the entry is written, so a second button press does not save it again. */
    private boolean saved;

    /**
     * Found in startBackgroundServices before the first showDate or setDate call, since both write
     * to these views.
     */
    private TextView dayView, dayNameView, hourView, periodView;
    /**
     * Built with prefs.locale. For 14:05 on a Tuesday in an English locale they show the day of
     * month, Tue, 2:05 and PM.
     */
    private SimpleDateFormat dayFormat, dayNameFormat, hourFormat, periodFormat;

    /**
     * Saves the note like the save button, then returns the action "send_by_fbk" with the place's
     * id so the journal shares the place on Facebook.
     */
    static void handleNoteAction(GuideTripJournalEditNoteActivity activity) {
        // Without a place there is no id to share, so this falls back to a plain save.
        if (activity.poi == null) {
            saveNote(activity);
            return;
        }
        // The saved flag is shared with saveNote, so a note already saved there is not written
        // again. This path always uses saveJournalEntry, with no picture.
        if (!activity.saved) {
            MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
            dao.saveVisit(true, activity.poi.poiId, Trip.getMainTrip(dao).dbId);
            activity.entry.comment = activity.noteEdit.getText().toString();
            if (!activity.entry.hasLocation()) {
                Location lastLoc = LocationCache.getInstance().getFreshLocation();
                if (lastLoc != null) {
                    activity.entry.setLatitude(lastLoc.getLatitude());
                    activity.entry.setLongitude(lastLoc.getLongitude());
                }
            }
            activity.getDataManager().saveJournalEntry(activity.entry, activity, dao);
            activity.saved = true;
        }
        // The action string lets the caller tell a share from a plain save.
        Intent data = new Intent("send_by_fbk");
        data.putExtra("date", activity.entry.getTimeMillis());
        data.putExtra("IS_NEW_ENTRY", activity.isNewEntry);
        data.putExtra("KY_ID_JOURNAL", activity.entry.remoteId);
        // The extra holds the place's mtripId.
        data.putExtra("ID_POI_KEY", activity.poi.mtripId);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Saves the note and returns to the caller; a blank note without a place is treated as
     * cancel.
     */
    static void saveNote(GuideTripJournalEditNoteActivity activity) {
        // The blank check applies only without a place; with a place, even an empty note is saved
        // as a check-in.
        if (activity.poi == null && CommonUtils.isBlank(activity.noteEdit.getText().toString())) {
            activity.handleBackButton();
            return;
        }
        // Set before the handler runs, so a later handleNoteAction skips its own write. The
        // handler keeps its own guard for the journal write.
        activity.saved = true;
        // The view argument is unused by the handler, so null is passed.
        activity.saveListener.onClick(null);
    }

    @Override
    public final void onDateChosen(long date, boolean isFinished) {
        // Only the day comes from the picker; the time of day already chosen is kept.
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(date);
        Calendar cal = Calendar.getInstance();
        Date current = entry.getDate();
        // With no date yet, the time of day is the current one.
        if (current != null) {
            cal.setTime(current);
        }
        cal.set(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        setDate(cal.getTimeInMillis());
    }

    @Override
    public final boolean onTimeChosen(int hour, int minute) {
        // A late callback after the screen closes, or before entry exists, is ignored.
        if (entry == null || isFinishing()) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        Date date = entry.getDate();
        if (date != null) {
            cal.setTime(date);
        }
        // Seconds and milliseconds carry over from the previous date, e.g. 10:15:42 set to 8:30
        // gives 8:30:42.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        setDate(cal.getTimeInMillis());
        return true;
    }

    /**
     * The one place that both changes the entry's date and redraws the labels, which keeps the two
     * in step.
     */
    private void setDate(long date) {
        entry.setDate(date);
        showDate(new Date(date));
    }

    /**
     * A null date leaves the labels as they are.
     */
    private void showDate(Date date) {
        if (date != null) {
            dayView.setText(dayFormat.format(date));
            dayNameView.setText(dayNameFormat.format(date));
            hourView.setText(hourFormat.format(date));
            periodView.setText(periodFormat.format(date));
        }
    }

    @Override
    public final void onMessageSubmitted(String message, int requestCode) {
        // Request 1 is the note typed in the full-screen message dialog.
        if (requestCode == 1 && message != null && noteEdit != null) {
            // Replaces the note text instead of appending to it.
            noteEdit.setText(message);
        }
    }

    @Override
    public final void onPhotoSourceSelected(int result) {
        // 0 picks from the album, 1 takes a photo; both come back in onActivityResult (81, 84).
        if (result == 0) {
            AppNavigator.requestGalleryFromActivity(this);
        } else if (result == 1) {
            AppNavigator.takeCameraPhotoFromActivity(this);
        }
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        // The base class's own setup runs first; prefs and getDataManager are used afterwards.
        super.startBackgroundServices(savedInstanceState);

        // Must come before any findViewById below.
        setContentView(R.layout.guide_trip_journal_edit_note_activity);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Same as system back: the caller gets RESULT_CANCELED with no data.
                handleBackButton();
            }
        });

        dayFormat = new SimpleDateFormat("dd", prefs.locale);
        dayNameFormat = new SimpleDateFormat("EEE", prefs.locale);
        hourFormat = new SimpleDateFormat("h':'mm", prefs.locale);
        periodFormat = new SimpleDateFormat("a", prefs.locale);

        MtripDao dao = MtripDao.getInstance(getApplicationContext());
        // A missing extra gives -1, and ids of 0 or less skip the lookup, leaving poi null.
        int poiId = getIntent().getIntExtra("ID_POI_KEY", -1);
        if (poiId > 0) {
            poi = Poi.findPoi(poiId, dao);
        }

        // A place already in the journal is edited; otherwise a new check-in entry is made.
        if (poi != null) {
            // Stays null when the place has no journal entry yet.
            entry = getDataManager().getEntryByPoi(poi.mtripId);
        }
        // Also true without a place, since entry is then never looked up.
        isNewEntry = entry == null;
        if (isNewEntry) {
            // Built with poi, which may be null.
            entry = new MapMarker(poi, 2);
        }

        TextView saveButton = (TextView) findViewById(R.id.saveBtn);
        saveButton.setText(isNewEntry ? R.string.Add : R.string.Save);
        // Created before any button that can lead to saveNote is wired, since saveNote calls it
        // directly.
        saveListener = new EditNoteSaveAndFinishClickListener(this);
        saveButton.setOnClickListener(new EditNoteSaveClickListener(this));
        findViewById(R.id.shareFacebookBtn).setOnClickListener(new EditNoteActionClickListener(this));
        findViewById(R.id.writeMessageBtn).setOnClickListener(new EditNoteMessageClickListener(this));
        findViewById(R.id.takePictureBtn).setOnClickListener(new EditNotePhotoClickListener(this));
        findViewById(R.id.changeDateLL).setOnClickListener(new EditNoteDateClickListener(this));
        findViewById(R.id.changeTimeLL).setOnClickListener(new EditNoteTimeClickListener(this));

        TextView poiName = (TextView) findViewById(R.id.poiNameTV);
        ImageView photo = (ImageView) findViewById(R.id.photoIV);
        if (poi != null) {
            poiName.setText(poi.name);
            // A place without a picture hides the photo view.
            if (!CommonUtils.isBlank(poi.picture)) {
                ImageLoader.loadImageByMode(poi.picture, photo, false);
            } else {
                photo.setVisibility(View.GONE);
            }
        } else {
            // Without a place, both the name and the photo are hidden.
            poiName.setVisibility(View.GONE);
            photo.setVisibility(View.GONE);
        }

        // Must be found before the date is shown at the end of this method.
        dayView = (TextView) findViewById(R.id.dayTV);
        dayNameView = (TextView) findViewById(R.id.dayNameTV);
        hourView = (TextView) findViewById(R.id.hourTV);
        periodView = (TextView) findViewById(R.id.datePeriodTV);

        noteEdit = (EditTextMtrip) findViewById(R.id.noteET);
        UiHelper.focusEditText(noteEdit);
        if (entry.comment != null) {
            noteEdit.setText(entry.comment);
        }
        noteEdit.setTypeface(FontProvider.getFourthArabicFont(getApplicationContext()));

        // An existing entry shows its stored date without rewriting it.
        Date d = entry.getDate();
        if (d != null) {
            showDate(d);
        } else {
            // A new check-in is dated now, so the saved entry lands on today's journal page.
            setDate(System.currentTimeMillis());
        }
    }

    @Override
    public final void handleBackButton() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored here, but super still receives them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 923:
                    // A location chosen on the map replaces the entry's position.
                    if (data != null) {
                        // A missing bundle leaves the position unchanged; missing keys read as
                        // 0.0, the Bundle default.
                        Bundle bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                        if (bundle != null) {
                            entry.setLatitude(bundle.getDouble("center_latitude_key"));
                            entry.setLongitude(bundle.getDouble("center_longitude_key"));
                        }
                    }
                    break;
                case 81:
                    // A gallery result without a content Uri adds nothing.
                    if (data != null && data.getData() != null) {
                        addPhoto(data.getData());
                    }
                    break;
                case 84:
                    // The camera writes to the file named in settings before the capture.
                    addPhoto(AppUtils.getUriForFile(getApplicationContext(), new File(prefs.getString("C_IMAGE_FILE_NAME_"))));
                    break;
                default:
                    break;
            }
        }
        // Called for every result, so the base class sees them too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the picture as a photo entry of the journal, placed and dated like this note.
     */
    private void addPhoto(final Uri uri) {
        // The photo is a separate journal entry, not part of this note.
        final MapMarker photo = new MapMarker(poi, 1);
        photo.sourceId = CommonUtils.newLocalPngName();
        // The position is copied only when the note has one.
        if (entry.hasLocation()) {
            photo.setLatitude(entry.getLatitude());
            photo.setLongitude(entry.getLongitude());
        }
        Date date = entry.getDate();
        // Uses the note's date when set, otherwise the current time.
        photo.setTimeMillis(date != null ? date.getTime() : System.currentTimeMillis());
        // The save runs off the UI thread, and the screen is not updated when it ends.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getDataManager().saveJournalEntryFromUri(photo, uri, getApplicationContext(), GuideTripJournalEditNoteActivity.this, MtripDao.getInstance(getApplicationContext()));
                return null;
            }
        }.execute();
    }
}
