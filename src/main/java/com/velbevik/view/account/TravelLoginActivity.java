/*
 * Login screen for the guide app. startBackgroundServices inflates the layout, keeps the form
 * hidden until a splash animation or the landing dialog reveals it, and wires the sign-in,
 * password-reset and register buttons. Sign-in runs as a WaitingButton task: shouldRun checks the
 * fields and the network, compute calls AccountApi, and isSuccess turns the status code into
 * navigation or an error dialog before restoring the form. The package-private mainLayout and
 * validationButton fields are shared with ActivityStartRunnable, SplashBackgroundTask and
 * LoginEditorActionListener. onDestroy nulls every view field the activity holds.
 */
package com.velbevik.view.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.AccountApi;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Trip;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.login2.LoginGuideDialog;
import com.velbevik.view.web.LandingDialogFragment;

/**
 * Implements LoginDialogListener so the landing dialog can reveal the hidden form through
 * onLoginRequested.
 */
@SuppressLint("StaticFieldLeak")
public class TravelLoginActivity extends BaseMtripActivity implements LandingDialogFragment.LoginDialogListener
{

    /**
     * Email or username input. When its tag is set, compute can send the tag to loginWithBranch
     * instead of the typed text.
     */
    private EditTextMtrip nameField;

    /**
     * Password input. As with nameField, a non-null tag can supply the value sent to
     * loginWithBranch.
     */
    private EditTextMtrip passwordField;

    /**
     * Container layouts that handleResult's finally block shows again whenever the login does not
     * end with status 200.
     */
    private View nameLayout;

    private View passwordLayout;

    /**
     * For request code 21232331 it opens a mail app with a mailto intent addressed to the support
     * contact; other codes only reach the base class.
     */
    @Override
    public void onResult2(int requestCode, String tag, Object data)
    {
        super.onResult2(requestCode, tag, data);
        if (requestCode == 21232331)
        {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
            startActivity(emailIntent);
        }
    }

    @Override
    public void onReady()
    {
        super.onReady();
    }

    private WaitingButton forgotPasswordButton;

    /**
     * Package-private so LoginEditorActionListener can start sign-in from the keyboard. Its
     * R.string.branch_key tag selects which wrong-password message handleResult shows for status
     * 201.
     */
    WaitingButton validationButton;

    /**
     * Package-private root of the form, shared with ActivityStartRunnable and
     * SplashBackgroundTask, which reveal it after the splash.
     */
    View mainLayout;

    /**
     * Builds the whole screen. setContentView is called here, after the super call, so every
     * findViewById below must come after it.
     */
    @Override
    protected void startBackgroundServices(Bundle savedInstanceState)
    {
        super.startBackgroundServices(savedInstanceState);
        
        Analytics.logActivityView("Login");

        setContentView(R.layout.guide_mtrip_login);
        mainLayout = findViewById(R.id.layoutMainLL);

        Intent intent = getIntent();
        // True only when the launching intent carries MODE_KEY 48976 or 48974686. A missing intent
        // or extra yields -1 and therefore false.
        boolean existingGuide = intent != null && (intent.getIntExtra("MODE_KEY", -1) == 48976 || intent.getIntExtra("MODE_KEY", -1) == 48974686);
        bookingRefLayout = findViewById(R.id.booking_ref_login_ll);
      
        // The booking-reference section is hidden whenever the layout contains it.
        if(bookingRefLayout!= null){
        	bookingRefLayout.setVisibility(View.GONE);
        }

        // The form starts invisible. ActivityStartRunnable, SplashBackgroundTask or
        // onLoginRequested later makes it visible.
        mainLayout.setVisibility(View.INVISIBLE);
        if (existingGuide || CommonUtils.isBlank("null"))
        {
            boolean showSplash = AppUtils.shouldShowSplash();

            // With a splash, the slide-in animation starts and a runnable posted for the
            // animation's duration reveals the layout when it ends.
            if (showSplash)
            {
                Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                mainLayout.startAnimation(slideIn);

                new Handler().postDelayed(new ActivityStartRunnable(this), slideIn.getDuration());
            }

            // The blur task always runs in this branch. showSplash tells it whether to reveal the
            // layout itself, so the task and the posted runnable do not both do it.
            SplashBackgroundTask splash = new SplashBackgroundTask(this, showSplash);
            splash.execute();

        }

        nameField = (EditTextMtrip) findViewById(R.id.nameET);
        passwordField = (EditTextMtrip) findViewById(R.id.couponET);
        passwordLayout = findViewById(R.id.passwordLL);
        nameLayout = findViewById(R.id.nameLL);
        EditTextMtrip bookingIdField = (EditTextMtrip) findViewById(R.id.bookindIdET);

        // The help text, booking-number row and skip button are hidden on every start. These
        // lookups have no null check, so the layout must contain these views.
        View loginLLTV = findViewById(R.id.helpITV);
        loginLLTV.setVisibility(View.GONE);
        View bookingNumberLL = findViewById(R.id.bookingNumberLL);
        bookingNumberLL.setVisibility(View.GONE);

        // Stays -1 without an intent, which lands in the default branch of handleResult's switch.
        int intent_mode = -1;

        if (intent != null)
        {
            intent_mode = intent.getIntExtra("MODE_KEY", -1);
        }

        int mode = intent_mode;

        validationButton = (WaitingButton) findViewById(R.id.waitingValidationBtn);

        // Final copies let the anonymous task classes below read the mode and the launching
        // intent.
        final int modeFinal = mode;
        final Intent parentIntent = intent;
        forgotPasswordButton = (WaitingButton) findViewById(R.id.waitingForgotPasswordBtn);

        WaitingButton requestDetailsButton = (WaitingButton) findViewById(R.id.waitingRequestDetailsLoginBtn);
        final WaitingButton registerBtn = (WaitingButton) findViewById(R.id.waitingRegisterBtn);

        validationButton.setWaitingTask(new WaitingButton.WaitingTask()
        {

            @Override
            public boolean isSuccess(Object result)
            {
                // Delegates to handleResult, which shows the outcome and also restores the form.
                return handleResult((ApiResult<Object>) result);
            }
            
            @Override
            public void onStart()
            {
                // Locks the inputs and the reset button during the request; handleResult's finally
                // block unlocks them unless the status is 200.
                forgotPasswordButton.setEnabled(false);
                nameField.setEnabled(false);
                passwordField.setEnabled(false);
            }

            @Override
            public boolean shouldRun()
            {
                // validateInput returns true on error, so only input that passes goes on to the
                // network check.
                boolean hasError = validateInput();

                if (!hasError)
                {
                    // If ensureNetwork returns false, shouldRun returns false and the task does
                    // not run.
                    if (!ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in))
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }

                return true;
            }

            @Override
            public Object compute()
            {
                ApiResult<Object> result = new ApiResult<Object>();
                Context activity = getApplicationContext();

                // The typed email and password are used when both are non-blank, or when either
                // field lacks a tag. The tags go to loginWithBranch only when a field is blank and
                // both tags are set. For example, name "a", an empty password and both tags set
                // takes the branch route.
                if ((!CommonUtils.isBlank(nameField.getText().toString()) && !CommonUtils.isBlank(passwordField.getText().toString())) || nameField.getTag() == null || passwordField.getTag() == null)
                {
                    result.statusCode = AccountApi.loginWithEmail(activity, nameField.getText().toString(), passwordField.getText().toString(), MtripDao.getInstance(getApplicationContext()));
                }
                else
                {
                    result.statusCode = AccountApi.loginWithBranch(activity, nameField.getTag().toString(), passwordField.getTag().toString(), MtripDao.getInstance(getApplicationContext()));
                }

                // In mode 44, a successful result also carries whether the local database holds
                // trips, which handleResult uses to pick the next screen.
                if (modeFinal == 44 && result.isSuccess())
                    result.body = Trip.hasTrips(MtripDao.getInstance(getApplicationContext()));

                return result;
            }

            private boolean handleResult(ApiResult<Object> result)
            {

                // Results that arrive while the activity is finishing are ignored.
                if (isFinishing()) return false;

                try
                {
                    Context activity = getApplicationContext();
                    // Status 200 and 220 both count as a successful login.
                    if (result.statusCode == 200 || result.statusCode == 220)
                    {
                        isValid("user", "login", "");

                        // The next step depends on the launch mode. Mode 44 opens edit mode when
                        // trips exist and the trip loader otherwise. Mode 48 always opens the trip
                        // loader. Any other mode returns false without navigating.
                        switch (modeFinal)
                        {
                            case 44:
                                if (((Boolean) result.body))
                                {
                                    AppNavigator.setEditModeAndOpen(TravelLoginActivity.this, false);
                                }
                                else
                                {
                                    AppNavigator.openLoadTripWithParent(TravelLoginActivity.this, parentIntent);
                                }
                                return true;

                            case 48:
                                AppNavigator.openLoadTripWithParent(TravelLoginActivity.this, parentIntent);
                                return true;

                            default:
                                return false;
                        }
                    }
                    else
                    {
                        // Status 201 means a wrong credential, with a message chosen by the branch
                        // tag. 203 is a wrong email, 230 is a name or booking ID mismatch, and 505
                        // opens a no-connection dialog with a settings button and id 7.
                        if (result.statusCode == 201)
                        {
                            Object tagObj = validationButton.getTag(R.string.branch_key);
                            // Stays -1 when no tag is set. A tag whose string form is not an
                            // integer makes Integer.valueOf throw, and the catch below reports it.
                            int isBranch = -1;
                            if (tagObj != null)
                            {
                                isBranch = Integer.valueOf(validationButton.getTag(R.string.branch_key).toString()).intValue();
                            }

                            if (isBranch == 1)
                            {
                                AppNavigator.showErrorDialogSafe(TravelLoginActivity.this, getString(R.string.The_invitation_link_has_expired___Please_access_the_app_by_using_the_email_and_password_located_in_the_invitation_email__), getString(R.string.Whoops__));
                            }
                            else
                                AppNavigator.showErrorDialogSafe(TravelLoginActivity.this, getString(R.string.Sorry__it_appears_the_password_you_entered_for_STRING_is_incorrect, nameField.getText().toString()), getString(R.string.Whoops__));
                        }
                        else if (result.statusCode == 203)
                            showAlert(R.string.Sorry__it_appears_the_email_address_you_entered_is_incorrect__, R.string.Whoops__);
                        else if (result.statusCode == 230)
                            showAlert(R.string.Please_enter_your_name_and_booking_ID_exactly_as_displayed_in_your_booking_confirmation__, R.string.The_information_entered_is_incorrect);
                        else if (result.statusCode == 505)
                            showDialog(UiHelper.getSettingsLabel(activity), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 7);
                        else
                        {
                            // Every status not listed above gets the generic server-error dialog.
                            AppNavigator.showErrorDialogSafe(TravelLoginActivity.this, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "contact@mail.example"), getString(R.string.Whoops__));
                        }

                        // Every failed status returns false after its dialog is shown.
                        return false;
                    }
                }
                catch (Exception e)
                {
                    // Exceptions, such as a failed cast or parse, are reported and not rethrown;
                    // the finally block still runs afterwards.
                    AppUtils.reportError(e, false);
                }
                finally
                {
                    if (isFinishing()) return false;

                    // Restore the login form unless the login succeeded
                    if (result == null || result.statusCode != 200)
                    {
                        // Resetting the tag to -1 means a later 201 shows the plain wrong-password
                        // message unless something sets the tag again.
                        validationButton.setTag(R.string.branch_key, -1);
                        if (forgotPasswordButton != null) forgotPasswordButton.setVisibility(View.VISIBLE);
                        if (passwordLayout != null) passwordLayout.setVisibility(View.VISIBLE);
                        if (nameLayout != null) nameLayout.setVisibility(View.VISIBLE);
                        if (nameField != null) nameField.setEnabled(true);
                        if (passwordField != null) passwordField.setEnabled(true);
                        if (forgotPasswordButton != null) forgotPasswordButton.setEnabled(true);
                    }
                }

                return false;
            }

        });

        // Password-reset task for forgotPasswordButton. It needs at least two characters in the
        // name field, disables sign-in while it runs, and reports the outcome in an info dialog.
        WaitingButton.WaitingTask resetPasswordTask = new WaitingButton.WaitingTask()
        {

            @Override
            public boolean isSuccess(Object result)
            {

                if (isFinishing()) return false;

                // Unboxing assumes compute returned a non-null Integer. 200 means the email was
                // sent, 201 an account error, -1 a connection failure, and any other code no
                // matching account.
                Integer res = (Integer) result;
                // Undoes onStart by re-enabling sign-in before the dialog appears.
                if (validationButton != null) validationButton.setEnabled(true);
                String name = nameField.getText().toString();
                if (res == 200)
                {
                    AppNavigator.showInfoDialogOnly(TravelLoginActivity.this, getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, name));
                }
                else
                {
                    if (res == 201)
                        AppNavigator.showInfoDialogOnly(TravelLoginActivity.this, getString(R.string.There_s_an_error_with_your_account__We_can_t_send_the_e_mail__));
                    else
                    {
                        if (res == -1)
                            AppNavigator.showInfoDialogOnly(TravelLoginActivity.this, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "contact@mail.example"));
                        else
                            AppNavigator.showInfoDialogOnly(TravelLoginActivity.this, getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, name));
                    }
                }
                // Returns false after every outcome once the dialog is shown.
                return false;
            }

            @Override
            public boolean shouldRun()
            {
                Editable editable = nameField != null ? nameField.getText() : null;
                // Needs at least two characters. A null field or text fails, and so does "a",
                // which shows the missing-info message; "ab" passes.
                boolean valid = editable != null && editable.toString().length() >= 2;

                if (!valid)
                {
                    showMissingInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
                }

                return valid;
            }

            @Override
            public void onStart()
            {
                // Sign-in stays disabled so both requests cannot run at once; isSuccess re-enables
                // it.
                if (validationButton != null) validationButton.setEnabled(false);

            }

            @Override
            public Object compute()
            {
                // Sends the raw name text as the reset address; the status code it returns becomes
                // isSuccess's input.
                return AccountApi.sendResetPassword(nameField.getText().toString(), getApplicationContext());

            }
        };

        forgotPasswordButton.setWaitingTask(resetPasswordTask);

        if (requestDetailsButton != null)
        {
            // The request-details button is hidden on this screen whenever the layout contains it.
            requestDetailsButton.setVisibility(View.GONE);
        }

        
        if (registerBtn != null)
        {
            // Sign-up: the email sign-in dialog, whose register button opens the sign-up form.
            registerBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LoginGuideDialog.show16(getSupportFragmentManager());
                }
            });
        }

        View skipLoginBtn = findViewById(R.id.skipLoginBtn);
        skipLoginBtn.setVisibility(View.GONE);

        // When stored credentials exist, the name field is prefilled from the saved user's getDate
        // value.
        Context activity = getApplicationContext();

        if (AppSettings.hasUserCredentials(activity))
        {
            AppSettings settings = AppSettings.getInstance(activity);
            nameField.setText(settings.getUser(activity).getDate(activity));
        }

        // The password keyboard shows a send action, which LoginEditorActionListener turns into a
        // sign-in attempt.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        passwordField.setOnEditorActionListener(new LoginEditorActionListener(this));

        // This is the exact negation of the splash condition above, so exactly one of the two
        // runs: the splash path, or the landing dialog that later reveals the form.
        if (!existingGuide && !CommonUtils.isBlank("null")) showAccessTripsDialog();

    }

    /**
     * Back opens the voyage loader for mode 48976 and the voyage screen for 48974686. Otherwise it
     * shows the landing dialog again under the startup condition, and it finishes the activity
     * only when none of these applies.
     */
    @Override
    public void handleBackButton()
    {
        Intent intent = getIntent();

        if (intent != null)
        {
            int intentMode = intent.getIntExtra("MODE_KEY", -1);

            if (intentMode == 48976)
            {
                AppNavigator.openLoadVoyage(this, false);
                return;
            }
            else if (intentMode == 48974686)
            {
                AppNavigator.openVoyage(this);
                return;
            }
            else
            {
                boolean existingGuide = intent.getIntExtra("MODE_KEY", -1) == 48976 || intent.getIntExtra("MODE_KEY", -1) == 48974686;
                if (!existingGuide && !CommonUtils.isBlank("null"))
                {
                    showAccessTripsDialog();
                    return;
                }
                
            }

        }

        this.finish();
    }

    private View bookingRefLayout;

    /**
     * Drops view references. ActivityStartRunnable and onLoginRequested check mainLayout for null
     * and skip their work once it is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        validationButton = null;
        passwordField = null;
        nameField = null;
        forgotPasswordButton = null;

        passwordLayout = null;
        nameLayout = null;
        bookingRefLayout = null;

        mainLayout = null;
    }

    /**
     * Returns true when the login information is missing, after telling the user.
     */
    public boolean validateInput()
    {

        /* Making sure login information are provided */
        if ((!nameField.hasEnoughText() && nameField.getTag() == null))
        {
            // A field counts as provided if it has enough text or carries a tag, so an empty
            // tagged field passes. The name is checked first, so at most one message shows per
            // attempt.
            showMissingInfo(R.string.You_must_provide_a_valid_email_address_or_username);
            return true;

        }
        else if ((!passwordField.hasEnoughText() && passwordField.getTag() == null))
        {
            showMissingInfo(R.string.You_must_provide_a_valid_password);
            return true;
        }

        return false;
    }

    /**
     * Shows the landing dialog titled with the Access your trips string; this activity implements
     * that dialog's LoginDialogListener.
     */
    private void showAccessTripsDialog()
    {
        LandingDialogFragment.show(getSupportFragmentManager(), "null", getString(R.string.Access_your_trips));
    }

    /**
     * Reveals the hidden form, with a null check because onDestroy may already have cleared
     * mainLayout.
     */
    @Override
    public void onLoginRequested()
    {
        if (mainLayout != null) mainLayout.setVisibility(View.VISIBLE);

    }

}
