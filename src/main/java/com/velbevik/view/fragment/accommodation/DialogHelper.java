/*
 * Opens a transport form in a full-screen dialog. Both static entry points take the same path:
 * show replaces any open instance and stores the id, transport type and JSON as arguments.
 * onViewCreated puts the form in as a child fragment and keeps the Save button disabled until
 * setValidationEnabled turns it on. refreshValidation gives the waiting button a new
 * TransportSaveTask for the current form and then asks the form to recheck its validity.
 */
package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.flight.FlightActionView;

/**
 * Full-screen dialog that hosts a TransportFormFragment (car, train, bus… of a voyage) and its
 * Save button, which runs TransportSaveTask for the form. An id above 0 means the transport given as
 * JSON is edited; otherwise a new one of the given type is added.
 */
public class DialogHelper extends DialogResultHelper implements FlightActionView {

    private WaitingButton waitingButton;
    private View validateButton;
    private TransportFormFragment formFragment;

    /** Adds a transport of the given type (id -1) or edits the one given as JSON. */
    public static void showAccoDialog(FragmentManager fm, int id, String transportType, String transportJson) {
        // Identical to showEditDialog; only the id passed decides between adding and editing.
        show(fm, id, transportType, transportJson);
    }

    /** Edits the transport given as JSON (id above 0). */
    public static void showEditDialog(FragmentManager fm, int id, String transportType, String transportJson) {
        show(fm, id, transportType, transportJson);
    }

    private static void show(FragmentManager fm, int id, String transportType, String transportJson) {
        // Any dialog already open under this tag is dismissed first, so at most one is shown.
        DialogResultHelper.dismissByTag(fm, DialogHelper.class.toString());
        DialogHelper dialog = new DialogHelper();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", id);
        args.putString("NETWORK_3G_PING_SPEED_ID", transportType);
        args.putString("KY_DATA", transportJson);
        dialog.setArguments(args);
        dialog.show(fm, DialogHelper.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // With adjust-resize, the keyboard shrinks the window instead of covering the form's
            // fields.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return inflater.inflate(R.layout.travel_form_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After recreation the restored child form is found by its tag and reused, so no second
        // form is added.
        formFragment = (TransportFormFragment) fm.findFragmentByTag(TransportFormFragment.class.toString());
        if (formFragment == null) {
            formFragment = new TransportFormFragment();
            // the form reads the same arguments: type, JSON of the edited transport and its id
            formFragment.setArguments(new Bundle(getArguments()));
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container_travel_form, formFragment, TransportFormFragment.class.toString());
            ft.commit();
        }
        ((TextView) view.findViewById(R.id.titleTV)).setText(getArguments().getString("NETWORK_3G_PING_SPEED_ID"));
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        validateButton = view.findViewById(R.id.validateBtn);
        // Save starts disabled; only setValidationEnabled(true) enables it.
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
        // Does nothing before onViewCreated or after onDestroy, when the views or the form are
        // missing.
        if (waitingButton == null || formFragment == null) {
            return;
        }
        // Each call installs a new task bound to the current form.
        waitingButton.setWaitingTask(new TransportSaveTask(formFragment));
        formFragment.refreshValidity();
    }

    @Override
    public final void dismissDialog() {
        // Allows dismissing even after the host's state has been saved.
        dismissAllowingStateLoss();
    }
}
