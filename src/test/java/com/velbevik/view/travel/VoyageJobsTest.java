/*
 * Robolectric tests that drive the app's voyage screens through StartDriver, each against a fresh
 * ReplacementServer that is started before the test and stopped after it. Most tests open voyage
 * 501 from the home screen, reach screens through the voyage menu with menu(), and then check both
 * the shown texts and the app's database through count() and text(). Two tests point the
 * "guide.server" property at a local HttpServer on a free loopback port. One rejects every
 * request; the other holds the voyages' fetch and relays everything to the replacement server. The
 * class-wide StartDriver.Jobs shadow applies to every test, and the PdfPages shadow stands in for
 * the native PDF processor in the documents test.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.lybianspider.guide.libya.R;
import com.sun.net.httpserver.HttpServer;
import com.velbevik.StartDriver;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.expense.Expense;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.pdf.PdfViewerFragment;
import com.velbevik.view.fragment.flight.FlightSearchDialog;
import com.velbevik.view.fragment.travel.LoadTravelFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Job 12 from the launcher, on the replacement server's demo voyage 501. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.Jobs.class)
public class VoyageJobsTest {

    /**
     * A new instance per test, set in startServer; the slow-network test relays its requests to
     * it.
     */
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so every test starts with its own server and no test sees
        // another's state on it.
        server = StartDriver.startAccountServer();
    }

    @After
    public void stopServer() {
        // Stops the server even when the test failed, because JUnit runs @After methods regardless
        // of the outcome.
        server.stop();
        // Tests may repoint guide.server at their own HttpServer, which is stopped by then;
        // clearing the property keeps that stale value from reaching the next test.
        System.clearProperty("guide.server");
    }

    /**
     * Runs the query on the shared MtripDao and returns the first column of the first row, or -1
     * if there is no row. A count(*) query always yields one row, so -1 only appears for other
     * queries.
     */
    private static int count(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            // The finally closes the cursor even when getInt throws, so a failing assertion leaks
            // no cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Taps the voyage menu's entry. */
    public static void menu(Activity voyage, String entry) throws Exception {
        // Taps the "Menu" button and then the entry by its text, then idles 1000 ms so the screen
        // the entry opens can settle before the caller inspects it.
        StartDriver.tap(voyage, "Menu");
        StartDriver.tap(voyage, entry);
        StartDriver.idle(1000);
    }

    @Test
    public void theUsersVoyagesAreListedAndTheMainOneImported() throws Exception {
        // the list's row makes voyage 501 the main one and opens its screen
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        // The class name is the failure message, so a wrong screen is named in the report.
        assertTrue(voyage.getClass().getName(), voyage instanceof GuideVoyageActivity);
        // The import stores both stops of voyage 501 as destinations, so exactly 2 rows match.
        assertEquals(2, count(voyage, "select count(*) from ZDESTINATIONS where zvoyageid = 501 and zname in ('Tripoli', 'Leptis Magna')"));
        assertTrue(StartDriver.find(voyage, "Tripoli") != null);
        // the first stop's (Tripoli's) Guide button opens its guide
        StartDriver.tap(voyage, R.id.guideRL);
        Activity guide = StartDriver.next(voyage);
        assertTrue(guide.getClass().getName(), guide instanceof GuideActivity);
    }

    @Test
    public void theAgencyAndAboutPagesShowTheVoyageData() throws Exception {
        Activity home = StartDriver.home();
        FragmentActivity voyage = StartDriver.openVoyage(home);
        menu(voyage, "Travel agency");
        Activity agency = StartDriver.next(voyage);
        StartDriver.idle(1000);
        // The screen's texts are the failure message, so a missing agency name shows what was on
        // screen instead.
        assertTrue(StartDriver.shownTexts(agency), StartDriver.shownTexts(agency).contains("Demo Travel Agency"));

        // The same voyage is reached a second way, from the home's More panel and "My Trips",
        // rather than through openVoyage.
        voyage = (FragmentActivity) StartDriver.fromMorePanel(home, "My Trips");
        menu(voyage, "About my trip");
        Activity about = StartDriver.next(voyage);
        assertTrue(about.getClass().getName(), about instanceof GuideAboutYourVoyageActivity);
        assertTrue(StartDriver.shownTexts(about).contains("the Roman city of Leptis Magna"));
    }

    @Test
    public void theGroupChatIsListedWrittenAndRead() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        // the first tap signs in to the chat with the custom token the server gives the user (once per install)
        for (int i = 0; i < 2 && StartDriver.find(voyage, R.id.threadsLV) == null; i++) {
            menu(voyage, "Group chat");
            for (int wait = 0; wait < 20 && FirebaseAuth.getInstance().getCurrentUser() == null; wait++) {
                Thread.sleep(100);
                StartDriver.idle(100);
            }
        }
        // If sign-in never finished, getCurrentUser() is null and this line throws. Otherwise its
        // a() must equal the app's user id written as a decimal string.
        assertEquals(String.valueOf(AppSettings.getUserId(voyage)), FirebaseAuth.getInstance().getCurrentUser().a());
        // the voyage's group, which the server side keeps for the chat
        StartDriver.tap(voyage, "Tripoli and the coast");
        ((EditText) StartDriver.find(voyage, R.id.messageET)).setText("Meet at the Red Castle at nine");
        // Sending a message to the group chat opened by the preceding tap.
        StartDriver.tap(voyage, R.id.sendBtn);
        StartDriver.idle(1000);
        String shown = StartDriver.shownTexts(voyage);
        // The shown texts come joined by "|", so the sender's name followed by the message proves
        // they sit in adjacent views.
        assertTrue(shown, shown.contains("Demo Traveller|Meet at the Red Castle at nine|"));
    }

    /** The location service started with the tracking request (3992), if any, among the services started since the last call. */
    private static boolean trackingStarted() {
        // Each getNextStartedService call removes the intent it returns, so this loop drains every
        // service start recorded since the previous call.
        boolean started = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The |= keeps the loop running after a match, so the queue ends up empty and a later
            // call sees only newer starts. Only a LocationService start carrying request code 3992
            // counts; a missing extra reads as -1.
            started |= LocationService.class.getName().equals(i.getComponent().getClassName())
                    && i.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1) == 3992;
        }
        return started;
    }

    @Test
    public void laterInTheTrackingConsentStartsNoTracking() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        // the prompt after the import (each voyage load asks until it is answered)
        assertTrue(StartDriver.shownTexts(voyage), StartDriver.shownTexts(voyage).contains(
                voyage.getString(R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__)));
        // Drains the service starts made before the tap, so that the assertFalse below judges only
        // what "Later" triggers.
        trackingStarted();
        StartDriver.tap(voyage, "Later");
        // Answering "Later" stores 2 under "UTA"; -1 would mean the key was never written.
        assertEquals(2, AppSettings.getInstance(voyage).getInt("UTA", -1));
        assertFalse(trackingStarted());
    }

    @Test
    public void expensesAreTotalledInTheHomeCurrencyLeavingOutACurrencyWithNoRate() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        MtripDao dao = MtripDao.getInstance(voyage);
        // The home currency is set to LYD, so the total is expressed in dinars.
        AppSettings.getInstance(voyage).setSecureString2("currencyKey", "LYD");
        // Currency 9 gets a row with no rate, which is the case the total must leave out.
        dao.execSQL("insert into ZCURRENCY (ZIDMTRIP, ZISACTIVE, ZNAME) values (9, 1, 'XXX')", new Object[0]);
        // 100 LYD, 19 EUR (rate 0.19 to the dinar) and 50 in a currency with no rate
        String[][] spent = {{"1", "100"}, {"2", "19"}, {"9", "50"}};
        for (String[] s : spent) {
            Expense e = new Expense();
            e.currency = new CurrencyInfo();
            e.currency.id = Integer.parseInt(s[0]);
            e.amount = Double.parseDouble(s[1]);
            e.voyageId = 501;
            e.expenseDate = new Date();
            e.ownerId = AppSettings.getUserId(voyage);
            // Each expense gets a distinct localId built from its currency id.
            e.localId = "local_" + s[0];
            // Every save must report success; otherwise the total below would be checked against
            // missing rows.
            assertTrue(ExpenseHelper.saveExpense(dao, e, false));
        }
        menu(voyage, "Expenses");
        // The fragment is looked up by the tag ExpenseListFragment.class.toString(), which is
        // "class " followed by the class's full name.
        View list = voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString()).getView();
        // Expected: the Total label, ": ~", and 200.0 formatted with the cached LYD currency
        // format.
        assertEquals(voyage.getString(R.string.Total) + ": ~" + GuideUtils.getCachedCurrencyFormat(voyage, "LYD").format(200.0),
                ((TextView) list.findViewById(R.id.totalAmountTV)).getText().toString());
    }

    @Test
    public void aRejectedVersionKeepsTheStoredVoyages() throws Exception {
        Activity home = StartDriver.home();
        StartDriver.openVoyage(home);
        // Goes back from the voyage opened through "My Trips" to the voyage list screen, which is
        // the activity kept here.
        FragmentActivity list = (FragmentActivity) StartDriver.back(StartDriver.fromMorePanel(home, "My Trips"));
        // Port 0 lets the system pick a free loopback port; the actual port is read back from
        // getAddress() when guide.server is set.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        rejecting.createContext("/", exchange -> {
            // Every path gets status 505 (HTTP Version Not Supported), and the -1 length means no
            // body is sent.
            exchange.sendResponseHeaders(505, -1);
            exchange.close();
        });
        rejecting.start();
        System.setProperty("guide.server", "http://127.0.0.1:" + rejecting.getAddress().getPort());
        try {
            // the list's pull to refresh
            ((LoadTravelFragment) list.getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot)).onRefreshRequested();
            StartDriver.idle(3000);
            assertTrue(StartDriver.shownTexts(list).contains("Tripoli and the coast"));
            // The refused refresh must not wipe the stored voyage, so exactly one ZVOYAGE row
            // remains.
            assertEquals(1, count(list, "select count(*) from ZVOYAGE"));
        } finally {
            // Stops the server with no grace delay, whatever the assertions did.
            rejecting.stop(0);
        }
    }

    /**
     * Signing in again while voyage 501 is stored: the voyages' fetch is slow (the network holds it
     * until the user has left the login screen with Back), then the sync that follows stops at once.
     */
    @Test
    public void leavingTheLoginWhileTheVoyagesSyncKeepsTheStoredVoyages() throws Exception {
        Activity home = StartDriver.home();
        StartDriver.openVoyage(home);
        // Confirms the voyage is stored beforehand, so the final count shows it survived rather
        // than never existing.
        assertEquals(1, count(home, "select count(*) from ZVOYAGE where zidmtrip = 501"));
        // fetching opens when the voyages request arrives, and left opens once the login screen is
        // finishing; together they order the network against the user's steps.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch left = new CountDownLatch(1);
        // the network to the replacement server, slow on the voyages' fetch
        ExecutorService network = Executors.newCachedThreadPool();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer's default executor runs handlers on its single dispatcher thread. A pool lets
        // other requests pass while one handler waits on left.
        slow.setExecutor(network);
        slow.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/get_user_voyages_with_transport")) {
                fetching.countDown();
                try {
                    // The handler waits at most 30 s, then relays anyway, so a stuck test cannot
                    // hang the server thread forever.
                    left.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that shutdownNow sets on the pool's threads.
                    Thread.currentThread().interrupt();
                }
            }
            StartDriver.relay(exchange, server);
        });
        slow.start();
        System.setProperty("guide.server", "http://127.0.0.1:" + slow.getAddress().getPort());
        try {
            // the login screen's Sign up opens the e-mail sign-in dialog, whose sign-in fetches the voyages
            Activity login = StartDriver.signInInTheDialog(home, "demo@libya-guide.example", "demo-traveller");
            // Idles in 100 ms steps, up to 100 times, until the held voyages request has arrived.
            for (int i = 0; i < 100 && fetching.getCount() > 0; i++) {
                StartDriver.idle(100);
            }
            // A zero count proves the fetch is now in flight and held while the user leaves.
            assertEquals(0, fetching.getCount());
            // Back closes the sign-in dialog, then shows the login screen's landing, whose Back leaves the screen
            ShadowDialog.getLatestDialog().onBackPressed();
            login.onBackPressed();
            StartDriver.idle(100);
            ShadowDialog.getLatestDialog().onBackPressed();
            assertTrue(login.isFinishing());
            // Releases the held fetch only after the screen is finishing, so its response and the
            // sync that follows arrive after the user has left.
            left.countDown();
            StartDriver.idle(3000);
            assertEquals(1, count(home, "select count(*) from ZVOYAGE where zidmtrip = 501"));
        } finally {
            // A second countDown is harmless at zero, and it frees a handler still waiting if an
            // assertion failed earlier.
            left.countDown();
            slow.stop(0);
            // Interrupts any handler still blocked, which the handler answers by restoring the
            // interrupt flag.
            network.shutdownNow();
        }
    }

    @Test
    public void aFlightIsSearchedAddedAndOpenedFromItsRow() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        // the voyage menu's add options: carrier, number and day typed, then Search
        menu(voyage, "Add to my trip");
        String options = StartDriver.shownTexts(voyage);
        assertTrue(options, options.contains("Accommodation|") && options.contains("Car rental|"));
        StartDriver.tap(voyage, "Flight");
        ((EditText) StartDriver.find(voyage, R.id.carrierET)).setText("da");
        ((EditText) StartDriver.find(voyage, R.id.flightNumberET)).setText("101");
        StartDriver.tap(voyage, R.id.flightDateTV);
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The DatePicker month argument is zero-based.
        day.updateDate(2027, 2, 10);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(500);
        // The first validate runs the flight search; the second one, after the booking reference
        // is typed, adds the flight.
        StartDriver.tap(voyage, R.id.validateBtn);
        StartDriver.idle(3000);
        String found = StartDriver.shownTexts(voyage);
        assertTrue(found, found.contains("Valletta") && found.contains("MJI"));
        ((EditTextMtrip) StartDriver.find(voyage, R.id.reservationETM)).setText("DA-77");
        StartDriver.tap(voyage, R.id.validateBtn);
        StartDriver.idle(2000);
        // the server took it: the search closes, and the voyage refreshed with it holds it under the id the server gave
        assertEquals(null, voyage.getSupportFragmentManager().findFragmentByTag(FlightSearchDialog.class.toString()));
        // text() returns "" when no destination's zvisits holds DA-77, and the JSONObject parse of
        // "" then fails the test.
        String stored = text(voyage, "select zvisits from ZDESTINATIONS where zvoyageid = 501 and zvisits like '%DA-77%'");
        // A positive id shows that the stored flight carries the id the server assigned.
        assertTrue(stored, new org.json.JSONObject(stored).optInt("id") > 0);

        // its timeline row, titled by its arrival, opens its detail
        StartDriver.tap(voyage, "Flight to Tripoli");
        StartDriver.idle(1000);
        String detail = StartDriver.shownTexts(voyage);
        assertTrue(detail, detail.contains("Operated by Demo Air (DA LN101)|") && detail.contains("|DA-77|"));
    }

    /**
     * Like count(), but returns the first column as a string, or "" when there is no row.
     */
    private static String text(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds the PdfPages shadow for this test only.
     */
    @Test
    @Config(shadows = PdfPages.class)
    public void theVoyageDocumentsAreListedAndTheirPdfOpened() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        menu(voyage, "Documents");
        assertTrue(StartDriver.shownTexts(voyage), StartDriver.find(voyage, "Itinerary") != null);
        StartDriver.tap(voyage, "Itinerary");
        Activity viewer = StartDriver.next(voyage);
        assertTrue(viewer.getClass().getName(), viewer instanceof GuideVoyageDocumentsActivity);
        StartDriver.idle(3000);
        // the document's PDF viewer pages its one page, rendered at twice the page's 612 x 792 points
        PdfViewerFragment pdf = (PdfViewerFragment) ((FragmentActivity) viewer).getSupportFragmentManager().getFragments().get(0);
        // The first fragment of the documents screen is the PDF viewer, opened on the document's
        // file.
        assertEquals("doc_9001", pdf.getFileName());
        assertEquals(1, ((ViewPager) pdf.getView().findViewById(R.id.pdfViewPager)).getAdapter().getCount());
        View page = pdf.getChildFragmentManager().getFragments().get(0).getView();
        Bitmap sheet = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(1224, sheet.getWidth());
        assertEquals(1584, sheet.getHeight());
        // renderPage only fills the bitmap with white, so the corner pixel being white shows the
        // page went through the shadow.
        assertEquals(Color.WHITE, sheet.getPixel(0, 0));
    }

    /**
     * The host's part of android.graphics.pdf, whose PDFium engine is native and absent under
     * Robolectric: the file's pages and their MediaBox size are read from it, a page renders as its
     * blank sheet.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfPages {
        /**
         * These fields are set once by create and then read by the getters for every page index.
         */
        private int pages;
        private int width;
        private int height;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // Reads the whole descriptor as text, so only the PDF's uncompressed dictionary syntax
            // can be matched.
            String pdf = CommonUtils.readStreamToString(new FileInputStream(input.getFileDescriptor()));
            // The \b after "Page" keeps "/Type /Pages" (the page tree node) out of the count, so
            // only leaf pages are counted.
            Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
            while (page.find()) {
                pages++;
            }
            // The fourth number stops before "]", so "[0 0 612 792]" yields 0, 0, 612 and 792.
            // Only the first MediaBox found is used, and its size applies to all pages.
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+([^\\s\\]]+)").matcher(pdf);
            // A file with no page, or with no MediaBox, is refused with an IOException, the same
            // type the real loader throws.
            if (pages == 0 || !box.find()) {
                throw new IOException("not a PDF document");
            }
            // Width is the box's right x minus its left x, for example 612 - 0 = 612; the int cast
            // drops any fraction.
            width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
            height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
        }

        @Implementation
        protected int getNumPages() {
            return pages;
        }

        @Implementation
        protected int getPageWidth(int index) {
            // The index is ignored, since all pages share the first MediaBox's size.
            return width;
        }

        @Implementation
        protected int getPageHeight(int index) {
            return height;
        }

        @Implementation
        protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forms) {
            // Draws nothing but a white fill; the clip, transform, params and forms flag are all
            // ignored.
            bitmap.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void retainPage(int index) {
        }

        @Implementation
        protected void releasePage(int index) {
        }
    }

    @Test
    public void theCurrentVoyageAskedAsMinusOneIsTheMainOne() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        // as a saved accommodation, transport or flight refreshes it
        assertEquals(-10, VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity) voyage));
        // Nothing may be stored under the literal id -1; the main voyage's two stops must remain
        // under 501.
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where zvoyageid = -1"));
        assertEquals(2, count(voyage, "select count(*) from ZDESTINATIONS where zvoyageid = 501 and zname in ('Tripoli', 'Leptis Magna')"));
    }
}
