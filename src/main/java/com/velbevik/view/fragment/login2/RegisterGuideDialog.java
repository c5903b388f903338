/*
 * Shows a full-screen form for creating a user profile: name, password, city, email, a newsletter
 * checkbox and a country spinner. A loader builds the sorted list of ISO countries off the main
 * thread and works out which index to preselect from the saved or device country, and
 * onLoadFinished hands that list to LocaleSpinnerAdapter. A WaitingButton task validates the
 * fields, posts the sign-up, stores the returned user id, auth token and guides in the
 * preferences, then shows success or an error toast. The spinner field is shared with
 * SpinnerTouchListener and the loader callbacks and is nulled in onDestroy, so onLoadFinished and
 * onLoaderReset check it first. Cancelling without a stored id and token opens the login dialog.
 */
package com.velbevik.view.fragment.login2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.MtripApplication;
import com.velbevik.AppNavigator;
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

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Dialog for creating a new user profile.
 */
public class RegisterGuideDialog extends LocationFragment implements LoaderManager.LoaderCallbacks {


    /**
     * the last selected country
     */
    private String savedCountry;
    /**
     * looked for the index of country
     */
    int countryIndex = -1;
    /**
     * looked for the index of default country
     */
    int defaultCountryIndex = -1;
    /**
     * Package-private so SpinnerTouchListener can read its window token; assigned in onViewCreated
     * and set to null in onDestroy. The two indices above are written by the loader's background
     * thread and read in onLoadFinished; each is only written while it is still -1, so it is found
     * at most once per dialog instance.
     */
    Spinner spinner;

    /**
     * Receives the list built by loadInBackground. A null or empty list clears the adapter instead
     * of showing an empty one. Only indices above zero are applied, and countryIndex wins over
     * defaultCountryIndex; at 0 or -1 (no match) the spinner keeps the selection the new adapter
     * gives it. Example: if the saved code matched at sorted index 73, the spinner opens on that
     * entry.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final ArrayList<Locale> locales = (ArrayList<Locale>) data;
        // When isActivityGone reports true, or the view was torn down and spinner nulled, the
        // result is dropped.
        if (isActivityGone() || spinner == null) {
            return;
        }
        if (locales == null || locales.isEmpty()) {
            spinner.setAdapter(null);
            return;
        }
        spinner.setAdapter(new LocaleSpinnerAdapter(locales));
        if (countryIndex > 0 && countryIndex < locales.size()) {
            spinner.setSelection(countryIndex);
        } else if (defaultCountryIndex > 0 && defaultCountryIndex < locales.size()) {
            spinner.setSelection(defaultCountryIndex);
        }
    }

    /**
     * Show this dialog
     *
     * @param fragmentManager app fragmentManager
     */
    public static void showRegisterDialog(FragmentManager fragmentManager) {
        // Dismisses whatever dismissByTag finds under the class-name tag, the same tag used by
        // show below.
        DialogResultHelper.dismissByTag(fragmentManager, RegisterGuideDialog.class.getName());
        RegisterGuideDialog dialog = new RegisterGuideDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // The empty Bundle makes getArguments() non-null for this instance.
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, RegisterGuideDialog.class.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Id 0 matches initLoader in onActivityCreated. Destroying it calls onLoaderReset if data
        // was delivered, which clears the adapter while spinner is still set; spinner and
        // savedCountry are cleared only after that.
        getLoaderManager().destroyLoader(0);
        spinner = null;
        savedCountry = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AppSettings prefs = ((BaseMtripActivity) getActivity()).getPrefs();
        if (isActivityGone()) {
            return;
        } else if (CommonUtils.isBlank(prefs.getSecureStringOrEmpty("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER")) ||
                CommonUtils.isBlank(prefs.getSecureStringOrEmpty("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2"))) {
            LoginGuideDialog.show16(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts, or reconnects to, loader 0 with this fragment as callbacks. onViewCreated runs
        // before this method, so savedCountry is already set when the background pass reads it.
        getLoaderManager().initLoader(0, null, this);
        View view = getView();
        view.findViewById(R.id.layoutMainLL).setVisibility(View.VISIBLE);

        // The splash image is decoded and blurred off the main thread; onPostExecute then sets it
        // as the background of bkgLoginIV. The context is taken here, as the dialog may be dismissed
        // before the task runs.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap sourceBitmap = AppUtils.decodeBitmap(context.getResources(), R.drawable.mtrip_splash_screen);
                return ActivityActions.blurBitmap(sourceBitmap, context);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A dialog dismissed while the blur ran has no view left to set it on.
                if (isActivityGone() || getView() == null) {
                    return;
                }
                UiHelper.setViewBackground(getView().findViewById(R.id.bkgLoginIV), new BitmapDrawable(getResources(), result));
            }
        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ADJUST_RESIZE makes the dialog window shrink when the soft keyboard opens, so lower
        // fields such as email stay reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.dialog_register_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are held in final locals so the WaitingTask methods below can read, flag and
        // disable them.
        final EditTextMtrip firstName = (EditTextMtrip) view.findViewById(R.id.firstNameET);
        final EditTextMtrip lastName = (EditTextMtrip) view.findViewById(R.id.lastNameET);
        final EditTextMtrip password = (EditTextMtrip) view.findViewById(R.id.passwordET);

        // savedCountry is the last selected country
        savedCountry = ((BaseMtripActivity) getActivity()).getPrefs().getString("country_c_sp");

        // Find and get the info of the selected spinner item
        spinner = (Spinner) view.findViewById(R.id.countrySpinner);
        // savedCountry, read just above, must be set before onActivityCreated starts the loader
        // that compares against it. The touch listener hides the keyboard before the drop-down
        // opens.
        spinner.setOnTouchListener(new SpinnerTouchListener(this));
        // Fires for user picks and for programmatic ones such as setSelection in onLoadFinished,
        // writing the picked Locale's two-letter country code under the same key savedCountry is
        // read from.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Items are the Locale objects LocaleSpinnerAdapter returns from getItem, so the
                // cast holds.
                Locale locale = (Locale) parent.getItemAtPosition(position);
                ((BaseMtripActivity) getActivity()).getPrefs().setSecureString2("country_c_sp", locale.getCountry());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.privacyPolicy);
        textView.setText(AppUtils.fromHtml(getString(R.string.By_creating_a_LUXE_Profile__you_agree_to_our__Terms___Conditions_and_Privacy_Policy___)));
        // The terms text is rendered from HTML, and a tap anywhere on it opens the policy page
        // through PrivacyPolicyClickListener.
        textView.setOnClickListener(new PrivacyPolicyClickListener(this));

        final EditTextMtrip city = (EditTextMtrip) view.findViewById(R.id.cityET);
        final EditTextMtrip email = (EditTextMtrip) view.findViewById(R.id.emailET);
        final CheckBox subscribe = (CheckBox) view.findViewById(R.id.subscribe);
        WaitingButton signUpBtn = (WaitingButton) view.findViewById(R.id.waitingSubmitBtn);
        // compute returns an ApiResult or null, and isSuccess casts its argument to that same type
        // before handleResult reads it; onStart disables the inputs that handleResult's finally
        // block enables again.
        signUpBtn.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public boolean shouldRun() {
                // Track Code Start
                ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In", "Create Profile");

                if (firstName.getText().toString().length() <= 0) {
                    firstName.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (lastName.getText().toString().length() <= 0) {
                    lastName.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (password.getText().toString().length() < 8) { // Check if the password is valid
                    password.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                } else if (city.getText().toString().length() <= 0) {
                    city.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (email.getText().toString().length() < 2) {
                    email.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                } else if (!AppUtils.isValidEmail(email.getText().toString())) { // Check if the email address is valid
                    email.setError(getString(R.string.Please_enter_a_valid_email));
                    return false;
                } else if (!((BaseMtripActivity) getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) {
                    return false;
                }
                return true;
            }

            @Override
            public Object compute() {

                try {
                    AppSettings prefs = ((BaseMtripActivity) getActivity()).getPrefs();
                    Context context = getContext();

                    ApiResult<String> signUpResult = null;
                    String userId = "";
                    // With no spinner selection getSelectedItem returns null and the call on it
                    // throws, which the outer catch turns into a null result.
                    signUpResult = UserApi.signUp(firstName.getText().toString(), lastName.getText().toString(),
                            password.getText().toString(), ((Locale) spinner.getSelectedItem()).getCountry(),
                            city.getText().toString(), email.getText().toString(), subscribe.isChecked(), context);

                    // A null result or a blank body is returned unchanged with its original status
                    // code, and handleResult treats any code other than 200 as a failure.
                    if (signUpResult != null && signUpResult.body != null && !CommonUtils.isBlank(signUpResult.body)) {


                        if (signUpResult.statusCode == HttpURLConnection.HTTP_CREATED) {
                            // The raw 201 body is kept under its own key before any parsing, so it
                            // is stored even if the parsing below throws.
                            prefs.setSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", signUpResult.body);
                            JSONObject authDataObject = new JSONObject(signUpResult.body).optJSONObject("auth_data");
                            userId = authDataObject.optString("uuid");

                            String loginPasscode = authDataObject.optString("user_auth_token");
                            // These are the two keys onCancel checks to decide whether a profile
                            // exists.
                            prefs.setSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", userId);
                            prefs.setSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", loginPasscode); // store the auth token
                            // then fetch the guides
                            signUpResult = UserApi.fetchGuides(loginPasscode, userId, context);
                            // Guides are saved only when the fetch reports isSuccess(); either way
                            // this fetch result, not the sign-up one, is what compute returns.
                            if (signUpResult != null && signUpResult.isSuccess()) {
                                //save guides
                                prefs.setSecureString("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", new JSONObject(signUpResult.body).optJSONArray("guides").toString());
                            }
                            // Tracker errors are caught here so they cannot turn a sign-up, whose
                            // id and token are already stored, into a null result.
                            try {
                                // Tracker set id
                                if (!CommonUtils.isBlank(userId)) {
                                    ((MtripApplication) getActivity().getApplication()).getTracker().set("&uid", userId);
                                }
                            } catch (Exception ex) {
                                AppUtils.logException(ex, false);
                            }

                        } else {
                            // parse the error message
                            JSONObject resultObject = new JSONObject(signUpResult.body).optJSONObject("result");
                            // The error body is expected to carry result.message. Without a result
                            // object the body stays as the full JSON text; a result object with no
                            // message leaves body empty, and handleResult then falls back to the
                            // generic error toast. Either way the code becomes -500. Example: a
                            // 409 with {"result":{"message":"Email taken"}} comes back with body
                            // "Email taken" and status -500.
                            if (resultObject != null) {
                                // store the registration error message in signUpResult body
                                signUpResult.body = resultObject.optString("message");
                            }
                            // we also provide the status code -500
                            signUpResult.statusCode = -500;
                        }

                    }
                    // on failure the body holds the error message and the status code is -500
                    return signUpResult;
                } catch (Exception ex) {
                    // Any exception, such as a body that is not valid JSON, is logged and compute
                    // returns null.
                    AppUtils.logException(ex, true);
                }
                return null;
            }

            @Override
            public void onStart() {
                // Disables the inputs; handleResult's finally block is where they are enabled
                // again.
                firstName.setEnabled(false);
                lastName.setEnabled(false);
                email.setEnabled(false);
                subscribe.setEnabled(false);
                spinner.setEnabled(false);
                city.setEnabled(false);
            }

            @Override
            public boolean isSuccess(Object result) {
                // handleResult returns false on every path, including after a caught exception, so
                // this always returns false; the success work (toast, trip download) happens
                // inside handleResult.
                return handleResult((ApiResult<String>) result);
            }

            private boolean handleResult(ApiResult<String> result) {
                // Returns before the try block, so once the activity is gone no UI is touched and
                // the inputs are left disabled.
                if (isActivityGone()) {
                    return false;
                }
                try {
                    if (result != null) {
                        // Success is 200, not the 201 of sign-up, because compute returns the
                        // guides-fetch result after a successful sign-up; a -500 from compute
                        // always lands in the else branch.
                        if (result.statusCode == HttpURLConnection.HTTP_OK) {
                            // sign in successfully
                            ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In Pass", "Create Profile");
                            GuideUtils.showShortToastById(getActivity(), R.string.Thank_you_for_registering);
                            AppNavigator.downloadAndOpenTrip((BaseMtripActivity) getActivity(), true);
                        } else {
                            // sign in failed
                            ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In Fail", "Create Profile");
                            // A non-blank body here is the server message compute extracted. With
                            // a blank body the generic error toast is shown only when
                            // ensureNetwork returns true.
                            if (!CommonUtils.isBlank(result.body)) {
                                GuideUtils.showLongToast(getActivity(), result.body);
                            } else {
                                if (((BaseMtripActivity) getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                                    GuideUtils.showLongToastById(getActivity(), R.string.An_error_occurred_during__registration);
                                }
                            }
                        }
                    } else {
                        // sign in failed
                        ((BaseMtripActivity) getActivity()).isValid("Container", "Sign In Fail", "Create Profile");
                    }
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                } finally {
                    // the fields are enabled again whatever the outcome
                    if (!isActivityGone()) {
                        firstName.setEnabled(true);
                        lastName.setEnabled(true);
                        email.setEnabled(true);
                        subscribe.setEnabled(true);
                        spinner.setEnabled(true);
                        city.setEnabled(true);
                    }
                }
                return false;
            }
        });

    }

    /**
     * Adapts the loader's Locale list to the spinner, one row per country, treating a null list as
     * empty. Item ids are the positions, and getItem returns the Locale itself, which
     * onItemSelected and compute cast back.
     */
    private static final class LocaleSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<Locale> locales;

        public LocaleSpinnerAdapter(List<Locale> locales) {
            this.locales = locales;
        }

        @Override
        public int getCount() {
            return locales != null ? locales.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getLocaleAt(position);
        }

        private Locale getLocaleAt(int position) {
            return locales != null ? locales.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Closed-spinner row: a recycled convertView already carries its LocaleItemHolder as
            // its tag, so only a fresh view is inflated and given a holder. getDropDownView
            // follows the same pattern with the drop-down layout.
            LocaleItemHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) (parent.getContext().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
                holder = new LocaleItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LocaleItemHolder) convertView.getTag();
            }
            holder.bind(getLocaleAt(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LocaleItemHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) (parent.getContext().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.spinner_drop_down_item, parent, false);
                holder = new LocaleItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LocaleItemHolder) convertView.getTag();
            }
            holder.bind(getLocaleAt(position));
            return convertView;
        }

        /**
         * Caches the label view so rebinding a recycled row skips findViewById. bind ignores a
         * null Locale, leaving whatever label the recycled view held; otherwise the label shows
         * the country name in the default locale's language.
         */
        final class LocaleItemHolder {

            public LocaleItemHolder(View view) {
                label = (TextView) view.findViewById(R.id.itemBtn1);
            }

            String country;
            public final TextView label;

            public void bind(Locale item) {
                if (item == null) {
                    return;
                }
                label.setText(item.getDisplayCountry());
                country = item.getCountry();
            }

        }
    }

    @Override
    public Loader<ArrayList<Locale>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader(getActivity()) {
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            @Override
            public Object loadInBackground() {
                // Builds one Locale per ISO two-letter country code with an empty language, so
                // getDisplayCountry gives just the country name. The sort uses String.compareTo,
                // which orders by character code rather than by locale collation, so names
                // starting with an accented capital letter come after those starting with Z.
                ArrayList<Locale> items = new ArrayList<Locale>();
                try {
                    // get default country
                    String defaultCountry = Locale.getDefault().getCountry();
                    String[] isoCountries = Locale.getISOCountries();
                    // initialise some default information
                    final boolean hasSavedCountry = !CommonUtils.isBlank(savedCountry);
                    final boolean hasCountry = !CommonUtils.isBlank(defaultCountry);

                    // for each iso loop, we create a new locale object to the list
                    for (String isoCountry : isoCountries) {
                        items.add(new Locale("", isoCountry));
                    }
                    // sort
                    Collections.sort(items, new Comparator<Locale>() {
                        @Override
                        public int compare(Locale lhs, Locale rhs) {
                            return lhs.getDisplayCountry().compareTo(rhs.getDisplayCountry());
                        }
                    });
                    // Walks the sorted list once to find the index to preselect. A non-blank
                    // savedCountry is the only thing searched for, even if it matches nothing; the
                    // device country is searched only when no country was saved. Matching ignores
                    // case and stops at the first hit. Example: savedCountry "de" matches item
                    // "DE", whose sorted position becomes countryIndex while defaultCountryIndex
                    // stays -1. On a later reload in the same instance the index is already set,
                    // so the loop runs to the end without changing it.
                    int index = -1;
                    for (Locale item : items) {
                        final String country = item.getCountry();
                        ++index;
                        if (hasSavedCountry) {
                            if (countryIndex < 0 && savedCountry.equalsIgnoreCase(country)) {
                                countryIndex = index;
                                break;
                            }
                        } else {
                            if (hasCountry && defaultCountryIndex < 0 && defaultCountry.equalsIgnoreCase(country)) {
                                defaultCountryIndex = index;
                                break;
                            }
                        }
                    }

                } catch (Exception ex) {
                    // On any exception the list built so far is still returned, and onLoadFinished
                    // clears the adapter when that list is empty.
                    AppUtils.logException(ex, false);
                }
                return items;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (!isActivityGone()) {
            if (spinner != null) {
                spinner.setAdapter(null);
            }
        }
    }

    @Override
    public final void onLocationResult(int kind, int stateResult, Location location) {
        // no need
    }

    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }
}
