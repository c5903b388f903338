package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.expense.CurrencyDialogFragment;
import com.velbevik.view.fragment.expense.ExpenseEditFragment;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.expense.SelectionDialog;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;
import com.velbevik.view.fragment.accommodation.DialogHelper;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.accommodation.TravelEditor;
import com.velbevik.view.settings.SettingsJobsTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 12's edits (accommodation, transport, expenses and their report) from voyage 501's menu on the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SettingsJobsTest.InstalledPlayServices.class, StartDriver.Jobs.class})
public class TravelEditJobsTest {

    private ReplacementServer server;
    private Activity home;
    private FragmentActivity voyage;

    /** Signs in and opens voyage 501 from the launcher (StartDriver.openVoyage); the device has Play services, which the forms need. */
    @Before
    public void openVoyage() throws Exception {
        server = StartDriver.startAccountServer();
        home = StartDriver.home();
        voyage = StartDriver.openVoyage(home);
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        gms.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        shadowOf(voyage.getPackageManager()).installPackage(gms);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("guide.server");
    }

    private Fragment form(Class<?> dialog, Class<?> form) {
        Fragment host = voyage.getSupportFragmentManager().findFragmentByTag(dialog.toString());
        return host == null ? null : host.getChildFragmentManager().findFragmentByTag(form.toString());
    }

    /** Types into an EditTextMtrip field of a form. */
    private static void type(View form, int id, String text) {
        ((EditTextMtrip) form.findViewById(id)).setText(text);
    }

    /** Types into an EditTextMtrip field. */
    private void type(int id, String text) throws Exception {
        ((EditTextMtrip) StartDriver.find(voyage, id)).setText(text);
    }

    /** The voyage menu's Add to my trip, then the option. */
    private void add(String option) throws Exception {
        VoyageJobsTest.menu(voyage, "Add to my trip");
        StartDriver.tap(voyage, option);
        StartDriver.idle(1000);
    }

    /**
     * Types into a place field and taps the first suggestion of its dropdown (shown as the widget
     * shows it once the suggestions are in; this host gives the form's window no focus).
     */
    private void pickPlace(int field, String typed) throws Exception {
        AutoCompleteTextView text = (AutoCompleteTextView) ((EditTextAutoCompleteTVMtrip) StartDriver.find(voyage, field)).getEditText();
        text.setText(typed);
        StartDriver.idle(500);
        text.showDropDown();
        StartDriver.idle(200);
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
        StartDriver.idle(1000);
    }

    private void save() throws Exception {
        StartDriver.tap(voyage, "Save");
        StartDriver.idle(3000);
    }

    @Test
    public void anAccommodationIsAddedFromThePlaceTheFormFinds() throws Exception {
        add("Accommodation");
        pickPlace(R.id.depCityET, "waddan");
        // the place looked up fills the address and phone
        assertEquals("Al Fatah Street, Tripoli, Libya", ((EditTextMtrip) StartDriver.find(voyage, R.id.addressETM)).getText().toString());
        assertEquals("+218 21 333 0041", ((EditTextMtrip) StartDriver.find(voyage, R.id.phoneETM)).getText().toString());
        type(R.id.typeOfRoomETM, "Sea view double");
        save();
        // the server took it (an error keeps the form open with a message): the editor closes, and the
        // voyage refreshed holds it among its destinations and shows it
        assertEquals(null, form(TravelEditor.class, AccoSearchFragment.class));
        assertEquals(1, count(voyage, "select count(*) from ZDESTINATIONS where ZISACCOMMODATION = 1 and zname = '" + WADDAN + "'"));
        assertTrue(StartDriver.shownTexts(voyage), StartDriver.find(voyage, WADDAN) != null);
    }

    private static final String WADDAN = "Al Waddan Hotel, Al Fatah Street, Tripoli, Libya";
    private static final String CARS = "Tripoli Car Rental, Omar Al Mukhtar Street, Tripoli, Libya";

    @Test
    public void aCarRentalIsAddedThenEditedAndDeletedFromItsRow() throws Exception {
        add("Car rental");
        pickPlace(R.id.carRentalDep, "car rental");
        type(R.id.confirmationNumberETM, "CR-55");
        save();
        assertEquals(null, form(DialogHelper.class, TransportFormFragment.class));
        int id = count(voyage, "select zidmtrip from ZDESTINATIONS where ZTRANSPORT_TYPE = 'Car'");
        assertTrue(text(voyage, "select zvisits from ZDESTINATIONS where zidmtrip = " + id).contains("CR-55"));

        // its timeline row (no drop-off: titled by the pick-up place) opens its detail, whose edit button the form
        StartDriver.tap(voyage, CARS);
        StartDriver.idle(1000);
        StartDriver.tap(voyage, R.id.editBtn);
        StartDriver.idle(1000);
        type(R.id.confirmationNumberETM, "CR-56");
        save();
        assertTrue(text(voyage, "select zvisits from ZDESTINATIONS where zidmtrip = " + id).contains("CR-56"));

        // the detail stays open: its delete button
        StartDriver.tap(voyage, R.id.deleteBtn);
        StartDriver.idle(3000);
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where ZTRANSPORT_TYPE = 'Car'"));
    }

    @Test
    public void aTrainWhoseDeleteFailsStaysWithAnError() throws Exception {
        add("Train");
        pickPlace(R.id.carRentalDep, "tripoli bus");
        pickPlace(R.id.carRentalArrTV, "misrata bus");
        save();
        server.stop();
        StartDriver.tap(voyage, "Transportation to Misrata Bus Station, Tripoli Street, Misrata, Libya");
        StartDriver.idle(1000);
        StartDriver.tap(voyage, R.id.deleteBtn);
        StartDriver.idle(3000);
        // the server could not be reached: the detail stays open, with the error, and the train stays
        assertTrue(StartDriver.shownTexts(voyage), StartDriver.find(voyage, R.id.deleteBtn) != null);
        assertTrue(StartDriver.shownTexts(voyage).contains("The server connection was unsuccessful"));
        assertEquals(1, count(voyage, "select count(*) from ZDESTINATIONS where ZTRANSPORT_TYPE = 'Train'"));
    }

    @Test
    public void anAccommodationOrTransportWithNoNameIsNotSent() throws Exception {
        add("Accommodation");
        save();
        assertTrue(form(TravelEditor.class, AccoSearchFragment.class) != null);
        StartDriver.tap(voyage, R.id.backBtn);
        add("Train");
        save();
        assertTrue(form(DialogHelper.class, TransportFormFragment.class) != null);
    }

    @Test
    public void anAccommodationClosedWhileItsMapLookupRunsJustCloses() throws Exception {
        anAccommodationIsAddedFromThePlaceTheFormFinds();
        StartDriver.tap(voyage, WADDAN);
        StartDriver.idle(1000);
        // its map button, then its back button before the map's lookup has run (held as a slow device holds it)
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        try {
            StartDriver.tap(voyage, R.id.locateOnMapBtn);
            StartDriver.tap(voyage, R.id.backBtn);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable lookup : lookups) {
            lookup.run();
        }
        StartDriver.idle(1000);
        assertEquals(null, StartDriver.find(voyage, R.id.hotelNameTV));
    }

    private View expenses() throws Exception {
        VoyageJobsTest.menu(voyage, "Expenses");
        StartDriver.idle(1000);
        return voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString()).getView();
    }

    private static String text(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    private static int count(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void anExpenseWithNoAmountOrNoCategoryIsNotSaved() throws Exception {
        View list = expenses();
        list.findViewById(R.id.addBtn).performClick();
        StartDriver.idle(2000);
        Fragment dialog = voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString())
                .getChildFragmentManager().findFragmentByTag(CurrencyDialogFragment.ExpenseDialog.class.toString());
        View form = dialog.getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString()).getView();
        String missing = voyage.getString(R.string.Please_fill_every_fields);
        dialog.getView().findViewById(R.id.validateBtn).performClick();
        assertEquals(missing, String.valueOf(((EditTextMtrip) form.findViewById(R.id.amountET)).getEditText().getError()));
        // an amount, a date (today), but no category chosen
        type(form, R.id.amountET, "45");
        dialog.getView().findViewById(R.id.validateBtn).performClick();
        assertEquals(missing, String.valueOf(((TextView) form.findViewById(R.id.expenseCategory)).getError()));
        StartDriver.idle(1000);
        assertEquals(0, count(voyage, "select count(*) from ZEXPENSE"));
    }

    private Fragment expenseDialog() {
        return voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString())
                .getChildFragmentManager().findFragmentByTag(CurrencyDialogFragment.ExpenseDialog.class.toString());
    }

    /** The sync the list queued (SyncLauncher.syncPois), run as the system runs queued work: it pushes the local expenses, the list reloads. */
    private void expensesSynced() throws Exception {
        StartDriver.Jobs.runAll();
        StartDriver.idle(2000);
    }

    /** Sends the report to an address: the export first imports the server's expenses and pushes the local ones. */
    private Map<String, Object> sendReport(View list) throws Exception {
        list.findViewById(R.id.sendBtn).performClick();
        StartDriver.idle(500);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.textET)).setText("traveller@libya-guide.example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.idle(3000);
        return server.getOutbox().get(server.getOutbox().size() - 1);
    }

    /** The expense row at position (0 is the day header) as the list shows it. */
    private static View row(RecyclerView rows, int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list's add button: a new expense of 45 in the first category and payment mode the server's expense import brought. */
    private void newExpenseForm(View list) throws Exception {
        list.findViewById(R.id.addBtn).performClick();
        StartDriver.idle(2000);
        Fragment edit = expenseDialog().getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
        type(edit.getView(), R.id.amountET, "45");
        for (int choice : new int[] {R.id.changeExpenseCategory, R.id.changePaymentMethod}) {
            edit.getView().findViewById(choice).performClick();
            StartDriver.idle(1000);
            ((RecyclerView) ((DialogFragment) edit.getChildFragmentManager().findFragmentByTag(SelectionDialog.class.toString()))
                    .getDialog().findViewById(R.id.listView)).getChildAt(0).performClick();
            StartDriver.idle(500);
        }
    }

    @Test
    public void anExpenseIsAddedAndSentInTheReportThenEditedAndDeletedWithUndo() throws Exception {
        View list = expenses();
        // the list's queued sync imports the server's expense categories and payment modes
        expensesSynced();
        newExpenseForm(list);
        expenseDialog().getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE where ZAMOUNT = 45"));
        expensesSynced();
        // the sync sent it: the server's id is stored
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE where ZIDMTRIP > 0"));
        // the report re-reads the server's expenses (their update times too), then the server mails it
        Map<String, Object> report = sendReport(list);
        assertEquals("traveller@libya-guide.example", report.get("to"));
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE where ZAMOUNT = 45 and ZIDMTRIP > 0"));

        // the row opens it again
        RecyclerView rows = list.findViewById(R.id.recyclerViewList);
        row(rows, 1).performClick();
        StartDriver.idle(2000);
        Fragment edit = expenseDialog().getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
        type(edit.getView(), R.id.amountET, "60");
        expenseDialog().getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE where ZAMOUNT = 60"));
        expensesSynced();

        // a left swipe (SwipeCallback.onSwiped) marks the row; its undo button keeps it
        Method swiped = rows.getAdapter().getClass().getMethod("markForRemoval", int.class);
        swiped.setAccessible(true);
        swiped.invoke(rows.getAdapter(), 1);
        StartDriver.idle(100);
        row(rows, 1).findViewById(R.id.undo_button).performClick();
        StartDriver.idle(3000);
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE"));
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.item_main_ll).getVisibility());

        // a swipe left alone deletes it on the server, then from the list and the database
        int rowCount = rows.getAdapter().getItemCount();
        swiped.invoke(rows.getAdapter(), 1);
        StartDriver.idle(3000);
        assertEquals(rowCount - 1, rows.getAdapter().getItemCount());
        assertEquals(0, count(voyage, "select count(*) from ZEXPENSE"));
    }

    /** A w x h JPEG picked for the expense form, as the picker's answer reaches the form (its request 83). */
    private void pickPhoto(String name, int width, int height) throws Exception {
        File file = new File(voyage.getExternalFilesDir(null), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        expenseDialog().getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString())
                .onActivityResult(83, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        StartDriver.idle(3000);
    }

    @Test
    public void aReplacedReceiptPhotoIsStoredAndUploadedAndTheReportZipsItPrivately() throws Exception {
        View list = expenses();
        expensesSynced();
        newExpenseForm(list);
        pickPhoto("first.jpg", 64, 48);
        expenseDialog().getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        expensesSynced();
        // the row opens it again, and another photo replaces the receipt
        row(list.<RecyclerView>findViewById(R.id.recyclerViewList), 1).performClick();
        StartDriver.idle(2000);
        pickPhoto("second.jpg", 32, 24);
        expenseDialog().getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        // the receipt the expense names is the second photo, stored and uploaded
        String name = text(voyage, "select zimagefilename from zexpense");
        int user = count(voyage, "select zuserid from zexpense");
        int trip = count(voyage, "select zvoyageid from zexpense");
        assertEquals(32, ImageIO.read(new File(StoragePaths.getInstance(voyage).getReceiptPicFile(trip, user, name))).getWidth());
        assertEquals(32, ImageIO.read(new URL(String.format("%s/cdn.app.example/user_pictures/%d/voyages/%d/%s",
                server.getAddress(), user, trip, name))).getWidth());
        // the report zips the receipts for the mail, readable by the app's own storage account alone
        assertEquals("traveller@libya-guide.example", sendReport(list).get("to"));
        assertEquals("private", server.getGrant(String.format("files.tourguide.example/user_pictures/%d/voyages/%d/receipts.zip", user, trip)));
    }

    @Test
    public void anAccommodationIsEditedAndDeletedFromItsRow() throws Exception {
        anAccommodationIsAddedFromThePlaceTheFormFinds();
        StartDriver.tap(voyage, WADDAN);
        StartDriver.idle(1000);
        StartDriver.tap(voyage, R.id.editBtn);
        StartDriver.idle(1000);
        assertEquals("Sea view double", ((EditTextMtrip) StartDriver.find(voyage, R.id.typeOfRoomETM)).getText().toString());
        ((EditTextAutoCompleteTVMtrip) StartDriver.find(voyage, R.id.depCityET)).getEditText().setText("Al Waddan Palace");
        save();
        assertEquals(1, count(voyage, "select count(*) from ZDESTINATIONS where ZISACCOMMODATION = 1 and zname = 'Al Waddan Palace'"));

        StartDriver.tap(voyage, "Al Waddan Palace");
        StartDriver.idle(1000);
        assertEquals("Al Waddan Palace", ((TextView) StartDriver.find(voyage, R.id.hotelNameTV)).getText().toString());
        StartDriver.tap(voyage, R.id.deleteBtn);
        StartDriver.idle(3000);
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where zname like 'Al Waddan%'"));
        // the server no longer has it: the voyage's next sync (its screen opened again) brings it not back
        StartDriver.fromMorePanel(home, "My Trips");
        StartDriver.Jobs.runAll();
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where zname like 'Al Waddan%'"));
    }
}
