package com.velbevik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.model.UserInfo;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login2.LoginGuideDialog;
import com.velbevik.view.fragment.login2.RegisterGuideDialog;
import com.velbevik.view.guide.GuideActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11 through the app as it is joined: email login, sign-up, reset, Facebook and partner sign-on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = StartDriver.startAccountServer();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("guide.server");
    }

    /** Texts of the dialogs the activity shows. */
    static String dialogs(FragmentActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                texts(((DialogFragment) f).getDialog().getWindow().getDecorView(), sb);
            }
        }
        return sb.toString();
    }

    static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private TravelLoginActivity openLogin() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        // as the More panel opens the account screen
        AppNavigator.openTravelLogin(home, 44);
        Activity login = StartDriver.next(home);
        assertTrue(login.getClass().getName(), login instanceof TravelLoginActivity);
        return (TravelLoginActivity) login;
    }

    private static void submit(Activity login, int button, String name, String password) throws Exception {
        ((EditTextMtrip) login.findViewById(R.id.nameET)).setText(name);
        ((EditTextMtrip) login.findViewById(R.id.couponET)).setText(password);
        login.findViewById(button).performClick();
        StartDriver.idle(2000);
    }

    @Test
    public void anEmailLoginStoresTheUser() throws Exception {
        TravelLoginActivity login = openLogin();
        submit(login, R.id.validateBtn, "demo@libya-guide.example", "demo-traveller");

        UserInfo user = AppSettings.getInstance(login).getUser(login);
        assertEquals("demo@libya-guide.example", user.getDate(login));
        assertEquals("Demo Traveller", user.link);
        assertTrue(AppSettings.hasUserCredentials(login));
    }

    @Test
    public void aWrongPasswordOrAnEmptyEmailIsRefused() throws Exception {
        TravelLoginActivity login = openLogin();
        submit(login, R.id.validateBtn, "", "demo-traveller");
        assertTrue(dialogs(login), dialogs(login).contains(login.getString(R.string.You_must_provide_a_valid_email_address_or_username)));

        submit(login, R.id.validateBtn, "demo@libya-guide.example", "not-the-password");
        assertTrue(dialogs(login), dialogs(login).contains(login.getString(
                R.string.Sorry__it_appears_the_password_you_entered_for_STRING_is_incorrect, "demo@libya-guide.example")));
    }

    @Test
    public void aPasswordResetIsAsked() throws Exception {
        TravelLoginActivity login = openLogin();
        submit(login, R.id.forgotPasswordBtn, "demo@libya-guide.example", "");
        assertTrue(dialogs(login), dialogs(login).contains(login.getString(
                R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "demo@libya-guide.example")));
        assertEquals("demo@libya-guide.example", server.getOutbox().get(0).get("to"));
    }

    @Test
    public void anEmailSignUpCreatesTheProfile() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        LoginGuideDialog.show16(home.getSupportFragmentManager());
        StartDriver.idle(500);
        Fragment login = home.getSupportFragmentManager().findFragmentByTag(LoginGuideDialog.class.getName());
        login.getView().findViewById(R.id.registerBtn).performClick();
        StartDriver.idle(1000);
        View form = home.getSupportFragmentManager().findFragmentByTag(RegisterGuideDialog.class.getName()).getView();
        String[][] fields = {{"" + R.id.firstNameET, "Amal"}, {"" + R.id.lastNameET, "Haddad"},
                {"" + R.id.passwordET, "tripoli-2027"}, {"" + R.id.cityET, "Benghazi"}, {"" + R.id.emailET, "amal@libya-guide.example"}};
        for (String[] f : fields) {
            ((EditTextMtrip) form.findViewById(Integer.parseInt(f[0]))).setText(f[1]);
        }
        form.findViewById(R.id.submitBtn).performClick();
        StartDriver.idle(2000);

        AppSettings prefs = AppSettings.getInstance(home);
        assertTrue(prefs.getSecureStringOrEmpty("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2").length() > 8);
        assertTrue(prefs.getSecureStringOrEmpty("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY").startsWith("["));
    }

    @Test
    public void aCancelledOrRefusedFacebookLoginLeavesTheUserSignedOut() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        AppNavigator.openMorePanel(home);
        FragmentActivity more = (FragmentActivity) StartDriver.next(home);
        StartDriver.idle(1000);
        // the More panel's Facebook button: the SDK's login screen comes back cancelled
        more.findViewById(R.id.login_button).performClick();
        Intent facebook = shadowOf(more).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        shadowOf(more).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        StartDriver.idle(500);
        assertNull(AccessToken.getCurrentAccessToken());
        String refused = more.getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later);
        assertFalse(dialogs(more), dialogs(more).contains(refused));

        // the login dialog (as the journal's publish opens it): a login the SDK gets no answer for is refused
        LoginSelectionDialog.show(more.getSupportFragmentManager(), 53, 53);
        StartDriver.idle(1000);
        facebook = shadowOf(more).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        shadowOf(more).receiveResult(facebook, Activity.RESULT_OK, null);
        StartDriver.idle(500);
        assertFalse(AppSettings.hasUserCredentials(more));
        assertTrue(dialogs(more), dialogs(more).contains(refused));
    }

    @Test
    public void thePartnerSignOnLinkIsFetchedForTheUser() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        assertEquals(200, AccountApi.loginWithEmail(home, "demo@libya-guide.example", "demo-traveller", null));
        VoyageMenuItem item = new VoyageMenuItem();
        item.url = "mtrip://schiphol_sso?username=demo&url=https://partner.example/lounge";
        VoyageMenuActions.handleMenuItem((BaseMtripActivity) home, item);
        StartDriver.idle(2000);
        String shown = "";
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            shown += f.getArguments();
        }
        assertTrue(shown, shown.contains("https://partner.example/lounge?sso_ticket="));
    }
}
