package com.velbevik.view.travel;

import static com.velbevik.view.travel.VoyageJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.expense.CurrencyDialogFragment;
import com.velbevik.view.fragment.expense.ExpenseEditFragment;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.view.guide.GuideActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 12's expense edits and report on the replacement server's voyage 501. */
@RunWith(RobolectricTestRunner.class)
public class TravelEditJobsTest {

    private ReplacementServer server;
    private FragmentActivity voyage;

    private static String key(Context c, int sk, int em, int ss) {
        return CommonUtils.buildSecretKey(c.getString(sk), c.getString(em), c.getString(ss));
    }

    /** Signs in by email, imports voyage 501 from the travel home and opens its timeline. */
    @Before
    public void openVoyage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        server = new ReplacementServer(0, new File("stubs/server-data"),
                key(c, R.string.GNVBOAKREWQGTEQO_sk, R.string.GNVBOAKREWQGTEQO_em, R.string.GNVBOAKREWQGTEQO_ss),
                key(c, R.string.PLGRGNNDDAR_sk, R.string.PLGRGNNDDAR_em, R.string.PLGRGNNDDAR_ss)).start();
        System.setProperty("guide.server", server.getAddress());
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

    private static void type(View form, int id, String text) {
        ((EditTextMtrip) form.findViewById(id)).getEditText().setText(text);
    }

    private View expenses() throws Exception {
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://expense";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) voyage, item);
        StartDriver.idle(2000);
        return voyage.getSupportFragmentManager().findFragmentByTag(ExpenseListFragment.class.toString()).getView();
    }

    /** Whether a TextView under view holds text (a snackbar still sliding in is not "shown"). */
    private static boolean holds(View view, String text) {
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = holds(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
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

    @Test
    public void aReportWhoseExportFailsEndsWithAnErrorMessage() throws Exception {
        View list = expenses();
        list.findViewById(R.id.sendBtn).performClick();
        StartDriver.idle(500);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.textET)).setText("traveller@libya-guide.example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = voyage.getString(R.string.There_was_an_error_while_sending_your_expense_report);
        for (int i = 0; i < 20 && !holds(list, error); i++) {
            StartDriver.idle(500);
        }
        // the export's import of the server's expenses needs the S3 TransferUtility, which can't be built without Gson
        // on the class path: the export reports a failure (401) and the report is not sent
        assertTrue(holds(list, error));
        assertEquals(0, server.getOutbox().size());
    }
}
