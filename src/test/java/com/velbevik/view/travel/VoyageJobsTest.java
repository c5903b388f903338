package com.velbevik.view.travel;

import static com.velbevik.StartDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.lybianspider.guide.libya.R;
import com.sun.net.httpserver.HttpServer;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.api.TransportApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Currency2;
import com.velbevik.model.expense.Expense;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.network.http.ApiResult;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.chat.ui.ChatFragment;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.base.document.DocumentListDialog;
import com.velbevik.view.fragment.pdf.PdfViewerFragment;
import com.velbevik.view.fragment.flight.FlightSearchDialog;
import com.velbevik.view.fragment.flight.FlightSearchFragment;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;
import com.velbevik.view.fragment.travel.LoadTravelFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Job 12 through the app as it is joined, on the replacement server's demo voyage 501. */
@RunWith(RobolectricTestRunner.class)
public class VoyageJobsTest {

    private ReplacementServer server;
    private FragmentActivity home;

    @Before
    public void signIn() throws Exception {
        server = StartDriver.startAccountServer();
        home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        // the account screen's email login (AccountJobsTest)
        assertEquals(200, AccountApi.loginWithEmail(home, "demo@libya-guide.example", "demo-traveller", MtripDao.getInstance(home)));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("guide.server");
    }

    private static int count(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** The travel home lists the voyages, then voyage 501 is imported as the item tasks refresh it. */
    private Activity loadVoyages() throws Exception {
        AppNavigator.openLoadVoyage(home, true);
        Activity list = StartDriver.next(home);
        assertTrue(list.getClass().getName(), list instanceof GuideLoadVoyageActivity);
        StartDriver.idle(3000);
        assertEquals(-10, VoyageSyncHelper.refreshVoyage(501, (BaseMtripActivity) list));
        return list;
    }

    @Test
    public void theUsersVoyagesAreListedAndOneImported() throws Exception {
        Activity list = loadVoyages();
        assertTrue(texts(list.getWindow().getDecorView()), texts(list.getWindow().getDecorView()).contains("Tripoli and the coast"));
        assertEquals(2, count(list, "select count(*) from ZDESTINATIONS where zname in ('Tripoli', 'Leptis Magna')"));
    }

    @Test
    public void theTimelineShowsTheVoyageDestinations() throws Exception {
        Activity list = loadVoyages();
        AppNavigator.openVoyage(list);
        Activity voyage = StartDriver.next(list);
        assertTrue(voyage.getClass().getName(), voyage instanceof GuideVoyageActivity);
        StartDriver.idle(2000);
        String shown = texts(voyage.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Tripoli") && shown.contains("Leptis Magna"));
    }

    @Test
    public void theAgencyAndAboutPagesShowTheVoyageData() throws Exception {
        Activity list = loadVoyages();
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://agency_info";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) list, item);
        Activity agency = StartDriver.next(list);
        StartDriver.idle(1000);
        assertTrue(texts(agency.getWindow().getDecorView()), texts(agency.getWindow().getDecorView()).contains("Demo Travel Agency"));

        item.url = "mtrip://about_trip";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) list, item);
        Activity about = StartDriver.next(list);
        assertTrue(about.getClass().getName(), about instanceof GuideAboutYourVoyageActivity);
        assertTrue(texts(about.getWindow().getDecorView()).contains("the Roman city of Leptis Magna"));
    }

    @Test
    public void theGroupChatMessagesAreWrittenAndRead() throws Exception {
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://chatsdk";
        // signs in to the chat store with the custom token the server gives the user
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) home, item);
        StartDriver.idle(2000);
        assertEquals(String.valueOf(AppSettings.getUserId(home)), FirebaseAuth.getInstance().getCurrentUser().a());

        ChatFragment.showChat(home.getSupportFragmentManager(), "voyage_501_group", "501");
        StartDriver.idle(500);
        View chat = home.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName()).getView();
        ((EditText) chat.findViewById(R.id.messageET)).setText("Meet at the Red Castle at nine");
        chat.findViewById(R.id.sendBtn).performClick();
        StartDriver.idle(1000);
        assertTrue(texts(chat), texts(chat).contains("Meet at the Red Castle at nine"));
    }

    @Test
    public void theTrackingConsentIsAskedAndStored() throws Exception {
        Activity list = loadVoyages();
        AppNavigator.openVoyage(list);
        FragmentActivity voyage = (FragmentActivity) StartDriver.next(list);
        // the sync service's word that a full voyage import is done
        LocalBroadcastManager.getInstance(voyage).sendBroadcast(new Intent("com.velbevik.dl6").putExtra("fbMode", 554));
        // the prompt shown now (each voyage load asks again, under the screen's one dialog tag "loading"); the reload and
        // the check run on background threads (the loader's own executor too), so it is waited for, up to 10 s
        String asked = voyage.getString(R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__);
        Dialog consent = null;
        for (int i = 0; i < 100 && (consent == null || !consent.isShowing() || !texts(consent.getWindow().getDecorView()).contains(asked)); i++) {
            StartDriver.idle(100);
            Thread.sleep(100);
            DialogFragment shown = (DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag("loading");
            consent = shown == null ? null : shown.getDialog();
        }
        assertTrue(texts(consent.getWindow().getDecorView()), texts(consent.getWindow().getDecorView()).contains(asked));
        ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(500);
        assertEquals(3, AppSettings.getInstance(voyage).getInt("UTA", -1));
    }

    @Test
    public void expensesAreTotalledInTheHomeCurrencyLeavingOutACurrencyWithNoRate() throws Exception {
        MtripDao dao = MtripDao.getInstance(home);
        AppSettings.getInstance(home).setSecureString2("currencyKey", "LYD");
        dao.execSQL("insert into ZCURRENCY (ZIDMTRIP, ZISACTIVE, ZNAME) values (9, 1, 'XXX')", new Object[0]);
        // 100 LYD, 19 EUR (rate 0.19 to the dinar) and 50 in a currency with no rate
        String[][] spent = {{"1", "100"}, {"2", "19"}, {"9", "50"}};
        for (String[] s : spent) {
            Expense e = new Expense();
            e.currency = new Currency2();
            e.currency.id = Integer.parseInt(s[0]);
            e.amount = Double.parseDouble(s[1]);
            e.voyageId = -1;
            e.expenseDate = new Date();
            e.ownerId = AppSettings.getUserId(home);
            e.localId = "local_" + s[0];
            assertTrue(ExpenseHelper.saveExpense(dao, e, false));
        }
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://expense";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) home, item);
        StartDriver.idle(2000);
        View list = home.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString()).getView();
        assertEquals(home.getString(R.string.Total) + ": ~" + GuideUtils.getCachedCurrencyFormat(home, "LYD").format(200.0),
                ((TextView) list.findViewById(R.id.totalAmountTV)).getText().toString());
    }

    @Test
    public void aRejectedVersionKeepsTheStoredVoyages() throws Exception {
        FragmentActivity list = (FragmentActivity) loadVoyages();
        HttpServer rejecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        rejecting.createContext("/", exchange -> {
            exchange.sendResponseHeaders(505, -1);
            exchange.close();
        });
        rejecting.start();
        System.setProperty("guide.server", "http://127.0.0.1:" + rejecting.getAddress().getPort());
        try {
            // pull to refresh on the travel home
            ((LoadTravelFragment) list.getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot)).onRefreshRequested();
            StartDriver.idle(3000);
            assertTrue(texts(list.getWindow().getDecorView()).contains("Tripoli and the coast"));
            assertEquals(1, count(list, "select count(*) from ZVOYAGE"));
        } finally {
            rejecting.stop(0);
        }
    }

    @Test
    public void aFlightIsSearchedAddedAndUpdated() throws Exception {
        Activity list = loadVoyages();
        AppNavigator.openVoyage(list);
        FragmentActivity voyage = (FragmentActivity) StartDriver.next(list);
        // the voyage's add option "Plane": carrier, number and day typed, then Search
        ((GuideVoyageActivity) voyage).onOptionSelected("Plane");
        StartDriver.idle(500);
        Fragment search = voyage.getSupportFragmentManager().findFragmentByTag(FlightSearchDialog.class.toString())
                .getChildFragmentManager().findFragmentByTag(FlightSearchFragment.class.toString());
        ((EditText) search.getView().findViewById(R.id.carrierET)).setText("da");
        ((EditText) search.getView().findViewById(R.id.flightNumberET)).setText("101");
        search.getView().findViewById(R.id.flightDateTV).performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(2027, 2, 10);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(100);
        search.getParentFragment().getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        View form = search.getChildFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString()).getView();
        assertTrue(texts(form), texts(form).contains("Valletta") && texts(form).contains("MJI"));
        ((EditTextMtrip) form.findViewById(R.id.reservationETM)).setText("DA-77");
        form.findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(2000);
        // the server took it: the search closes, and the voyage refreshed with it holds it under the id the server gave
        assertEquals(null, voyage.getSupportFragmentManager().findFragmentByTag(FlightSearchDialog.class.toString()));
        String stored = text(voyage, "select zvisits from ZDESTINATIONS where zvoyageid = 501 and zvisits like '%DA-77%'");
        assertTrue(stored, new org.json.JSONObject(stored).optInt("id") > 0);

        // the flight's edit button (its creator is the user) opens the same form to save changes
        SearchFlightResultDialog.showFlightDialog(voyage.getSupportFragmentManager(), stored, true);
        StartDriver.idle(500);
        form = voyage.getSupportFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString()).getView();
        ((EditTextMtrip) form.findViewById(R.id.reservationETM)).setText("DA-78");
        form.findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(2000);
        assertTrue(text(voyage, "select zvisits from ZDESTINATIONS where zvoyageid = 501 and zvisits like '%DA-78%'").length() > 0);
    }

    private static String text(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aFlightIsSearchedByCarrierNumberAndDay() throws Exception {
        // the flight search dialog's request (FlightSearchCallback): carrier as typed, upper-cased
        ApiResult<String> found = TransportApi.searchFlights(home, "DA", "101", "2027-03-10");
        JSONArray flights = new JSONArray(found.body);
        assertEquals(1, flights.length());
        assertEquals("2027-03-10T09:30:00.000", flights.getJSONObject(0).getString("departureTime"));
        assertEquals("Valletta", flights.getJSONObject(0).getJSONObject("departureAirport").getString("city"));
        assertEquals("[]", TransportApi.searchFlights(home, "DA", "101", "2027-03-11").body);
    }

    @Test
    @Config(shadows = PdfPages.class)
    public void theVoyageDocumentsAreListedAndTheirPdfOpened() throws Exception {
        FragmentActivity list = (FragmentActivity) loadVoyages();
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://guide_documents";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) list, item);
        StartDriver.idle(1000);
        DialogFragment documents = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(DocumentListDialog.class.getName());
        View shown = documents.getDialog().getWindow().getDecorView();
        assertTrue(texts(shown), texts(shown).contains("Itinerary"));
        ListView rows = (ListView) shown.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity viewer = StartDriver.next(list);
        assertTrue(viewer.getClass().getName(), viewer instanceof GuideVoyageDocumentsActivity);
        StartDriver.idle(3000);
        // the document's PDF viewer pages its one page, rendered at twice the page's 612 x 792 points
        PdfViewerFragment pdf = (PdfViewerFragment) ((FragmentActivity) viewer).getSupportFragmentManager().getFragments().get(0);
        assertEquals("doc_9001", pdf.getFileName());
        assertEquals(1, ((ViewPager) pdf.getView().findViewById(R.id.pdfViewPager)).getAdapter().getCount());
        View page = pdf.getChildFragmentManager().getFragments().get(0).getView();
        Bitmap sheet = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(1224, sheet.getWidth());
        assertEquals(1584, sheet.getHeight());
        assertEquals(Color.WHITE, sheet.getPixel(0, 0));
    }

    /**
     * The host's part of android.graphics.pdf, whose PDFium engine is native and absent under
     * Robolectric: the file's pages and their MediaBox size are read from it, a page renders as its
     * blank sheet.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfPages {
        private int pages;
        private int width;
        private int height;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            String pdf = CommonUtils.readStreamToString(new FileInputStream(input.getFileDescriptor()));
            Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
            while (page.find()) {
                pages++;
            }
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+([^\\s\\]]+)").matcher(pdf);
            if (pages == 0 || !box.find()) {
                throw new IOException("not a PDF document");
            }
            width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
            height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
        }

        @Implementation
        protected int getNumPages() {
            return pages;
        }

        @Implementation
        protected int getPageWidth(int index) {
            return width;
        }

        @Implementation
        protected int getPageHeight(int index) {
            return height;
        }

        @Implementation
        protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forms) {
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
        Activity list = loadVoyages();
        // as a saved accommodation, transport or flight refreshes it
        assertEquals(-10, VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity) list));
        assertEquals(0, count(list, "select count(*) from ZDESTINATIONS where zvoyageid = -1"));
        assertEquals(2, count(list, "select count(*) from ZDESTINATIONS where zvoyageid = 501 and zname in ('Tripoli', 'Leptis Magna')"));
    }
}
