package com.velbevik.view.travel;

import static com.velbevik.view.travel.VoyageJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;
import com.velbevik.view.fragment.accommodation.DialogHelper;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.accommodation.TravelEditor;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12's edits (accommodation, transport, expenses and their report) on the replacement server's voyage 501. */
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
        // the voyage's add option with Play services present (a device without them: aDeviceWithoutPlayServices…)
        TravelEditor.open(voyage.getSupportFragmentManager());
        StartDriver.idle(1000);
        View acco = form(TravelEditor.class, AccoSearchFragment.class).getView();
        // the name typed; the place pick (the Places stand-in finds nothing) tags it with its position
        type(acco, R.id.depCityET, "Al Waddan Hotel").setTag(new LatLng(32.8945, 13.1805));
        type(acco, R.id.typeOfRoomETM, "Sea view double");
        ((AccoSearchFragment) form(TravelEditor.class, AccoSearchFragment.class)).refresh();
        save(TravelEditor.class);
        // the server took it (an error keeps the form open with a message): the editor closes
        assertEquals(null, form(TravelEditor.class, AccoSearchFragment.class));
    }

    @Test
    public void aTrainIsAddedToTheVoyage() throws Exception {
        DialogHelper.showAccoDialog(voyage.getSupportFragmentManager(), -1, "Train", null);
        StartDriver.idle(1000);
        View train = form(DialogHelper.class, TransportFormFragment.class).getView();
        type(train, R.id.carRentalDep, "Tripoli station").setTag(new LatLng(32.88, 13.19));
        type(train, R.id.carRentalArrTV, "Misrata station");
        type(train, R.id.confirmationNumberETM, "LT-204");
        ((TransportFormFragment) form(DialogHelper.class, TransportFormFragment.class)).refreshValidity();
        save(DialogHelper.class);
        assertEquals(null, form(DialogHelper.class, TransportFormFragment.class));
    }

    @Test
    public void aDeviceWithoutPlayServicesOpensNoAccommodationOrTransportForm() throws Exception {
        ((GuideVoyageActivity) voyage).onOptionSelected("accommodation");
        ((GuideVoyageActivity) voyage).onOptionSelected("Train");
        StartDriver.idle(500);
        assertEquals(null, form(TravelEditor.class, AccoSearchFragment.class));
        assertEquals(null, form(DialogHelper.class, TransportFormFragment.class));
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
}
