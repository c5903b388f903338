package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.expense.CurrencyDialogFragment;
import com.velbevik.view.fragment.expense.ExpenseEditFragment;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.expense.SelectionDialog;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;
import com.velbevik.view.fragment.accommodation.DialogHelper;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.accommodation.TravelEditor;
import com.velbevik.view.fragment.travel.TransportDetailFragment;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 12's edits (accommodation, transport, expenses and their report) on the replacement server's voyage 501. */
@RunWith(RobolectricTestRunner.class)
public class TravelEditJobsTest {

    private ReplacementServer server;
    private FragmentActivity voyage;

    /** Signs in by email, imports voyage 501 from the travel home and opens its timeline. */
    @Before
    public void openVoyage() throws Exception {
        server = StartDriver.startAccountServer();
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        assertEquals(200, AccountApi.loginWithEmail(home, "demo@libya-guide.example", "demo-traveller", MtripDao.getInstance(home)));
        AppNavigator.openLoadVoyage(home, true);
        BaseMtripActivity list = (BaseMtripActivity) StartDriver.next(home);
        StartDriver.idle(3000);
        assertEquals(-10, VoyageSyncHelper.refreshVoyage(501, list));
        AppNavigator.openVoyage(list);
        voyage = (FragmentActivity) StartDriver.next(list);
        StartDriver.idle(1000);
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

    /** Types into an EditTextMtrip or EditTextAutoCompleteTVMtrip field; returns the field. */
    private static View type(View form, int id, String text) {
        View field = form.findViewById(id);
        (field instanceof EditTextMtrip ? ((EditTextMtrip) field).getEditText() : ((EditTextAutoCompleteTVMtrip) field).getEditText()).setText(text);
        return field;
    }

    private void save(Class<?> dialog) throws Exception {
        voyage.getSupportFragmentManager().findFragmentByTag(dialog.toString()).getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
    }

    @Test
    public void anAccommodationIsAddedToTheVoyage() throws Exception {
        // as the voyage's add option does once Play services are found (this host has none: onOptionSelected opens nothing)
        TravelEditor.open(voyage.getSupportFragmentManager());
        StartDriver.idle(1000);
        View acco = form(TravelEditor.class, AccoSearchFragment.class).getView();
        // the name typed; the place pick (the Places stand-in finds nothing) tags it with its position
        type(acco, R.id.depCityET, "Al Waddan Hotel").setTag(new LatLng(32.8945, 13.1805));
        type(acco, R.id.typeOfRoomETM, "Sea view double");
        ((AccoSearchFragment) form(TravelEditor.class, AccoSearchFragment.class)).refresh();
        save(TravelEditor.class);
        // the server took it (an error keeps the form open with a message): the editor closes, and the
        // voyage refreshed holds it among its destinations
        assertEquals(null, form(TravelEditor.class, AccoSearchFragment.class));
        assertEquals(1, count(voyage, "select count(*) from ZDESTINATIONS where ZISACCOMMODATION = 1 and zname = 'Al Waddan Hotel'"));
    }

    @Test
    public void aTrainIsAddedEditedAndDeleted() throws Exception {
        DialogHelper.showAccoDialog(voyage.getSupportFragmentManager(), -1, "Train", null);
        StartDriver.idle(1000);
        View train = form(DialogHelper.class, TransportFormFragment.class).getView();
        type(train, R.id.carRentalDep, "Tripoli station").setTag(new LatLng(32.88, 13.19));
        type(train, R.id.carRentalArrTV, "Misrata station");
        type(train, R.id.confirmationNumberETM, "LT-204");
        ((TransportFormFragment) form(DialogHelper.class, TransportFormFragment.class)).refreshValidity();
        save(DialogHelper.class);
        assertEquals(null, form(DialogHelper.class, TransportFormFragment.class));

        // the timeline row's detail (GuideVoyageActivity.onTransportDetail), then its edit button
        int id = count(voyage, "select zidmtrip from ZDESTINATIONS where ZTRANSPORT_TYPE = 'Train'");
        TravelTasks.showTransportDetail((BaseMtripActivity) voyage, voyage.getSupportFragmentManager(), null, id);
        StartDriver.idle(1000);
        Fragment detail = voyage.getSupportFragmentManager().findFragmentByTag(TransportDetailFragment.class.toString());
        detail.getView().findViewById(R.id.editBtn).performClick();
        StartDriver.idle(1000);
        Fragment edit = detail.getChildFragmentManager().findFragmentByTag(DialogHelper.class.toString());
        View form = edit.getChildFragmentManager().findFragmentByTag(TransportFormFragment.class.toString()).getView();
        type(form, R.id.confirmationNumberETM, "LT-310");
        edit.getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        assertTrue(text(voyage, "select zvisits from ZDESTINATIONS where zidmtrip = " + id).contains("LT-310"));

        TravelTasks.showTransportDetail((BaseMtripActivity) voyage, voyage.getSupportFragmentManager(), null, id);
        StartDriver.idle(1000);
        voyage.getSupportFragmentManager().findFragmentByTag(TransportDetailFragment.class.toString()).getView().findViewById(R.id.deleteBtn).performClick();
        StartDriver.idle(3000);
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where ZTRANSPORT_TYPE = 'Train'"));
    }

    @Test
    public void anAccommodationOrTransportWithNoNameIsNotSent() throws Exception {
        TravelEditor.open(voyage.getSupportFragmentManager());
        StartDriver.idle(1000);
        save(TravelEditor.class);
        assertTrue(form(TravelEditor.class, AccoSearchFragment.class) != null);
        voyage.getSupportFragmentManager().findFragmentByTag(TravelEditor.class.toString()).getView().findViewById(R.id.backBtn).performClick();
        DialogHelper.showAccoDialog(voyage.getSupportFragmentManager(), -1, "Bus", null);
        StartDriver.idle(1000);
        save(DialogHelper.class);
        assertTrue(form(DialogHelper.class, TransportFormFragment.class) != null);
    }

    private View expenses() throws Exception {
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://expense";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) voyage, item);
        StartDriver.idle(2000);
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
        // an amount, a date (today), but no category: the categories come from the server's expense import (see report)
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

    /** The sync service's expense action (SyncLauncher.syncPois) run as the job scheduler would: it pushes the local expenses, the list reloads. */
    private void expensesSynced() throws Exception {
        Method work = AutoSyncManadgerIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(AutoSyncManadgerIntentService.class).create().get(), new Intent().putExtra("action", 8));
        StartDriver.idle(2000);
    }

    /** Sends the report to an address: the export first imports the server's expenses and pushes the local ones. */
    private java.util.Map<String, Object> sendReport(View list) throws Exception {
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

    @Test
    public void aReportIsSentThenAnExpenseAddedEditedAndDeletedWithUndo() throws Exception {
        View list = expenses();
        // the export imports the server's expense categories; the server mails the report
        assertEquals("traveller@libya-guide.example", sendReport(list).get("to"));

        list.findViewById(R.id.addBtn).performClick();
        StartDriver.idle(2000);
        Fragment edit = expenseDialog().getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
        type(edit.getView(), R.id.amountET, "45");
        // the first category and payment mode the server's expense import brought
        for (int choice : new int[] {R.id.changeExpenseCategory, R.id.changePaymentMethod}) {
            edit.getView().findViewById(choice).performClick();
            StartDriver.idle(1000);
            ((RecyclerView) ((DialogFragment) edit.getChildFragmentManager().findFragmentByTag(SelectionDialog.class.toString()))
                    .getDialog().findViewById(R.id.listView)).getChildAt(0).performClick();
            StartDriver.idle(500);
        }
        expenseDialog().getView().findViewById(R.id.validateBtn).performClick();
        StartDriver.idle(3000);
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE where ZAMOUNT = 45"));
        expensesSynced();
        // the sync sent it: the server's id is stored
        assertEquals(1, count(voyage, "select count(*) from ZEXPENSE where ZIDMTRIP > 0"));

        // the row opens it again
        RecyclerView rows = list.findViewById(R.id.recyclerViewList);
        row(rows, 1).performClick();
        StartDriver.idle(2000);
        edit = expenseDialog().getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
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

    /** Taps the timeline row of that title (as TravelItemReader binds it) and returns the detail it opens. */
    private Fragment openRow(String title) throws Exception {
        RecyclerView rows = voyage.findViewById(R.id.recyclerViewList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.titleTV)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        StartDriver.idle(1000);
        return voyage.getSupportFragmentManager().findFragmentByTag("loading");
    }

    @Test
    public void anAccommodationIsEditedAndDeletedFromItsDetail() throws Exception {
        anAccommodationIsAddedToTheVoyage();
        StartDriver.idle(2000);
        openRow("Al Waddan Hotel").getView().findViewById(R.id.editBtn).performClick();
        StartDriver.idle(1000);
        AccoSearchFragment acco = (AccoSearchFragment) form(TravelEditor.class, AccoSearchFragment.class);
        assertEquals("Sea view double", ((EditTextMtrip) acco.getView().findViewById(R.id.typeOfRoomETM)).getText().toString());
        type(acco.getView(), R.id.depCityET, "Al Waddan Palace");
        // two nights from the voyage's first day (2027-03-10)
        ((TowDateFragment) acco.getChildFragmentManager().findFragmentById(R.id.dateFragment)).setDates(1804636800000L, 1804809600000L, true, voyage);
        save(TravelEditor.class);
        assertEquals(172800000, count(voyage, "select zenddate - zstartdate from ZDESTINATIONS where ZISACCOMMODATION = 1 and zname = 'Al Waddan Palace'"));

        StartDriver.idle(2000);
        View detail = openRow("Al Waddan Palace").getView();
        assertEquals("Al Waddan Palace", ((TextView) detail.findViewById(R.id.hotelNameTV)).getText().toString());
        detail.findViewById(R.id.deleteBtn).performClick();
        StartDriver.idle(3000);
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where zname like 'Al Waddan%'"));
        // the server no longer has it: a new import brings it not back
        assertEquals(-10, VoyageSyncHelper.refreshVoyage(501, (BaseMtripActivity) voyage));
        assertEquals(0, count(voyage, "select count(*) from ZDESTINATIONS where zname like 'Al Waddan%'"));
    }
}
