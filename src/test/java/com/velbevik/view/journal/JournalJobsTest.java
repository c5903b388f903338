package com.velbevik.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.view.fragment.dialogs.ActionMenuDialog;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.picture.CaptionDialog;
import com.velbevik.view.fragment.journal.JournalNoteEditFragment;
import com.velbevik.view.guide.GuideActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10 from the launcher: journals, notes, photos, album, publishing, sharing and postcards. */
@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {

    private static FragmentActivity openJournal() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        StartDriver.idle(2000);
        // Settings outlive a test (a static singleton): start outside a journal's edit mode.
        AppSettings.getInstance(home).setBoolean("is_edit_mode", false);
        AppNavigator.openJournal(home);
        return (FragmentActivity) StartDriver.next(home);
    }

    /** Clicks the row of the given id in a list dialog that is showing. */
    private static void pick(FragmentActivity host, Class<?> dialog, long id) throws Exception {
        DialogFragment shown = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(dialog.toString());
        ListView list = shown.getDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
            }
        }
        StartDriver.idle(1000);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** A new journal started with a note from the journal list; the journal screen shows it. */
    private static GuideTripJournalActivity journalWithNote(String note) throws Exception {
        FragmentActivity main = openJournal();
        main.findViewById(R.id.addNewJournalBtn).performClick();
        StartDriver.idle(500);
        pick(main, ActionMenuDialog.class, 12111112);
        View editor = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(JournalNoteEditFragment.class.toString())).getView();
        ((EditText) editor.findViewById(R.id.noteET)).setText(note);
        editor.findViewById(R.id.saveBtn).performClick();
        GuideTripJournalActivity journal = (GuideTripJournalActivity) StartDriver.next(main);
        StartDriver.idle(2000);
        return journal;
    }

    @Test
    public void aNoteIsWrittenThenEdited() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Lunch by the Red Castle");
        View root = journal.getWindow().getDecorView();
        assertTrue(texts(root), texts(root).contains("Lunch by the Red Castle|"));

        ListView entries = root.findViewById(R.id.entriesLV);
        int id = (int) entries.getAdapter().getItemId(0);
        entries.performItemClick(entries.getChildAt(0), 0, id);
        Activity edit = StartDriver.next(journal);
        assertTrue(edit.getClass().getName(), edit instanceof GuideTripJournalEditNoteOnlyActivity);
        ((EditText) edit.findViewById(R.id.noteET)).setText("Dinner at the old town");
        edit.findViewById(R.id.saveBtn).performClick();
        shadowOf(journal).receiveResult(shadowOf(journal).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        StartDriver.idle(2000);
        assertEquals("Dinner at the old town", journal.getDataManager().getEntryById(id).comment);
        assertTrue(texts(root), texts(root).contains("Dinner at the old town|"));
    }

    /** The picture file a gallery pick returns: a JPEG, with the EXIF position and date when given. */
    static Uri picture(String name, double[] latLong) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        if (latLong != null) {
            exif.setLatLong(latLong[0], latLong[1]);
        }
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:13 09:30:00");
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    /** Adds a gallery picture to the journal as the app does: add menu, Import a picture, the picker's answer. */
    private static void importPicture(GuideTripJournalActivity journal, Uri picture) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        journal.findViewById(R.id.addNewEntryBtn).performClick();
        StartDriver.idle(500);
        pick(journal, ActionMenuDialog.class, 12111113);
        Intent asked = shadowOf(journal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(journal).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
        StartDriver.idle(3000);
    }

    @Test
    public void aGalleryPhotoIsAddedWithItsPlaceDateAndCaption() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Arrival");
        importPicture(journal, picture("castle.jpg", new double[] {32.8969, 13.1809}));

        View root = journal.getWindow().getDecorView();
        ListView entries = root.findViewById(R.id.entriesLV);
        assertEquals(1, entries.getAdapter().getCount());
        MapMarker photo = journal.getDataManager().getEntryById((int) entries.getAdapter().getItemId(0));
        assertEquals(32.8969, photo.getLatitude(), 1e-4);
        assertEquals(13.1809, photo.getLongitude(), 1e-4);
        assertEquals("13 09:30", new SimpleDateFormat("dd HH:mm").format(photo.getLocalTime()));

        entries.performItemClick(entries.getChildAt(0), 0, entries.getAdapter().getItemId(0));
        FragmentActivity album = (FragmentActivity) StartDriver.next(journal);
        assertTrue(album.getClass().getName(), album instanceof GuideTripJournalAlbumActivity);
        StartDriver.idle(2000);
        album.findViewById(R.id.editCaptionIV).performClick();
        StartDriver.idle(2000);
        View caption = ((DialogFragment) album.getSupportFragmentManager().findFragmentByTag(CaptionDialog.class.toString())).getView();
        ((EditText) caption.findViewById(R.id.noteET)).setText("The Red Castle at dawn");
        caption.findViewById(R.id.saveBtn).performClick();
        StartDriver.idle(1000);
        assertEquals("The Red Castle at dawn", journal.getDataManager().getEntryById(photo.groupId).comment);
        assertTrue(((TextView) album.findViewById(R.id.commentTV)).getText().toString().startsWith("The Red Castle at dawn"));
    }
}
