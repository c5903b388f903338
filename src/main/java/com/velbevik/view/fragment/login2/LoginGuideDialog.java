/*
 * Shows a full-screen sign-in dialog with email and password fields, a forgot-password button and
 * a register button. Cancelling the dialog finishes the host activity. Sign-in runs as a
 * waiting-button task in four steps: shouldRun checks the input and the network, onStart locks the
 * other controls, compute signs in and then fetches guides into secure preferences, and isSuccess
 * reports the outcome and unlocks the controls. The forgot-password button uses the same task
 * cycle to request a reset email. While the form appears, a blurred splash image is prepared off
 * the main thread and set as the background.
 */
package com.velbevik.view.fragment.login2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.MtripApplication;
import com.velbevik.api.UserApi;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;
import com.velbevik.view.web.WebHelper;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class LoginGuideDialog extends LocationFragment {

    /**
     * Any instance already shown under the class-name tag is dismissed first, so a repeated call
     * replaces the dialog rather than stacking a second one.
     */
    public static void show16(final FragmentManager manager) {
        DialogResultHelper.dismissByTag(manager, LoginGuideDialog.class.getName());
        LoginGuideDialog d = new LoginGuideDialog();
        d.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        d.setArguments(new Bundle());
        d.show(manager, LoginGuideDialog.class.getName());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with Back, closes the whole host activity and not just the
        // dialog. Calls to dismiss() elsewhere do not reach this method.
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View mainLayout = getView().findViewById(R.id.layoutMainLL);
        // The form starts hidden. It is revealed either when the slide animation ends or, with
        // animations off, when the background task finishes.
        mainLayout.setVisibility(View.INVISIBLE);
        final boolean animate = AppUtils.isAnimationEnabled();
        if (animate) {
            final Animation bottomUp = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), R.anim.bottom_down);
            mainLayout.startAnimation(bottomUp);
            final Handler h = new Handler();
            // The delay equals the animation's own duration, so the layout becomes visible as the
            // animation completes.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }, bottomUp.getDuration());
        }

        // The context is captured on the main thread because doInBackground needs resources, and
        // getActivity() may return null by the time the task runs.
        final Context appContext = getActivity().getApplicationContext();
        new AsyncTask<Object, Object, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bmp = AppUtils.loadBitmap(appContext.getResources(), R.drawable.mtrip_splash_screen);
                // Decoding and blurring both run on the background thread, and onPostExecute skips
                // setting the background if the bitmap is null.
                bmp = ActivityActions.blurBitmap(bmp, appContext);
                return bmp;
            }

            protected void onPostExecute(Bitmap b) {
                super.onPostExecute(b);
                // The task can finish after the activity or the view is gone, so both are checked
                // before any view is touched.
                if (!isActivityGone()) {
                    if (b != null && getView() != null) {
                        UiHelper.setViewBackground(getView().findViewById(R.id.bkgLoginIV), new BitmapDrawable(
                                getResources(), b));
                    }
                    // With animations off, no posted runnable will reveal the form, so it must be
                    // made visible here.
                    if (!animate) {
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizing the window for the soft keyboard keeps the fields and buttons reachable while
        // typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.dialog_luxe_login_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditTextMtrip email = (EditTextMtrip) view.findViewById(R.id.emailET);
        final EditTextMtrip password = (EditTextMtrip) view.findViewById(R.id.passwordET);
        
        TextView forgotButtonTV = (TextView) view.findViewById(R.id.forgotPwdBtn);
        forgotButtonTV.setText(AppUtils.formatText(WebHelper.underline(getString(R.string.Forgot_password))));
        final View registerBtn = view.findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new RegisterClickListener(this));
        final WaitingButton forgotButton = (WaitingButton) view.findViewById(R.id.waitingForgotPasswordBtn);
        final WaitingButton signInButton = (WaitingButton) view.findViewById(R.id.waitingSignInBtn);
        // The sign-in task is driven by WaitingButton through shouldRun, onStart, compute and
        // isSuccess.
        signInButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public void onStart() {
                // Locking the other inputs prevents edits or a password-reset request while
                // sign-in is pending. handleSignInResult unlocks them in its finally block.
                forgotButton.setEnabled(false);
                registerBtn.setEnabled(false);
                password.setEnabled(false);
                email.setEnabled(false);
            }

            @Override
            public ApiResult<String> compute() {
                return requestSignIn();
            }

            @Override
            public boolean isSuccess(Object result) {
                return handleSignInResult((ApiResult<String>) result);
            }

            @Override
            public boolean shouldRun() {
                ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In", "Sign In");
                // The checks run in order and stop at the first failure, marking only that field:
                // email present, email well-formed, password present, password of at least 8
                // characters, then network available. For example, a 7-character password gets the
                // length error, and the network is never checked.
                if (!email.hasEnoughText()) {
                    email.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!AppUtils.isValidEmail(email.getText().toString())) {
                    email.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!password.hasEnoughText()) {
                    password.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (password.getText().toString().length() < 8) {
                    password.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                }
                if (!((BaseMtripActivity) getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) {
                    return false;
                }
                return true;
            }

            // Returns false on every path. On HTTP 200 the method starts the trip download and
            // opening itself.
            private boolean handleSignInResult(ApiResult<String> result) {
                // If the activity is gone, the method returns early, nothing is shown, and the
                // controls stay disabled.
                if (isActivityGone()) {
                    return false;
                }
                try {
                    // A null result, from an exception in requestSignIn, falls through to the
                    // error branch.
                    if (result != null && result.statusCode == HttpURLConnection.HTTP_OK) {//success
                        ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In Pass", "Sign In");
                        AppNavigator.downloadAndOpenTrip(
                                (BaseMtripActivity) getActivity(), true);
                    }
                    else {//error
                        ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In Fail", "Sign In");
                        // A non-blank body holds the server's message, because requestSignIn
                        // rewrites error bodies to the "message" field, so it is shown directly.
                        // Otherwise the generic error is shown only when ensureNetwork passes.
                        if (result != null && !CommonUtils.isBlank(result.body)) {
                            GuideUtils.showLongToast(getActivity(), result.body);
                        }
                        else if (((BaseMtripActivity) getActivity()).ensureNetwork(
                                R.string.You_are_not_connected_to_the_Internet)) {
                            GuideUtils.showLongToastById(getActivity(), R.string.An_error_has_occured__please_try_later);
                            // -504 is set by requestSignIn when the guide fetch response has no
                            // body. In that case the dialog is also dismissed after the toast,
                            // without finishing the activity.
                            if (result != null && result.statusCode == -504) {
                                dismiss();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                finally {
                    // The controls are unlocked even after an exception, but only while the
                    // activity still exists.
                    if (!isActivityGone()) {
                        forgotButton.setEnabled(true);
                        password.setEnabled(true);
                        email.setEnabled(true);
                        registerBtn.setEnabled(true);
                    }
                }
                return false;
            }

            // Returns the sign-in response, rewritten where needed. On HTTP 200 it stores the raw
            // body, the user id and the auth token, then replaces the result with the guide-fetch
            // response. Any exception is logged and yields null.
            private ApiResult<String> requestSignIn() {
                try {
                    AppSettings prefs = ((BaseMtripActivity) getActivity()).getPrefs();
                    // Values stored by an earlier sign-in are removed first, so a failed attempt
                    // leaves none of them behind.
                    prefs.removeKeys2("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
                            "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
                            "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest"
                            );
                    Context context = getActivity().getApplicationContext();
                    ApiResult<String> signInResult = UserApi.signIn(email.getText().toString(),
                            password.getText().toString(),
                            context);
                    // A null, missing or blank body is returned unchanged, so the caller falls
                    // back to the generic error.
                    if (signInResult != null && signInResult.body != null && !CommonUtils.isBlank(
                            signInResult.body)) {
                        if (signInResult.statusCode == HttpURLConnection.HTTP_OK) {
                            prefs.setSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest",
                                    signInResult.body);
                            // optString returns an empty string for an absent key, so a missing
                            // uuid or token is stored as "" rather than failing here.
                            JSONObject jObject = new JSONObject(signInResult.body).optJSONObject("auth_data");
                            String userId = jObject.optString("uuid");
                            // A tracker failure is logged and does not stop sign-in.
                            try {
                                if (!CommonUtils.isBlank(userId)) {
                                    ((MtripApplication) getActivity().getApplication()).getTracker().set("&uid", userId);
                                }
                            }
                            catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            prefs.setSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", userId);
                            String authToken = jObject.optString("user_auth_token");
                            prefs.setSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", authToken);
                            // The same variable now holds the guide response, so the caller sees
                            // the guide-fetch status, not the sign-in status.
                            signInResult = UserApi.fetchGuides(authToken, userId, context);
                            if (signInResult != null && signInResult.body != null) {
                                JSONObject json = new JSONObject(signInResult.body);
                                if (signInResult.statusCode == HttpURLConnection.HTTP_OK) {
                                    // Only the "guides" array is stored, as JSON text.
                                    prefs.setSecureString("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY",
                                            json.optJSONArray("guides").toString());
                                }
                                else {
                                    // On a failed guide fetch, the body becomes result.message
                                    // when that object exists. The status becomes -500, so the
                                    // caller treats the attempt as an error even if the server's
                                    // code was something else.
                                    JSONObject result = json.optJSONObject("result");
                                    if (result != null) {
                                        signInResult.body = result.optString("message");
                                    }
                                    signInResult.statusCode = -500;
                                }
                            }
                            else {
                                signInResult.statusCode = -504;
                            }
                        }
                        else {
                            // For a non-200 sign-in, the body is replaced by result.message so the
                            // caller's toast shows the server's text.
                            signInResult.body = new JSONObject(signInResult.body).optJSONObject("result")
                                    .optString("message");
                        }
                    }
                    return signInResult;
                }
                catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        });
        // The reset task needs only a valid email. It disables the sign-in button in onStart and
        // re-enables it in isSuccess.
        forgotButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public ApiResult<String> compute() {
                return UserApi.requestPasswordReset(email.getText().toString(),
                        getActivity().getApplicationContext());
            }

            @Override
            public boolean isSuccess(Object result_) {
                ApiResult<String> result = (ApiResult<String>) result_;
                signInButton.setEnabled(true);
                // A null result passes this test and shows the connection error dialog. A status
                // of -1000 skips the dialogs and shows only the body, if present.
                if (result == null || result.statusCode != -1000) {

                    String recoveryEmail = email.getText().toString();
                    // On HTTP 200 an info dialog names the entered email. Otherwise a non-blank
                    // body is shown as a toast, and a null result or blank body shows the
                    // connection-error dialog.
                    if (result != null && result.statusCode == HttpURLConnection.HTTP_OK) {
                        AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(),
                                getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING,
                                        recoveryEmail));
                    }
                    else {
                        if (result != null && !CommonUtils.isBlank(result.body)) {
                            GuideUtils.showLongToast(getActivity(), result.body);
                        }
                        else {
                            AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(),
                                    getString(
                                            R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                                            "support@mail.example"));
                        }
                    }
                }
                else if (!CommonUtils.isBlank(result.body)) {
                    GuideUtils.showLongToast(getActivity(), result.body);
                }
                // Returns false in every case, after any message has been shown.
                return false;
            }

            @Override
            public void onStart() {
                signInButton.setEnabled(false);
            }

            @Override
            public boolean shouldRun() {
                ((BaseMtripActivity) getActivity()).isValid("Container", "Forgot Password", "Sign In");
                if (!email.hasEnoughText()) {
                    email.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                if (!AppUtils.isValidEmail(email.getText().toString())) {
                    email.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public boolean isReceiverEnabled() {
        return false;
    }

    /**
     * Location results are ignored because this body is empty.
     */
    @Override
    public void onLocationResult(int requestCode, int resultCode, Location location) {
    }

}
