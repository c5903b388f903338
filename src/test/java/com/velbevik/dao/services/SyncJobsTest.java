/*
 * Drives the app under Robolectric against a local ReplacementServer and checks the results of its
 * background work. It covers guide downloads and content updates imported into the MtripDao
 * database, push tokens and push messages, cruise and flight check-in alarms, the location job and
 * the splash cancel button. Before each test, startServer resets the queued jobs of
 * StartDriver.Jobs (the shadow set for the class) and starts the server. It also gives the storage
 * volumes room and collects the fbMode extra of local status broadcasts into statuses. Queued work
 * runs only when a test calls Jobs.runAll, so each test orders its taps, idle waits and runAll
 * calls itself. Tests that go through home() snapshot the installed database, and stopServer
 * copies that snapshot back into the process-wide database afterwards.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.location.Location;
import android.location.LocationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velbevik.PlatformFusedLocation;
import com.velbevik.StartDriver;
import com.velbevik.StartDriver.Jobs;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.firebase.messaging.RemoteMessage;
import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.DataStore;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.net.HttpFetcher;
import com.sun.net.httpserver.HttpServer;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.MyFcmListenerService;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.dialog.InAppGuideDialog;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.web.BookingActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 15 and 16: downloads and sync, notifications, through the app against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.Jobs.class)
public class SyncJobsTest {

    /**
     * Guide key used in the zguide row, the weather cache name, the download records and the
     * refused-map fetch URL.
     */
    private static final String SKU = "libya_guide_libyan_spider";

    /**
     * Two tests stop this server and assign a new one, so stopServer always stops whichever
     * instance the field holds last.
     */
    private ReplacementServer server;
    /**
     * fbMode extras of every dl, dl2 and dl6 local broadcast, in arrival order, with -1 for a
     * broadcast that has no such extra; tests clear it before the step they check and read its
     * last element as the final status.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // a test started by a push or an alarm, with no launch, finds no enqueuer of an earlier test either
        Jobs.reset();
        // Reset must come before any launch so that a push- or alarm-driven test sees only the
        // jobs it queues itself.
        server = StartDriver.startAccountServer();
        // a device with room for the guide's files
        for (File storage : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            // The directory is created first so the stats registered for its path describe a
            // location that exists.
            storage.mkdirs();
            // Each volume reports 1,048,576 blocks in total, free and available, so space checks
            // before writing guide files pass.
            ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        }
        // download status (dl) and sync status (dl2)
        IntentFilter filter = new IntentFilter("com.velbevik.dl");
        // One filter with several actions matches a broadcast of any of them, so a single receiver
        // records download and sync statuses alike.
        filter.addAction("com.velbevik.dl2");
        filter.addAction("com.velbevik.dl6");
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager are
        // recorded, not system-wide ones.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored as int, so list checks such as contains(124) compare against boxed
                // Integer values.
                statuses.add(intent.getIntExtra("fbMode", -1));
            }
        }, filter);
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped before the database is restored; the restore below works on the
        // local database only.
        server.stop();
        // Cleared so that a test that pointed the app at another host (a proxy or a rebuilt
        // server) does not leave that address for the next test.
        System.clearProperty("guide.server");
        // Null when the test never called home(), for example the push and alarm tests that start
        // from the application; then the database is left as the test left it.
        if (kept != null) {
            // MtripDao is process-wide: the tests that follow find the guide as it was installed
            SQLiteDatabase db = MtripDao.getInstance(RuntimeEnvironment.getApplication()).openDatabase();
            // The snapshot file becomes schema "kept" beside main, so rows can be copied across
            // with plain SQL.
            db.execSQL("attach database '" + kept.getPath() + "' as kept");
            // Lists the snapshot's own tables; names starting with sqlite_ are SQLite's internal
            // tables and are skipped.
            Cursor tables = db.rawQuery("select name from kept.sqlite_master where type = 'table' and name not like 'sqlite_%'", null);
            // The whole restore runs in one transaction: every table is emptied and refilled
            // together, or not at all.
            db.beginTransaction();
            while (tables.moveToNext()) {
                // Deleting first drops rows a test added, such as voyage 77 and its flights, so
                // the snapshot's rows are exactly what remains.
                db.execSQL("delete from main." + tables.getString(0));
                // select * relies on main and kept having the same columns in the same order,
                // which holds because the snapshot was vacuumed from this very database.
                db.execSQL("insert into main." + tables.getString(0) + " select * from kept." + tables.getString(0));
            }
            tables.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            // Detached only after the transaction has ended, so the next test opens the database
            // without the extra schema attached.
            db.execSQL("detach database kept");
        }
    }

    /**
     * Path of the database snapshot taken by home(); stopServer restores from it when it is set.
     */
    private File kept;

    /** The guide home after the first run, its database kept to be put back after the test. */
    private Activity home() throws Exception {
        // Goes through the app's first run to the guide home, after which the guide is installed
        // in MtripDao.
        Activity home = StartDriver.home();
        kept = new File(home.getCacheDir(), "installed-guide.db");
        // VACUUM INTO fails when its target file already holds a database, so any snapshot left
        // from an earlier test is removed first.
        kept.delete();
        // Writes a consistent copy of the whole database to the snapshot file in one statement.
        MtripDao.getInstance(home).openDatabase().execSQL("vacuum into '" + kept.getPath() + "'");
        return home;
    }

    private static String text(MtripDao dao, String sql) {
        // Returns the first column of the first row, or null when the query yields no rows.
        Cursor c = dao.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closed in finally so a failing getString does not leave the cursor open across
            // tests.
            c.close();
        }
    }

    /**
     * The demo traveller's voyage 501 (its tracking prompt answered Later), whose stops' Guide
     * buttons open their guide and download it when it is not stored in full (TravelTasks.openTripDetail).
     */
    private static Activity voyage(Activity home) throws Exception {
        Activity voyage = StartDriver.openVoyage(home);
        // Answers the tracking prompt so it no longer covers the stop's Guide button the callers
        // tap next.
        StartDriver.tap(voyage, "Later");
        // Gives the screen's follow-up work a second on the looper before the caller taps on it.
        StartDriver.idle(1000);
        return voyage;
    }

    /** The guide not stored in full: a stop's Guide button, then the download it queued runs; only its statuses are kept. */
    private void downloadFromGuideButton(Activity voyage) throws Exception {
        // Status 2 makes the Guide button treat the guide as not stored in full, so tapping it
        // queues a download rather than just opening the guide.
        MtripDao.getInstance(voyage).execSQL("update zguide set zdownloadstatus = 2 where zsku = ?", new Object[] {SKU});
        // Cleared after the setup above so only the statuses of this download are kept.
        statuses.clear();
        StartDriver.tap(voyage, voyage.getString(R.string.Guide));
        StartDriver.idle(1000);
        // The tap only queues the download; runAll executes it and any jobs it queues in turn.
        Jobs.runAll();
    }

    @Test
    public void aGuideDownloadImportsTheServedGuideDataAndReportsProgress() throws Exception {
        Activity home = home();
        Activity voyage = voyage(home);
        MtripDao dao = MtripDao.getInstance(home);
        // Each stale value below has a matching check after the download: a renamed place, a
        // deleted place, a changed rate and two deleted files, so every part of the import is
        // shown to rewrite data.
        dao.execSQL("update zpoi set zname = 'Stale' where zidmtrip = 1001", new Object[0]);
        dao.execSQL("delete from zpoi where zidmtrip = 1002", new Object[0]);
        dao.execSQL("update zcurrency set zrate = 9 where zname = 'EUR'", new Object[0]);
        File weather = new File(StoragePaths.getInstance(home).getWeatherCachePath(SKU + "_weather_en"));
        weather.delete();
        File picture = new File(ImageFileCache.resolvePath("house_ad_en.jpg", home));
        picture.delete();

        downloadFromGuideButton(voyage);

        // The message lists all statuses received, so a failure shows the whole sequence.
        assertTrue(statuses.toString(), statuses.contains(124));
        assertEquals("Red Castle (Assaraya al-Hamra)", text(dao, "select zname from zpoi where zidmtrip = 1001"));
        // The deleted place must come back as a new active row, not just have its name restored.
        assertEquals("Arch of Marcus Aurelius", text(dao, "select zname from zpoi where zidmtrip = 1002 and zisactive = 1"));
        assertEquals("0.19", text(dao, "select zrate from zcurrency where zname = 'EUR'"));
        // what was imported is recorded, so an unchanged index is not fetched again
        assertTrue(DataStore.getSession(home).loadDownloadRecords(SKU).containsKey("-1|index||-1|-1|0"));
        // the offline files are unpacked where their readers look, and the success is broadcast
        assertTrue(GuideUtils.isGuideFileNonEmpty(home, SKU));
        // The wiki file of place 1001 in English shows the offline files were unpacked into the
        // path the wiki reader uses.
        assertTrue(new File(StoragePaths.getInstance(home).getWikiPath(), "en_1001").isFile());
        // the served pictures zip of the house ad's subject is unpacked where the image readers look
        assertTrue(picture.isFile());
        // the weather step fetched the main city's weather into the cache the More panel reads
        assertTrue(weather.isFile());
        // Status 121 is the one the refused-map test expects, so its absence here shows no step of
        // this download reported it.
        assertTrue(statuses.toString(), !statuses.contains(121));
        // The final broadcast decides what a listening screen shows at the end, so the last
        // element is checked, not just any element.
        assertEquals(122, (int) statuses.get(statuses.size() - 1));
        // The stored download status after success is 10; the refused-map test expects 1 instead.
        assertEquals(statuses.toString(), "10", text(dao, "select zdownloadstatus from zguide where zsku = '" + SKU + "'"));
    }

    /** A place's name made stale in the database, then the update screen's content update, from the More panel. */
    private static MtripDao updateContentOfAStalePlace(Activity home) throws Exception {
        // Place 2001 is made stale so that the content update must re-import the guide's places to
        // pass the check of its callers.
        MtripDao dao = MtripDao.getInstance(home);
        dao.execSQL("update zpoi set zname = 'Stale' where zidmtrip = 2001", new Object[0]);
        Activity more = StartDriver.openMorePanel(home);
        // The first tap opens the update screen from the More panel, the second starts the content
        // update through its button.
        StartDriver.tap(more, home.getString(R.string.Update_Content___Sync));
        StartDriver.tap(more, R.id.updateTB);
        // The tap only queues the update; idle lets the screen finish, and runAll then runs the
        // queued import.
        StartDriver.idle(500);
        Jobs.runAll();
        return dao;
    }

    @Test
    public void theContentUpdateOfTheUpdateScreenImportsTheGuideAgain() throws Exception {
        Activity home = home();
        MtripDao dao = updateContentOfAStalePlace(home);

        // The same final status as a full download, so the content update ends the way a guide
        // download does.
        assertEquals(122, (int) statuses.get(statuses.size() - 1));
        assertEquals("Leptis Magna", text(dao, "select zname from zpoi where zidmtrip = 2001"));
    }

    /**
     * The store card's Preview (option 41; the card shows for a catalogue row, and the catalogue
     * is empty here) marks the guide for a full import: the update screen's content update then
     * imports the guide again.
     */
    @Test
    public void theContentUpdateAfterThePreviewChoiceImportsTheGuideAgain() throws Exception {
        Activity home = home();
        // Opens My Trips from the More panel, then the My guides tab that shows the store card.
        Activity trips = StartDriver.fromMorePanel(home, "My Trips");
        StartDriver.tap(trips, "My guides");
        ((InAppGuideDialog.OptionSelectedListener) StartDriver.next(trips)).onOptionSelected(41);
        // The Preview choice queues its work; after idling, runAll executes it before the content
        // update starts its own.
        StartDriver.idle(2000);
        Jobs.runAll();
        MtripDao dao = updateContentOfAStalePlace(home);

        assertEquals("Leptis Magna", text(dao, "select zname from zpoi where zidmtrip = 2001"));
    }

    /**
     * A guide download on a network that fails the guide's currency file twice (503) before it gets
     * through: the file that failed is fetched again by the download's next import of the guide data.
     */
    @Test
    public void aGuideFileThatFailedIsFetchedAgainByTheNextImport() throws Exception {
        Activity home = home();
        Activity voyage = voyage(home);
        MtripDao dao = MtripDao.getInstance(home);
        // The rate is made stale so only a currency file that finally got through can restore it
        // to 0.19.
        dao.execSQL("update zcurrency set zrate = 9 where zname = 'EUR'", new Object[0]);
        // The first two currency requests see 2 and 1 and fail; the third sees 0 and is relayed;
        // any later one sees a negative count and is relayed too.
        AtomicInteger failures = new AtomicInteger(2);
        // the network to the replacement server
        ExecutorService network = Executors.newCachedThreadPool();
        HttpServer flaky = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets several requests be served at once while the relay to the real server
        // is still waiting.
        flaky.setExecutor(network);
        flaky.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/currency.json") && failures.getAndDecrement() > 0) {
                // A response length of -1 sends the 503 with no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            // Every request other than the failed currency fetches goes through unchanged to the
            // account server.
            StartDriver.relay(exchange, server);
        });
        flaky.start();
        // The app sends its guide requests to the proxy for the rest of the test; stopServer
        // clears the property afterwards.
        System.setProperty("guide.server", "http://127.0.0.1:" + flaky.getAddress().getPort());
        try {
            downloadFromGuideButton(voyage);
            // the network did fail it twice
            assertTrue(failures.get() <= 0);
            // The restored rate proves a later fetch of the currency file succeeded within the
            // same download.
            assertEquals("0.19", text(dao, "select zrate from zcurrency where zname = 'EUR'"));
        } finally {
            // Stopped with no delay, and the executor threads are ended too, so nothing keeps
            // serving after the test.
            flaky.stop(0);
            network.shutdownNow();
        }
    }

    @Test
    public void aNewPushTokenReachesThePushBindingWithTheServer() throws Exception {
        // Started without home(), so no database snapshot is taken and stopServer restores
        // nothing.
        Activity home = StartDriver.home();
        // Runs the jobs the launch queued, so the sync checked below is the one the new token
        // starts.
        Jobs.runAll();
        // Firebase hands the app a new token: the sync it starts sends the push binding with it,
        // which the server takes (the app keeps its copy of a binding only on the server's 200)
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("renewed-token");
        // Runs the sync the token queued, which sends the binding to the server.
        Jobs.runAll();
        // The kept copy of the binding is read from secure settings; the assertion message shows
        // its whole text.
        String sent = AppSettings.getInstance(home).getSecureStringOrEmpty("UFT_WEROIGER3");
        assertTrue(sent, sent.contains("\"bindingType\":\"fcm\""));
        assertTrue(sent, sent.contains("\"address\":\"renewed-token\""));
    }

    /**
     * Uses the application, where the push tests post their notifications.
     */
    private static Notification onlyNotification() {
        return onlyNotification(RuntimeEnvironment.getApplication());
    }

    /**
     * Fails unless exactly one notification is shown for the given context, then returns it.
     */
    private static Notification onlyNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void aPushMessageBecomesANotificationWhoseMessageTheGuideHomeShows() throws Exception {
        // The push payload keys the app reads: title, body and a link.
        Bundle data = new Bundle();
        data.putString("twi_title", "Old city");
        data.putString("twi_body", "Night market at the Red Castle tonight");
        data.putString("url", "https://www.example.com/market");
        // The RemoteMessage is built from the bundle so the service handles it as a delivered
        // push.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        // Lets the notification be posted before it is checked.
        StartDriver.idle(200);

        Notification notification = onlyNotification();
        assertEquals("Old city", notification.extras.getString(Notification.EXTRA_TITLE));
        // tapping it starts the launcher, which keeps the message for the guide home
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The launcher started with that intent is driven until the guide home opens, as a user
        // tap would lead there.
        Activity home = StartDriver.until(Robolectric.buildActivity(GuideContainerSplashScreenActivity.class, tap)
                .setup().get(), GuideActivity.class);
        StartDriver.idle(1000);
        // The dialog's tag is "dialog123125_" followed by the notification id the intent carries
        // (-1 when missing), so finding it shows the home opened the pushed message.
        android.support.v4.app.Fragment dialog = ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag("dialog123125_" + tap.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1));
        assertTrue(dialog != null);
    }

    @Test
    public void aShipStopValidatedOnTheVoyageScreenSetsTheCruiseReminderThatFiresAndIsCancelled() throws Exception {
        // the agency's voyage 501 with a cruise leg: the server's seed data, the cruise added
        File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cruise-server-data");
        // The walk stream holds open directory handles, so it is closed by the try-with-resources.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File("stubs/server-data").toPath())) {
            // The stream's iterator is cast to Iterable so the walk can feed a for-each loop that
            // may throw checked IO exceptions.
            for (java.nio.file.Path from : (Iterable<java.nio.file.Path>) files::iterator) {
                // Each file keeps its path relative to the stubs root, so the copy mirrors the
                // original layout.
                java.nio.file.Path to = data.toPath().resolve(new File("stubs/server-data").toPath().relativize(from));
                if (!Files.isDirectory(from)) {
                    // Parent folders are created first since Files.copy does not create them;
                    // REPLACE_EXISTING lets the test run again over an earlier copy.
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(data, "seed.json").toPath()), "UTF-8"));
        // A cruise item is appended to the first voyage's items, so that voyage now has a ship
        // leg.
        seed.getJSONArray("voyages").getJSONObject(0).getJSONObject("document").getJSONObject("voyage")
                .getJSONArray("voyage_items").put(new JSONObject().put("cruise", new JSONObject("{\"id\": 901,"
                        + " \"departure\": \"2027-03-14T18:00:00\", \"arrival\": \"2027-03-17T08:00:00\","
                        + " \"ship\": {\"name\": \"Demo Sea\"}, \"departure_city\": \"Tripoli\", \"arrival_city\": \"Valletta\"}")));
        Files.write(new File(data, "seed.json").toPath(), seed.toString().getBytes("UTF-8"));
        // The server started before the test is replaced by one serving the edited data.
        server.stop();
        Context c = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port; the two keys are built from string resources in the way the
        // app builds them, so the new server can serve the app.
        server = new ReplacementServer(0, data,
                CommonUtils.buildSecretKey(c.getString(R.string.GNVBOAKREWQGTEQO_sk), c.getString(R.string.GNVBOAKREWQGTEQO_em), c.getString(R.string.GNVBOAKREWQGTEQO_ss)),
                CommonUtils.buildSecretKey(c.getString(R.string.PLGRGNNDDAR_sk), c.getString(R.string.PLGRGNNDDAR_em), c.getString(R.string.PLGRGNNDDAR_ss))).start();
        // The app is pointed at the new server's address before the voyage screen loads.
        System.setProperty("guide.server", server.getAddress());

        Activity voyage = voyage(home());
        // the user allowed the app their location
        shadowOf(voyage.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        StartDriver.tap(voyage, R.id.remenberShipLocationSB);
        StartDriver.idle(1000);
        // the reminder a minute from now, then the ship stop validated where the map shows it
        Calendar at = Calendar.getInstance();
        // One minute ahead so the reminder lies in the future; at 23:59 this rolls to 00:00, which
        // the minute-only check below still accepts.
        at.add(Calendar.MINUTE, 1);
        StartDriver.tap(voyage, R.id.reminderTimeTV);
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The picker takes only hour and minute, so the alarm's seconds are not fixed by the test.
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.tap(voyage, R.id.validateBtn);
        StartDriver.idle(1000);

        AlarmManager alarms = (AlarmManager) voyage.getSystemService(Context.ALARM_SERVICE);
        // Only alarms whose action ends with .action.CR count, so other alarms the app set do not
        // affect the count.
        assertEquals(1, alarms(alarms, ".action.CR").size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(alarms, ".action.CR").get(0);
        // Compares the minute only, since the picker sets no seconds and the hour matches whenever
        // the minute does.
        assertEquals(at.get(Calendar.MINUTE), minuteOf(alarm.getTriggerAtMs()));
        // it fires while the voyage screen is open: the screen tells it
        shadowOf(alarms).fireAlarm(alarm);
        StartDriver.idle(200);
        // The message on failure lists every text shown on the screen.
        assertNotNull(StartDriver.shownTexts(voyage), StartDriver.find(voyage, voyage.getString(R.string.It_s_time_to_head_back_to_your_ship__)));
        StartDriver.tap(voyage, voyage.getString(R.string.Cancel));

        // the remembered ship stop switched off cancels its reminder
        StartDriver.tap(voyage, R.id.remenberShipLocationSB);
        assertTrue(alarms(alarms, ".action.CR").isEmpty());
    }

    private static int minuteOf(long millis) {
        // Uses the default time zone, the same one the picker time was taken in.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.MINUTE);
    }

    /**
     * Picks out scheduled alarms by the end of their PendingIntent's action; ".action.CR" does not
     * match an action ending in ".action.CFR", so cruise and flight reminders stay apart.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(AlarmManager alarms, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** A flight of voyage 77 (row key, id, number) leaving at the time given, and its airline's check-in page. */
    private static void addFlight(MtripDao dao, Object key, Object id, String number, String checkIn, long departure) {
        dao.execSQL("insert into zdestinations (z_pk, zidmtrip, zvoyageid, zname, zairline_company, zarrival_city,"
                + " ztransport_type, zstartdate_tzr, zstartdate) values (?, ?, 77, ?, 'Libyan Airlines', 'Tripoli',"
                + " 'flight_type', ?, ?)", new Object[] {key, id, number, departure, departure});
        // The airline row in English carries the check-in page address the notification later
        // opens.
        dao.execSQL("insert into zairlinecompany (zlanguage, zurl, zdestinations) values ('en', ?, ?)", new Object[] {checkIn, key});
    }

    @Test
    public void aFlightCheckInReminderIsSetADayAheadFiresAndIsCancelledWithItsVoyage() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        // 30 hours ahead, so a reminder set 24 hours before departure lies 6 hours from now.
        long departure = System.currentTimeMillis() + 30 * 3600000L;
        // Voyage 77 is marked main so the voyage sync finds its flights.
        dao.execSQL("insert into zvoyage (zidmtrip, zname, zismain) values (77, 'Libya tour', 1)", new Object[0]);
        addFlight(dao, 5, 501, "LN 101", "https://checkin.example", departure);
        // the application context the data layer holds (MtripDao lives as long as the process)
        Context app = dao.context;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the voyage sync asks for the check-in reminders (event 10): 24 hours before departure
        EventIntentService.enqueueEvent(home, 10);
        Jobs.runAll();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 6 × 3600 = 21600 seconds ahead on the elapsed-realtime clock, with 5 seconds allowed for
        // the time the test took.
        assertEquals(6 * 3600, (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000, 5);

        // with the app in the background the reminder becomes a notification
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        shadowOf(alarms).fireAlarm(alarm);
        StartDriver.idle(200);
        assertTrue(onlyNotification(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("LN 101"));

        // Asking again for the reminders must leave exactly one check-in alarm, not add a second
        // for the same flight.
        EventIntentService.enqueueEvent(home, 10);
        Jobs.runAll();
        assertEquals(1, alarms(alarms, ".action.CFR").size());
        // Cancelling by voyage id removes every check-in alarm of voyage 77.
        CheckingFlightReceiver.cancelCheckIn(app, 77);
        assertTrue(alarms(alarms, ".action.CFR").isEmpty());
    }

    @Test
    public void twoFlightsCheckInNotificationsEachOpenTheirOwnFlightsCheckIn() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        long departure = System.currentTimeMillis() + 30 * 3600000L;
        dao.execSQL("insert into zvoyage (zidmtrip, zname, zismain) values (77, 'Libya tour', 1)", new Object[0]);
        // Two flights of voyage 77, each row holding key, id, number and check-in page.
        String[][] flights = {{"5", "501", "LN 101", "https://checkin-ln.example"}, {"6", "502", "TU 202", "https://checkin-tu.example"}};
        for (int i = 0; i < flights.length; i++) {
            // Departures an hour apart (i × 3600000 ms), so the two reminders differ.
            addFlight(dao, flights[i][0], flights[i][1], flights[i][2], flights[i][3], departure + i * 3600000L);
        }
        Context app = dao.context;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        EventIntentService.enqueueEvent(home, 10);
        Jobs.runAll();
        List<ShadowAlarmManager.ScheduledAlarm> reminders = alarms(alarms, ".action.CFR");
        // One check-in reminder per flight.
        assertEquals(2, reminders.size());

        // both reminders fire with the app in the background: two notifications, both still shown
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        // Each reminder fires and the looper idles before the next, so each notification is posted
        // in turn.
        for (ShadowAlarmManager.ScheduledAlarm alarm : reminders) {
            shadowOf(alarms).fireAlarm(alarm);
            StartDriver.idle(200);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications shown means the second did not replace the first.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (String[] flight : flights) {
            // Each notification is looked up by its flight's id (501, 502), the id it is posted
            // under.
            Notification shown = shadowOf(nm).getNotification(Integer.parseInt(flight[1]));
            assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(flight[2]));
            Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
            // The last intent the notification would start carries the flight's own check-in page;
            // the message names the flight.
            assertEquals(flight[2], flight[3], opens[opens.length - 1].getStringExtra("url_web_view_key"));
        }
    }

    @Test
    public void theCheckInPageOpenedFromItsNotificationGoesBackAndForwardWithItsArrows() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        dao.execSQL("insert into zvoyage (zidmtrip, zname, zismain) values (77, 'Libya tour', 1)", new Object[0]);
        addFlight(dao, 5, 501, "LN 101", "https://checkin.example", System.currentTimeMillis() + 30 * 3600000L);
        // The same context as the data layer's, where the reminder is set.
        AlarmManager alarms = (AlarmManager) dao.context.getSystemService(Context.ALARM_SERVICE);
        EventIntentService.enqueueEvent(home, 10);
        Jobs.runAll();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        // Fires the only scheduled alarm while the app is in the background, so the notification
        // is posted.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        StartDriver.idle(200);
        Intent[] opens = shadowOf(onlyNotification(dao.context).contentIntent).getSavedIntents();
        // Starts the intent the notification opens last, as a tap on it would.
        home.startActivity(opens[opens.length - 1]);
        Activity page = StartDriver.next(home);
        assertTrue(page.getClass().getName(), page instanceof BookingActivity);

        // the page loads, then a link in it loads the next page in the same view (the engine keeps the history)
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webviewLL)).getChildAt(0);
        // Robolectric's WebView does not navigate, so the test writes each visited page into
        // history and calls the page callbacks itself.
        shadowOf(web).pushEntryToHistory("https://checkin.example");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://checkin.example");
        // The link is offered to the client first, then recorded as the page the view moved to.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://checkin.example/seat");
        shadowOf(web).pushEntryToHistory("https://checkin.example/seat");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://checkin.example/seat");
        View previous = page.findViewById(R.id.previousPictureRL);
        View next = page.findViewById(R.id.nextPictureRL);
        // After two pages only the back arrow is enabled.
        assertTrue(previous.isEnabled() && !next.isEnabled());
        previous.performClick();
        assertEquals("https://checkin.example", web.getOriginalUrl());
        // The finish callback is called again because the shadow view does not call it on going
        // back, and the arrows are updated from it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://checkin.example");
        assertTrue(!previous.isEnabled() && next.isEnabled());
        next.performClick();
        // Forward returns to the second page after going back.
        assertEquals("https://checkin.example/seat", web.getOriginalUrl());
    }

    @Test
    public void aDownloadWhoseMapTheServerRefusesReportsTheFailure() throws Exception {
        Activity home = home();
        MtripDao dao = MtripDao.getInstance(home);
        // a file the server does not have (the guide has no metro) is not saved as fetched while the work runs
        File zip = new File(home.getCacheDir(), "metro.zip");
        // A file the server does not serve yields null and leaves no file at the target path.
        assertEquals(null, HttpFetcher.fetch("https://storage.example/guides/Guides_data_android/" + SKU + "/metro.zip",
                true, zip.getPath(), () -> true, 30000, 30000));
        assertTrue(!zip.exists());

        // a guide data host whose guide has no bounding box refuses the offline map
        File sql = new File(home.getCacheDir(), "guide-without-box.sql");
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("src/main/sql/guide.sql").toPath()));
        // Dropping every ZBOUNDINGBOX insert gives a guide with no bounding box, which makes the
        // server refuse the offline map.
        lines.removeIf(line -> line.startsWith("INSERT INTO ZBOUNDINGBOX"));
        Files.write(sql.toPath(), lines);
        server.stop();
        // The property is read by this server start only; clearing it right after leaves later
        // servers with the normal guide.
        System.setProperty("guide.server.guide", sql.getPath());
        server = StartDriver.startAccountServer();
        System.clearProperty("guide.server.guide");

        // The download uses the server that refuses the map.
        downloadFromGuideButton(voyage(home));
        // The refusal is broadcast as status 121, which the successful download never reports.
        assertTrue(statuses.toString(), statuses.contains(121));
        // The stored status is 1 here, not the 10 a successful download leaves.
        assertEquals("1", text(dao, "select zdownloadstatus from zguide where zsku = '" + SKU + "'"));
    }

    @Test
    public void anUnknownPushTypeBecomesAPlainAlertAndAnEmptyMessageNothing() throws Exception {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        // A message with an empty payload must post nothing; onlyNotification below counts every
        // notification posted.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        Bundle data = new Bundle();
        // An action type the app does not know, with a body.
        data.putString("twi_action", "gate_change");
        data.putString("twi_body", "Gate 4");
        service.onMessageReceived(new RemoteMessage(data));
        StartDriver.idle(200);

        Notification alert = onlyNotification();
        // The alert uses the app name as its title, as the message gives none.
        assertEquals(service.getString(R.string.app_icone_name), alert.extras.getString(Notification.EXTRA_TITLE));
        // The alert's intent carries fbMode 12312435.
        assertEquals(12312435, shadowOf(alert.contentIntent).getSavedIntent().getIntExtra("fbMode", -1));
    }

    @Test
    public void theReviewReminderTheVoyageSyncAsksForIsSetForSevenPmAndCancelledWithTheReceivers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Event 12 is queued; runAll executes it.
        EventIntentService.enqueueEvent(app, 12);
        Jobs.runAll();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // The reminder is set for 19:00 by the device clock.
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        // Set later than now, so it falls on a day still to come.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // Re-initialising the receivers cancels the reminder along with every other alarm.
        AppSettings.initReceivers(app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** The system's side of JobService.jobFinished: each end a job reports, by its reschedule flag. */
    @Implements(JobService.class)
    public static class JobEnds extends ShadowJobService {
        /**
         * Static and shared by every test, so its test clears it first; synchronized because a job
         * may end on its own worker thread.
         */
        static final List<Boolean> ENDS = Collections.synchronizedList(new ArrayList<Boolean>());

        @Implementation
        @Override
        protected void jobFinished(JobParameters params, boolean needsReschedule) {
            // Recorded before calling super, so the base shadow still keeps its own record of the
            // end.
            ENDS.add(needsReschedule);
            super.jobFinished(params, needsReschedule);
        }
    }

    @Test
    @Config(shadows = {PlatformFusedLocation.class, JobEnds.class})
    public void theLocationJobTheVoyageSyncSchedulesEndsOnceWhenItReadsTheLocation() throws Exception {
        Activity voyage = voyage(home());
        // The voyage sync has scheduled the periodic location job, found by its id.
        JobInfo job = voyage.getSystemService(JobScheduler.class).getPendingJob(1268934);
        assertNotNull(job);
        shadowOf(voyage.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.8969);
        here.setLongitude(13.1809);
        here.setTime(System.currentTimeMillis());
        // The last known position the job reads once location is allowed.
        shadowOf(voyage.getSystemService(LocationManager.class)).simulateLocation(here);
        // the system runs the periodic job
        JobEnds.ENDS.clear();
        LocationJobService service = Robolectric.setupService(LocationJobService.class);
        // The parameters are built from the scheduled job's id and extras; true from onStartJob
        // means the job goes on working after the call and ends later through jobFinished.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        // Lets the location read and the job's end run on the looper.
        StartDriver.idle(1000);
        // read, the job ends once, with no retry
        assertEquals(Collections.singletonList(false), JobEnds.ENDS);
    }

    @Test
    public void theSplashCancelButtonAsksBeforeAbortingAndStartsNoDownload() throws Exception {
        Activity splash = StartDriver.launch();
        // the expansion downloader reports its state 5, on which the splash shows its cancel button
        ((IDownloaderClient) splash).onDownloadStateChanged(5);
        // The cancel button only asks; no job must be queued until the user confirms.
        StartDriver.tap(splash, R.id.cancelBtn);
        StartDriver.idle(200);
        // The queue is empty since it was reset before the test.
        assertTrue(Jobs.QUEUED.isEmpty());
        // A fragment is showing, the dialog that asks before aborting.
        assertTrue(((FragmentActivity) splash).getSupportFragmentManager().getFragments().size() > 0);
    }
}
