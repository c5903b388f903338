/*
 * Robolectric tests that drive the app's account flows through StartDriver: they tap through the
 * login screen, its sign-up dialog, Facebook login or a voyage menu, then check what AppSettings
 * stored, which screen opened next, or which texts are shown. A ReplacementServer from
 * StartDriver.startAccountServer is started before each test and stopped after it.
 * openSignInDialog builds on openLogin, and submit fills the form that openLogin shows, so the
 * dialog is always reached through the login form.
 */
package com.velbevik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.model.UserInfo;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.login2.RegisterGuideDialog;
import com.velbevik.view.journal.JournalJobsTest;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.VoyageJobsTest;
import com.velbevik.view.trip.TripActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Job 11 from the launcher: email login, sign-up and sign-in, reset, Facebook and partner sign-on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The current test's server; aPasswordResetIsAsked reads the mail it recorded from its outbox.
     */
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = StartDriver.startAccountServer();
    }

    @After
    public void stopServer() {
        // The system property outlives the test in the same JVM, so it is cleared after the server
        // stops so that no later test finds it set.
        server.stop();
        System.clearProperty("guide.server");
    }

    /** More, Access your trips: the login screen, its form opened from the landing. */
    private static TravelLoginActivity openLogin() throws Exception {
        // The screen's class name is the failure message, so a wrong screen is named in the
        // report.
        Activity login = StartDriver.fromMorePanel(StartDriver.home(), "Access your trips");
        assertTrue(login.getClass().getName(), login instanceof TravelLoginActivity);
        // The screen is left to settle for a second before goLoginBtn is tapped to show the form
        // that submit fills.
        StartDriver.idle(1000);
        StartDriver.tap(login, R.id.goLoginBtn);
        return (TravelLoginActivity) login;
    }

    /**
     * The password goes into couponET. The same helper serves both the validate and the
     * forgot-password buttons, and it idles two seconds so the server's answer is shown before the
     * caller reads the texts.
     */
    private static void submit(Activity login, int button, String name, String password) throws Exception {
        ((EditTextMtrip) StartDriver.find(login, R.id.nameET)).setText(name);
        ((EditTextMtrip) StartDriver.find(login, R.id.couponET)).setText(password);
        StartDriver.tap(login, button);
        StartDriver.idle(2000);
    }

    @Test
    public void anEmailLoginStoresTheUser() throws Exception {
        // The stored UserInfo gives back the e-mail through getDate and the display name through
        // link, which is what these checks expect.
        Activity opened = StartDriver.signIn(StartDriver.home(), "demo@libya-guide.example", "demo-traveller");
        UserInfo user = AppSettings.getInstance(opened).getUser(opened);
        assertEquals("demo@libya-guide.example", user.getDate(opened));
        assertEquals("Demo Traveller", user.link);
        assertTrue(AppSettings.hasUserCredentials(opened));
    }

    @Test
    public void aWrongPasswordOrAnEmptyEmailIsRefused() throws Exception {
        TravelLoginActivity login = openLogin();
        // The empty e-mail and the wrong password are tried in turn on the same screen; the texts
        // shown are the failure message.
        submit(login, R.id.validateBtn, "", "demo-traveller");
        assertTrue(StartDriver.shownTexts(login), StartDriver.shownTexts(login).contains(login.getString(R.string.You_must_provide_a_valid_email_address_or_username)));

        submit(login, R.id.validateBtn, "demo@libya-guide.example", "not-the-password");
        // The refusal is the string resource with the e-mail put in its placeholder.
        assertTrue(StartDriver.shownTexts(login), StartDriver.shownTexts(login).contains(login.getString(
                R.string.Sorry__it_appears_the_password_you_entered_for_STRING_is_incorrect, "demo@libya-guide.example")));
    }

    @Test
    public void theLoginFieldsTakeTheKeyboardsText() throws Exception {
        TravelLoginActivity login = openLogin();
        // the soft keyboard types only into a field that gives it an input connection
        for (int id : new int[]{R.id.nameET, R.id.couponET}) {
            EditTextMtrip field = (EditTextMtrip) StartDriver.find(login, id);
            // A null input connection would mean the keyboard could not type into that field; its
            // resource name identifies it in the failure.
            assertTrue(login.getResources().getResourceEntryName(id), field.getEditText().onCreateInputConnection(new EditorInfo()) != null);
        }
    }

    @Test
    public void aPasswordResetIsAsked() throws Exception {
        TravelLoginActivity login = openLogin();
        // The reset needs only the e-mail, so the password is left empty; the server's first
        // outgoing mail must be addressed to that e-mail.
        submit(login, R.id.forgotPasswordBtn, "demo@libya-guide.example", "");
        assertTrue(StartDriver.shownTexts(login), StartDriver.shownTexts(login).contains(login.getString(
                R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "demo@libya-guide.example")));
        assertEquals("demo@libya-guide.example", server.getOutbox().get(0).get("to"));
    }

    /** The login screen's Sign up: the e-mail sign-in dialog. */
    private static TravelLoginActivity openSignInDialog() throws Exception {
        TravelLoginActivity login = openLogin();
        // The Sign up text is found by its label, and the wait gives the dialog time to show.
        StartDriver.tap(login, "Sign up");
        StartDriver.idle(1000);
        return login;
    }

    @Test
    public void anEmailSignUpCreatesTheProfileAndOpensTheTrip() throws Exception {
        TravelLoginActivity login = openSignInDialog();
        StartDriver.tap(login, R.id.registerBtn);
        StartDriver.idle(1000);
        // View ids are kept as strings so that one String[][] holds id and text pairs; each id is
        // parsed back before its field is looked up.
        String[][] fields = {{"" + R.id.firstNameET, "Amal"}, {"" + R.id.lastNameET, "Haddad"},
                {"" + R.id.passwordET, "tripoli-2027"}, {"" + R.id.cityET, "Benghazi"}, {"" + R.id.emailET, "amal@libya-guide.example"}};
        for (String[] f : fields) {
            ((EditTextMtrip) StartDriver.find(login, Integer.parseInt(f[0]))).setText(f[1]);
        }
        StartDriver.tap(login, R.id.submitBtn);
        // StartDriver.next gives the screen that the submit started.
        Activity opened = StartDriver.next(login);

        AppSettings prefs = AppSettings.getInstance(login);
        // More than eight characters shows that a registered user id was stored; the next key must
        // hold a JSON array.
        assertTrue(prefs.getSecureStringOrEmpty("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2").length() > 8);
        assertTrue(prefs.getSecureStringOrEmpty("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY").startsWith("["));
        // a new user has no voyage: the trip planner opens, the login screen closes
        assertTrue(opened.getClass().getName(), opened instanceof TripActivity);
        assertTrue(login.isFinishing());
    }

    /** The sign-up form blurs its background in the background; the device turned before that shows keeps the form. */
    @Test
    public void theSignUpFormOutlivesTheScreenTurningWhileItsBackgroundBlurs() throws Exception {
        TravelLoginActivity login = openSignInDialog();
        // The click is made without idling, so the loop below advances the main looper one task at
        // a time and stops as soon as the dialog fragment, tagged with its class name, is attached
        // (at most 20 tasks).
        StartDriver.find(login, R.id.registerBtn).performClick();
        // the form shows, one task at a time: its blur's result is not taken in before the device turns
        for (int i = 0; i < 20 && login.getSupportFragmentManager().findFragmentByTag(RegisterGuideDialog.class.getName()) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The pool is cast to read its active count. The loop waits up to 500 × 10 ms, five
        // seconds, for the blur to finish; i == 0 forces one sleep so a task that has not yet
        // started is not missed.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (i == 0 || tasks.getActiveCount() > 0); i++) {
            Thread.sleep(10);
        }
        // The ActivityController is read from the shadow's "controller" field. recreate stands in
        // for the device turning, and controller.get returns the new screen, which must still hold
        // the form's first-name field.
        ActivityController<?> controller = (ActivityController<?>) ReflectionHelpers.getField(shadowOf(login), "controller");
        controller.recreate();
        StartDriver.idle(2000);
        assertTrue(StartDriver.find((Activity) controller.get(), R.id.firstNameET) != null);
    }

    /** Signed in to the trips (More, Access your trips), the dialog's sign-in fetches the user's voyages: voyage 501's screen opens. */
    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void anEmailSignInInTheDialogOpensTheVoyage() throws Exception {
        Activity home = StartDriver.home();
        // The first sign-in, through More, comes before the dialog's sign-in; both use the same
        // account.
        StartDriver.signIn(home, "demo@libya-guide.example", "demo-traveller");
        Activity login = StartDriver.signInInTheDialog(home, "demo@libya-guide.example", "demo-traveller");
        Activity opened = StartDriver.next(login);
        // After the dialog's sign-in the stored list must be exactly one JSON array holding that
        // guide.
        assertEquals("[\"libya_guide_libyan_spider\"]", AppSettings.getInstance(login).getSecureStringOrEmpty("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY"));
        assertTrue(opened.getClass().getName(), opened instanceof GuideVoyageActivity);
        // The Jobs shadow holds queued work until runAll runs it, so the timeline can only show
        // the imported voyage after this call.
        StartDriver.Jobs.runAll(); // the voyage screen's queued sync imports voyage 501: its timeline shows
        assertTrue(StartDriver.shownTexts(opened), StartDriver.texts(opened.getWindow().getDecorView()).contains("Leptis Magna"));
    }

    @Test
    public void aCancelledFacebookLoginLeavesTheUserSignedOut() throws Exception {
        FragmentActivity more = (FragmentActivity) StartDriver.openMorePanel(StartDriver.home());
        // the More panel's Facebook button: the SDK's login screen comes back cancelled
        StartDriver.tap(more, R.id.login_button);
        // The intent the More panel sent for a result must target the SDK's FacebookActivity; it
        // is then answered as cancelled with no data.
        Intent facebook = shadowOf(more).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        shadowOf(more).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        StartDriver.idle(500);
        // A cancel leaves no access token and must not be reported as an error.
        assertNull(AccessToken.getCurrentAccessToken());
        String refused = more.getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later);
        assertFalse(StartDriver.shownTexts(more), StartDriver.shownTexts(more).contains(refused));
    }

    @Test
    public void aFacebookLoginTheSdkGetsNoAnswerForIsRefused() throws Exception {
        // the journal's Publish, signed out, asks for the login
        FragmentActivity journal = JournalJobsTest.journalWithNote("Arrival");
        StartDriver.tap(journal, R.id.publishTripBtn);
        StartDriver.idle(1000);
        Intent facebook = shadowOf(journal).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // RESULT_OK with null data is an answer the SDK cannot use: no credentials are stored and
        // the publishing error is shown.
        shadowOf(journal).receiveResult(facebook, Activity.RESULT_OK, null);
        StartDriver.idle(500);
        assertFalse(AppSettings.hasUserCredentials(journal));
        String refused = journal.getString(R.string.An_error_has_occured_while_publishing_on_Facebook___Please_try_later);
        assertTrue(StartDriver.shownTexts(journal), StartDriver.shownTexts(journal).contains(refused));
    }

    @Test
    @Config(shadows = StartDriver.Jobs.class)
    public void thePartnerSignOnLinkIsFetchedForTheUser() throws Exception {
        FragmentActivity voyage = StartDriver.openVoyage(StartDriver.home());
        VoyageJobsTest.menu(voyage, "Airport lounge");
        StartDriver.idle(1000);
        String shown = "";
        // Each fragment's arguments are joined as text (a fragment with none adds "null"), and the
        // link prefix is looked for anywhere in the result.
        for (Fragment f : voyage.getSupportFragmentManager().getFragments()) {
            shown += f.getArguments();
        }
        assertTrue(shown, shown.contains("https://partner.example/lounge?sso_ticket="));
    }
}
