/*
 * Robolectric tests of the journal, started from the launcher. They cover notes, gallery photos
 * with EXIF position and time, album paging, locating, postcards and deletion, an offline
 * check-in, a geofence alert leading to a place postcard, and publishing to a local stub server.
 * Most tests begin with journalWithNote, which creates a journal holding one note and returns its
 * screen. importPicture then feeds a JPEG made by picture as the gallery's answer. When one screen
 * returns a result to another, the test relays it by hand with receiveResult or
 * callOnActivityResult, using the result code and intent the finished screen set. pick and shared
 * poll while idling, because the dialog or chooser appears only after posted work runs.
 */
package com.velbevik.view.journal;

import static com.velbevik.StartDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.GeolocationService;
import com.velbevik.model.MapMarker;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.album.ShareOptionsDialog;
import com.velbevik.view.fragment.journal.JournalNoteEditFragment;
import com.velbevik.view.fragment.journal.JournalSettingsFragment;
import com.velbevik.view.fragment.map.PoiPictureMapDialog;
import com.velbevik.view.fragment.picture.CaptionDialog;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;
import com.velbevik.view.postcard.WriteYourMessageActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 10 from the launcher: journals, notes, photos, album, publishing, sharing and postcards. */
@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {

    /** The guide home's Journal: the journal list. */
    private static FragmentActivity openJournal() throws Exception {
        // StartDriver.home reaches the guide home; its Journal item opens the journal list
        // returned here.
        Activity home = StartDriver.home();
        StartDriver.tap(home, "Journal");
        return (FragmentActivity) StartDriver.next(home);
    }

    /** Clicks the row of the given id in a list dialog that is showing. */
    private static void pick(FragmentActivity host, Class<?> dialog, long id) throws Exception {
        // Polls up to 50 times, 100 ms each, until the dialog is attached under its tag (the
        // class's toString) and its list has an adapter. If it never shows, list stays null and
        // the test fails in the loop below.
        ListView list = null;
        for (int i = 0; i < 50 && (list == null || list.getAdapter() == null); i++) {
            StartDriver.idle(100);
            DialogFragment shown = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(dialog.toString());
            list = shown == null ? null : shown.getDialog().findViewById(R.id.listView);
        }
        // Rows are matched by adapter item id, not position; each row with that id is clicked,
        // with a null view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
            }
        }
        // Gives the chosen action time to run before the caller checks its result.
        StartDriver.idle(1000);
    }

    /** A new journal started with a note from the journal list (its add button, Write a note); the journal screen shows it. */
    public static GuideTripJournalActivity journalWithNote(String note) throws Exception {
        FragmentActivity main = openJournal();
        // The add button on the journal list offers Write a note; the note editor opens inside the
        // same activity.
        StartDriver.tap(main, R.id.addNewJournalBtn);
        StartDriver.tap(main, "Write a note");
        StartDriver.idle(500);
        ((EditText) StartDriver.find(main, R.id.noteET)).setText(note);
        StartDriver.tap(main, R.id.saveBtn);
        // Saving the note starts the journal screen, which is returned after its entries have had
        // two seconds to load.
        GuideTripJournalActivity journal = (GuideTripJournalActivity) StartDriver.next(main);
        StartDriver.idle(2000);
        return journal;
    }

    @Test
    public void aJournalTappedInTheListOpensAndIsKept() throws Exception {
        // The id of the journal just created is kept to compare with the main journal at the end.
        int id = journalWithNote("Arrival").getDataManager().getMainJournalId();
        // The journal screen keeps the home's Journal on itself until the user visits the guide catalogue
        // (More, My Trips, My guides), which leaves it; from the launcher again, Journal lists the journals.
        Activity trips = StartDriver.fromMorePanel(StartDriver.home(), "My Trips");
        StartDriver.idle(1000);
        StartDriver.tap(trips, "My guides");
        assertTrue(StartDriver.next(trips) instanceof GuideIAMtripActivity);
        Activity home = StartDriver.home();
        StartDriver.tap(home, "Journal");
        GuideTripJournalMainActivity list = (GuideTripJournalMainActivity) StartDriver.next(home);
        StartDriver.idle(1000);
        // The journal row is tapped by the main journal's name.
        StartDriver.tap(list, list.getDataManager().getMainJournalInfo().name);
        // the tapped journal is the one the journal screen opens, and it stays
        Activity journal = StartDriver.next(list);
        StartDriver.idle(2000);
        assertTrue(journal.getClass().getName(), journal instanceof GuideTripJournalActivity);
        // The trailing | in the expected text makes the note match as a whole shown text, not as a
        // prefix of a longer one.
        assertTrue(StartDriver.shownTexts(journal), StartDriver.shownTexts(journal).contains("Arrival|"));
        // The main journal id is unchanged, so tapping the row opened the same journal and left it
        // selected.
        assertEquals(id, list.getDataManager().getMainJournalId());
    }

    @Test
    public void aNoteIsWrittenThenEdited() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Lunch by the Red Castle");
        View root = journal.getWindow().getDecorView();
        assertTrue(texts(root), texts(root).contains("Lunch by the Red Castle|"));

        ListView entries = root.findViewById(R.id.entriesLV);
        // The first entry's adapter id is the entry id later read back from the database.
        int id = (int) entries.getAdapter().getItemId(0);
        entries.performItemClick(entries.getChildAt(0), 0, id);
        Activity edit = StartDriver.next(journal);
        assertTrue(edit.getClass().getName(), edit instanceof GuideTripJournalEditNoteOnlyActivity);
        ((EditText) edit.findViewById(R.id.noteET)).setText("Dinner at the old town");
        edit.findViewById(R.id.saveBtn).performClick();
        // The editor's result is handed to the journal screen by hand, as the system would on
        // return.
        shadowOf(journal).receiveResult(shadowOf(journal).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        StartDriver.idle(2000);
        // The saved comment is in the database and the list shows it again.
        assertEquals("Dinner at the old town", journal.getDataManager().getEntryById(id).comment);
        assertTrue(texts(root), texts(root).contains("Dinner at the old town|"));
    }

    @Test
    public void aCheckInSharedOnFacebookOfflineIsKeptForLater() throws Exception {
        FragmentActivity main = openJournal();
        StartDriver.tap(main, R.id.addNewJournalBtn);
        StartDriver.tap(main, "Check-In");
        StartDriver.tap(main, "Sights");
        Activity checkIn = StartDriver.next(main);
        StartDriver.idle(3000);
        StartDriver.tap(checkIn, "Benghazi Lighthouse");
        Activity note = StartDriver.next(checkIn);
        ((EditText) note.findViewById(R.id.noteET)).setText("The old light by the sea");
        // No active network, so sharing the check-in has to be kept for later.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StartDriver.tap(note, R.id.shareFacebookBtn);
        // The note screen's result goes to the check-in screen, which then opens the journal.
        shadowOf(checkIn).receiveResult(shadowOf(checkIn).getNextStartedActivityForResult().intent,
                shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        Activity journal = StartDriver.next(checkIn);
        StartDriver.idle(2000);
        assertTrue(StartDriver.shownTexts(journal), StartDriver.shownTexts(journal).contains("The old light by the sea|"));
        // Offline the check-in is kept for later: the toast tells so and Update Content / Sync lists it.
        assertEquals(journal.getString(R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString());
        Activity more = StartDriver.openMorePanel(StartDriver.home());
        StartDriver.tap(more, journal.getString(R.string.Update_Content___Sync));
        StartDriver.tap(more, R.id.listSharedBtn);
        Activity saved = StartDriver.next(more);
        StartDriver.idle(1000);
        // The saved list shows the check-in under its place name.
        assertTrue(StartDriver.shownTexts(saved), StartDriver.shownTexts(saved).contains("Check In at: Benghazi Lighthouse - "));
    }

    /** The picture file a gallery pick returns: a JPEG, with the EXIF position and date when given. */
    static Uri picture(String name, double[] latLong) throws Exception {
        // Writes a 64x48 JPEG into the app's external files dir, creating the folder first if
        // needed.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        if (latLong != null) {
            // Adds GPS tags only when a position is given; the date and time tag is always
            // written.
            exif.setLatLong(latLong[0], latLong[1]);
        }
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:13 09:30:00");
        // saveAttributes writes the tags back into the file, so the import reads them.
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    /** Adds a gallery picture to the journal as the app does: add menu, Import a picture, the picker's answer. */
    private static void importPicture(GuideTripJournalActivity journal, Uri picture) throws Exception {
        // The storage permission is granted first, so the import runs without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartDriver.tap(journal, R.id.addNewEntryBtn);
        StartDriver.tap(journal, "Import a picture");
        // The add menu's import must ask for ACTION_GET_CONTENT; the answer is RESULT_OK with the
        // picture URI as data.
        Intent asked = shadowOf(journal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(journal).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
        // Gives the import's background work time to store the picture.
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
        // A tolerance of 1e-4 allows for EXIF storing GPS as degree, minute and second rationals.
        assertEquals(32.8969, photo.getLatitude(), 1e-4);
        assertEquals(13.1809, photo.getLongitude(), 1e-4);
        // Only the day of month and clock time are compared, in the default time zone. They must
        // equal the day and time written to the EXIF tag.
        assertEquals("13 09:30", new SimpleDateFormat("dd HH:mm").format(photo.getLocalTime()));

        entries.performItemClick(entries.getChildAt(0), 0, entries.getAdapter().getItemId(0));
        FragmentActivity album = (FragmentActivity) StartDriver.next(journal);
        assertTrue(album.getClass().getName(), album instanceof GuideTripJournalAlbumActivity);
        StartDriver.idle(2000);
        album.findViewById(R.id.editCaptionIV).performClick();
        StartDriver.idle(2000);
        // The caption dialog is found by its tag; its content view holds the note editor and save
        // button.
        View caption = ((DialogFragment) album.getSupportFragmentManager().findFragmentByTag(CaptionDialog.class.toString())).getView();
        ((EditText) caption.findViewById(R.id.noteET)).setText("The Red Castle at dawn");
        caption.findViewById(R.id.saveBtn).performClick();
        StartDriver.idle(1000);
        // The caption is stored on the entry read by the photo's groupId.
        assertEquals("The Red Castle at dawn", journal.getDataManager().getEntryById(photo.groupId).comment);
        // startsWith, since the view may show more after the caption.
        assertTrue(((TextView) album.findViewById(R.id.commentTV)).getText().toString().startsWith("The Red Castle at dawn"));
    }

    @Test
    public void aPhotoTakenAtNoonKeepsItsNoonTime() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Arrival");
        Uri noon = picture("noon.jpg", new double[] {32.8969, 13.1809});
        ExifInterface exif = new ExifInterface(noon.getPath());
        // 12:30 is where a 12-hour and a 24-hour reading of the hour part company, so an expected
        // 12:30 shows the hour survives the import.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:13 12:30:00");
        exif.saveAttributes();
        importPicture(journal, noon);
        ListView entries = journal.findViewById(R.id.entriesLV);
        MapMarker photo = journal.getDataManager().getEntryById((int) entries.getAdapter().getItemId(0));
        assertEquals("13 12:30", new SimpleDateFormat("dd HH:mm").format(photo.getLocalTime()));
    }

    @Test
    public void theAlbumPagesLocatesMakesAPostcardOfAndDeletesPhotos() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Arrival");
        importPicture(journal, picture("castle.jpg", new double[] {32.8969, 13.1809}));
        importPicture(journal, picture("market.jpg", null));
        ListView entries = journal.findViewById(R.id.entriesLV);
        // Two imports give two entries; the first opens the album at photo 1 of 2.
        assertEquals(2, entries.getAdapter().getCount());
        entries.performItemClick(entries.getChildAt(0), 0, entries.getAdapter().getItemId(0));
        FragmentActivity album = (FragmentActivity) StartDriver.next(journal);
        StartDriver.idle(2000);
        TextView counter = album.findViewById(R.id.titleNumberOfPhotos);
        // The counter reads current position over total, so 1/2 is the first photo.
        assertEquals("1/2", counter.getText().toString());

        // A photo placed inside the guide's map shows on the map.
        album.findViewById(R.id.locateOnMapIV).performClick();
        StartDriver.idle(1000);
        // The map dialog is attached under its class tag when the photo has a position.
        assertTrue(album.getSupportFragmentManager().findFragmentByTag(PoiPictureMapDialog.class.toString()) != null);

        // A photo without a position is placed on the map by the user first.
        album.findViewById(R.id.nextPictureRL).performClick();
        assertEquals("2/2", counter.getText().toString());
        album.findViewById(R.id.locateOnMapIV).performClick();
        // The locate screen opens on the guide's map centre; its Save returns the spot the map shows.
        Intent ask = shadowOf(album).getNextStartedActivityForResult().intent;
        Activity locate = StartDriver.next(album);
        assertTrue(locate.getClass().getName(), locate instanceof LocateOnMapActivity);
        StartDriver.idle(2000);
        StartDriver.tap(locate, "Save");
        shadowOf(album).receiveResult(ask, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
        int market = (int) entries.getAdapter().getItemId(1);
        // The unplaced photo now holds the coordinates the locate screen returned.
        assertEquals(32.8872, journal.getDataManager().getEntryById(market).getLatitude(), 1e-6);
        assertEquals(13.1913, journal.getDataManager().getEntryById(market).getLongitude(), 1e-6);

        // The photo's postcard: the share menu's Postcard opens the journal postcard on it.
        album.findViewById(R.id.shareIV).performClick();
        // Picks the share menu row with this adapter id, which starts the postcard.
        pick(album, ShareOptionsDialog.class, 12111111);
        Intent postcard = shadowOf(album).getNextStartedActivity();
        // Started intents are drained in order until the postcard's, skipping any earlier starts.
        while (!PostCardJournalActivity.class.getName().equals(postcard.getComponent().getClassName())) {
            postcard = shadowOf(album).getNextStartedActivity();
        }
        // The postcard gets the photo's sourceId as its file name extra.
        assertEquals(journal.getDataManager().getEntryById(market).sourceId, postcard.getStringExtra("file_name_key"));

        album.findViewById(R.id.deleteIV).performClick();
        StartDriver.idle(500);
        // The last attached fragment is the confirm dialog just shown; its positive button
        // confirms the delete.
        DialogFragment confirm = (DialogFragment) album.getSupportFragmentManager().getFragments().get(album.getSupportFragmentManager().getFragments().size() - 1);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(1000);
        assertEquals(null, journal.getDataManager().getEntryById(market));
        // One photo remains, so the counter reads 1/1.
        assertEquals("1/1", counter.getText().toString());
    }

    /** The device turns while a photo is placed on the map: the album, built again, gets the spot before its photos load and still shows them. */
    @Test
    public void anAlbumBuiltAgainGetsTheMapSpotBeforeItsPhotosLoadAndShowsThem() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Arrival");
        importPicture(journal, picture("market.jpg", null));
        ListView entries = journal.findViewById(R.id.entriesLV);
        entries.performItemClick(entries.getChildAt(0), 0, entries.getAdapter().getItemId(0));
        FragmentActivity album = (FragmentActivity) StartDriver.next(journal);
        StartDriver.idle(2000);
        album.findViewById(R.id.locateOnMapIV).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(album).getNextStartedActivityForResult();
        Activity locate = StartDriver.next(album);
        StartDriver.idle(2000);
        // The album under the locate screen is stopped with its state kept, then dropped as the device turns.
        Bundle state = new Bundle();
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(album), "controller")).pause().stop().saveInstanceState(state).destroy();
        StartDriver.tap(locate, "Save");
        // Back on the album the system builds it again and hands it the locate screen's answer first.
        ActivityController<GuideTripJournalAlbumActivity> again = Robolectric.buildActivity(GuideTripJournalAlbumActivity.class, album.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The locate result is delivered before resume, which is the order under test.
        shadowOf(again.get()).callOnActivityResult(ask.requestCode, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
        again.resume().visible();
        StartDriver.idle(2000);
        // 1/1 shows the photo loaded even though the spot arrived first.
        assertEquals("1/1", ((TextView) again.get().findViewById(R.id.titleNumberOfPhotos)).getText().toString());
    }

    @Test
    public void deletingTheAlbumsOnlyPhotoClosesTheAlbum() throws Exception {
        GuideTripJournalActivity journal = journalWithNote("Arrival");
        importPicture(journal, picture("castle.jpg", new double[] {32.8969, 13.1809}));
        ListView entries = journal.findViewById(R.id.entriesLV);
        entries.performItemClick(entries.getChildAt(0), 0, entries.getAdapter().getItemId(0));
        FragmentActivity album = (FragmentActivity) StartDriver.next(journal);
        StartDriver.idle(2000);
        album.findViewById(R.id.deleteIV).performClick();
        StartDriver.idle(500);
        DialogFragment confirm = (DialogFragment) album.getSupportFragmentManager().getFragments().get(album.getSupportFragmentManager().getFragments().size() - 1);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(1000);
        // With no photo left, the album finishes.
        assertTrue(album.isFinishing());
    }

    /** The intent the app handed to the share chooser. */
    private static Intent shared(Activity from) throws Exception {
        // Each round idles 100 ms and takes the next recorded start. The first chooser's wrapped
        // EXTRA_INTENT is returned; after 50 rounds without one the test fails.
        for (int i = 0; i < 50; i++) {
            StartDriver.idle(100);
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        throw new AssertionError("nothing shared");
    }

    @Test
    public void aPostcardOfAPlaceIsWrittenAndShared() throws Exception {
        Activity home = StartDriver.home();
        // The system reports the Red Castle's geofence entered; the alert GeolocationService posts is tapped.
        Geofence redCastle = new Geofence.Builder().setRequestId("1001").setCircularRegion(32.8969, 13.1809, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) redCastle));
        Method work = GeolocationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(GeolocationService.class).create().get(), new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        // The alert is looked up under the same number as the geofence's request id.
        Notification alert = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        // Sending the content intent stands for the user tapping the alert.
        alert.contentIntent.send();
        Activity place = StartDriver.next(home);
        assertTrue(place.getClass().getName(), place instanceof BrowseResultPoiGeofenceActivity);
        StartDriver.idle(2000);
        // the place's Postcard
        StartDriver.tap(place, R.id.postcardBtn2);
        Activity card = StartDriver.next(place);
        assertTrue(card.getClass().getName(), card instanceof PostCardActivity);
        StartDriver.idle(1000);
        assertEquals("Red Castle (Assaraya al-Hamra)", ((TextView) card.findViewById(R.id.poiNameTV)).getText().toString());

        card.findViewById(R.id.writeYourMessageTV).performClick();
        // The request is kept to deliver the message screen's result to the card.
        Intent ask = shadowOf(card).getNextStartedActivityForResult().intent;
        Activity write = StartDriver.next(card);
        assertTrue(write.getClass().getName(), write instanceof WriteYourMessageActivity);
        ((EditText) write.findViewById(R.id.messageET)).setText("Greetings from Tripoli");
        write.findViewById(R.id.sendBtn).performClick();
        shadowOf(card).receiveResult(ask, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        assertEquals("Greetings from Tripoli", ((TextView) card.findViewById(R.id.writeYourMessageTV)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device's media store takes the rendered card the mail attaches.
        ByteArrayOutputStream attached = new ByteArrayOutputStream();
        // Writes to this media store URI are captured in attached; it is the URI the shared intent
        // must carry.
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(card.getContentResolver()).registerOutputStream(stored, attached);
        card.findViewById(R.id.shareBtn2).performClick();
        StartDriver.idle(2000);
        // shared waits for the chooser and returns the mail intent inside it.
        Intent mail = shared(card);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains(card.getString(R.string.Postcard_from_STRING, "Red Castle (Assaraya al-Hamra)")));
        assertEquals("image/jpg", mail.getType());
        assertEquals(stored, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // A non-empty stream shows the rendered card was written for the attachment.
        assertTrue(attached.size() > 0);
    }

    @Test
    public void anEmptyNoteIsDroppedAndAPictureWithoutPositionKeepsNone() throws Exception {
        FragmentActivity main = openJournal();
        int journalId = ((GuideTripJournalMainActivity) main).getDataManager().getMainJournalId();
        StartDriver.tap(main, R.id.addNewJournalBtn);
        StartDriver.tap(main, "Write a note");
        StartDriver.idle(500);
        ((EditText) StartDriver.find(main, R.id.noteET)).setText("  ");
        StartDriver.tap(main, R.id.saveBtn);
        StartDriver.idle(1000);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag(JournalNoteEditFragment.class.toString()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(journalId, ((GuideTripJournalMainActivity) main).getDataManager().getMainJournalId());

        // A place's own picture (MapImportTask, as a place page imports one: the Clock Tower): the EXIF position, or none.
        MtripDao dao = MtripDao.getInstance(main);
        // Two rounds, one with an EXIF position and one without.
        for (double[] position : new double[][] {{32.8969, 13.1809}, null}) {
            new MapImportTask(81, (GuideTripJournalMainActivity) main).execute(picture("p.jpg", position), 1008);
            StartDriver.idle(25000); // the task waits 1.5 s of real time first
            // The newest picture row, by rowid, is the one just imported.
            Cursor c = dao.rawQuery("select zlatitude, zlongitude from zpicture order by rowid desc limit 1", null);
            assertTrue(c.moveToFirst());
            // Without a position both coordinates must read -500.
            assertEquals(position == null ? -500 : position[0], c.getDouble(0), 1e-4);
            assertEquals(position == null ? -500 : position[1], c.getDouble(1), 1e-4);
            c.close();
        }
    }

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void aJournalSentToPublishUploadsItsPicturesButThePublishFailsWithoutTheHiddenKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Port 0 lets the stub server take any free port; it serves files from stubs/server-data.
        ReplacementServer server = new ReplacementServer(0, new File("stubs/server-data"), CommonUtils.buildSecretKey(
                c.getString(R.string.GNVBOAKREWQGTEQO_sk), c.getString(R.string.GNVBOAKREWQGTEQO_em), c.getString(R.string.GNVBOAKREWQGTEQO_ss))).start();
        // The guide.server property points the app at the stub; finally stops the server and
        // clears it.
        System.setProperty("guide.server", server.getAddress());
        try {
            StartDriver.signIn(StartDriver.home(), "demo@libya-guide.example", "demo-traveller");
            GuideTripJournalActivity journal = journalWithNote("Arrival");
            importPicture(journal, picture("castle.jpg", new double[] {32.8969, 13.1809}));

            StartDriver.tap(journal, R.id.publishTripBtn);
            StartDriver.idle(1000);

            StartDriver.tap(journal, R.id.publishJournalBtn);
            StartDriver.idle(1000);
            // The system runs the sync work the publish dialog queued (action 9).
            StartDriver.Jobs.runAll();

            Cursor photo = journal.getDataManager().getEntriesForDay(journal.getDataManager().getJournalDates().get(0).getTime());
            assertTrue(photo.moveToFirst());
            String name = photo.getString(photo.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
            photo.close();
            // The upload path is built from the signed-in user's id and the entry's image file
            // name, lowercased in the URL; 200 means the picture reached the server.
            String key = "/cdn.example/user_pictures/" + AppSettings.getInstance(c).getUser(c).id + "/journal/" + name;
            assertEquals(200, ((HttpURLConnection) new URL(server.getAddress() + key.toLowerCase()).openConnection()).getResponseCode());
            // No share is recorded, so the publish step did not complete.
            assertTrue(!journal.getDataManager().hasMainJournalShare());
            // The journal is not published, so its settings show no auto-sync switch.
            StartDriver.tap(journal, R.id.settingsIV);
            StartDriver.idle(1000);
            View settings = journal.getSupportFragmentManager().findFragmentByTag(JournalSettingsFragment.class.toString()).getView();
            // The auto-sync switch is absent from the settings view.
            assertEquals(null, StartDriver.find(settings, R.id.autoSyncJournalSB));
        } finally {
            server.stop();
            System.clearProperty("guide.server");
        }
    }
}
