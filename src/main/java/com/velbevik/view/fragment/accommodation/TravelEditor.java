/*
 * Edits an accommodation in a full-screen dialog. open and openEditor both pass id -1 and differ
 * only in the JSON passed: none for open, and for openEditor the "mess" argument of the fragment
 * tagged "loading". show replaces any open editor and stores these arguments, which onViewCreated
 * copies into the AccoSearchFragment it adds as a child. refreshValidation installs an
 * AccoSaveTask and, when JSON is present, fills the form fields from it before refreshing the
 * form.
 */
package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.flight.FlightActionView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog that hosts the accommodation form (AccoSearchFragment) and its Save button,
 * which runs AccoSaveTask for the form. Its host is told through EditCloseListener when an opened
 * accommodation asks the editor to close.
 */
public class TravelEditor extends DialogResultHelper implements FlightActionView {

    /** The screen that opened the editor closes it when an accommodation's detail replaces it. */
    public interface EditCloseListener {
        void onEditClosed();
    }

    private WaitingButton waitingButton;
    private View validateButton;
    private AccoSearchFragment formFragment;

    /** Opens the editor for a new accommodation of the current voyage. */
    public static void open(FragmentManager fm) {
        // Id -1 and no JSON: the form starts empty.
        show(fm, -1);
    }

    /** Opens the editor from an accommodation's detail: the JSON that detail shows (shown under "loading") is edited. */
    public static void openEditor(FragmentManager fm) {
        // When no "loading" fragment is found, the JSON is null and the editor opens empty, as
        // with open.
        Fragment detail = fm.findFragmentByTag("loading");
        show(fm, -1, detail == null ? null : detail.getArguments().getString("mess"));
    }

    private static void show(FragmentManager fm, int poiId) {
        show(fm, poiId, null);
    }

    private static void show(FragmentManager fm, int poiId, String accoJson) {
        // An editor already open under this tag is dismissed first, so at most one is shown.
        DialogResultHelper.dismissByTag(fm, TravelEditor.class.toString());
        TravelEditor dialog = new TravelEditor();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        // Set to true for both entry points and passed on to the form with the other arguments.
        args.putBoolean("takeFirstCurrentDayNumber", true);
        args.putString("KY_DATA", accoJson);
        dialog.setArguments(args);
        dialog.show(fm, TravelEditor.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return inflater.inflate(R.layout.travel_form_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After recreation the restored form is found by its tag and reused.
        formFragment = (AccoSearchFragment) fm.findFragmentByTag(AccoSearchFragment.class.toString());
        if (formFragment == null) {
            formFragment = new AccoSearchFragment();
            // The form receives a copy of all the dialog arguments, including the JSON under
            // KY_DATA.
            formFragment.setArguments(new Bundle(getArguments()));
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container_travel_form, formFragment, AccoSearchFragment.class.toString());
            ft.commit();
        }
        ((TextView) view.findViewById(R.id.titleTV)).setText(R.string.Accommodation);
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        validateButton = view.findViewById(R.id.validateBtn);
        // Save starts disabled until setValidationEnabled(true).
        validateButton.setEnabled(false);
        waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (waitingButton != null) {
            waitingButton.release();
        }
        waitingButton = null;
        validateButton = null;
        formFragment = null;
    }

    @Override
    public final void setValidationEnabled(boolean enabled) {
        if (validateButton != null) {
            validateButton.setEnabled(enabled);
        }
    }

    @Override
    public final void refreshValidation() {
        // Does nothing before onViewCreated or after onDestroy.
        if (waitingButton == null || formFragment == null) {
            return;
        }
        waitingButton.setWaitingTask(new AccoSaveTask(formFragment));
        // The JSON is read from the dialog's own arguments, so every call fills the fields again
        // from it.
        String edited = getArguments().getString("KY_DATA");
        if (edited != null) {
            // the edited accommodation as imported (AppConstants.saveAccommodations keeps it on its row)
            try {
                JSONObject acco = new JSONObject(edited);
                // optString returns an empty string for a missing key, so that field shows empty.
                formFragment.cityField.setText(acco.optString("name"));
                JSONObject at = acco.optJSONObject("location");
                // The city field's tag holds the position: null without a "location" object, and
                // NaN for a missing latitude or longitude.
                formFragment.cityField.setTag(at == null ? null : new LatLng(at.optDouble("latitude"), at.optDouble("longitude")));
                formFragment.addressField.setText(acco.optString("address"));
                formFragment.phoneField.setText(acco.optString("phone"));
                formFragment.bookingField.setText(acco.optString("booking_number"));
                formFragment.roomTypeField.setText(acco.optString("type_of_room"));
                formFragment.commentField.setText(acco.optString("info"));
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so malformed JSON leaves every
                // field unchanged.
                AppUtils.logException(e, false);
            }
        }
        // Runs with or without JSON, after any fields have been filled.
        formFragment.refresh();
    }

    @Override
    public final void dismissDialog() {
        // Allows closing even after the host's state has been saved.
        dismissAllowingStateLoss();
    }
}
