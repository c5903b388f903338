/*
 * Full-screen dialog that hosts a flight search child fragment and exposes FlightActionView so
 * other code can drive its validate button. show() dismisses any dialog already shown under the
 * class-name tag and then opens a new one with a localId argument. onCreate turns that argument
 * into edit mode, which picks the Save or Search label. onViewCreated attaches or reuses the child
 * fragment and starts the button disabled. refreshValidation relabels the button and wires the
 * waiting button to the fragment. onDestroy drops the view and fragment references.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Full-screen dialog used to search a flight.
 * It hosts a FlightSearchFragment in its child fragment container.
 */
public class FlightSearchDialog extends DialogResultHelper implements FlightActionView {
    private Button validateButton;
    private boolean isEditMode;
    private WaitingButton waitingButton;
    private FlightSearchFragment searchFragment;

    public interface FlightDialogListener {

        void onCancelRequested();

        void onSearchRequested2();

    }

    /**
     * Shows the dialog, replacing any instance already shown.
     *
     * @param fm FragmentManager used to show the dialog.
     */

    public static void show(FragmentManager fm) {
        // dismiss an existing dialog with the same tag before showing
        DialogResultHelper.dismissByTag(fm, FlightSearchDialog.class.toString());

        FlightSearchDialog dialog = new FlightSearchDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        // A null localId makes onCreate pick search mode, so dialogs opened through this method
        // always get the Search label.
        args.putString("localId", null);

        dialog.setArguments(args);

        // The class-name string is also the tag that dismissByTag looks up, so both calls must use
        // the same value.
        dialog.show(fm, FlightSearchDialog.class.toString());

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String localID = null;
        if (getArguments() != null) {
            localID = getArguments().getString("localId");
        }
        // Edit mode depends only on whether a non-blank localId argument was supplied.
        isEditMode = !CommonUtils.isBlank(localID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Search flight");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        validateButton = null;

        // The waiting button is only assigned in onViewCreated, so it is null if the view was
        // never created.
        if (waitingButton != null)
            waitingButton.release();
        searchFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizing the window for the soft keyboard keeps the full-screen content reachable while
        // typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.add_a_flight_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();

        // Reusing a child fragment that the child FragmentManager already holds, as after
        // recreation, stops a second copy from being added to the container.
        searchFragment = (FlightSearchFragment) fm.findFragmentByTag(FlightSearchFragment.class.toString());

        if (searchFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();

            searchFragment = new FlightSearchFragment();
            ft.add(R.id.fragment_container_search_flight, searchFragment, FlightSearchFragment.class.toString());
            ft.commit();
        }

        // The listener receives this dialog so the back button can act on it.
        v.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

        validateButton = (Button) v.findViewById(R.id.validateBtn);
        if (isEditMode) {
            validateButton.setText(R.string.Save);
        } else {
            validateButton.setText(R.string.Search);
        }
        // The button starts disabled, and only setValidationEnabled turns it on.
        validateButton.setEnabled(false);

        waitingButton = (WaitingButton) v.findViewById(R.id.waitingValidationBtn);
    }

    @Override
    public final void setValidationEnabled(boolean enabled) {
        // Calls that arrive before onViewCreated or after onDestroy cleared the button are
        // ignored.
        if (validateButton == null) {
            return;
        }
        validateButton.setEnabled(enabled);
    }

    @Override
    public final void refreshValidation() {

        if (isEditMode) {
            validateButton.setText(R.string.Save);
        } else {
            validateButton.setText(R.string.Search);
        }
        // Without a hosted fragment there is nothing to wire, so only the label is refreshed.
        if (searchFragment == null) {
            return;
        }

        // Each refresh gives the waiting button a new FlightSearchCallback built around the
        // current search fragment.
        waitingButton.setWaitingTask(new FlightSearchCallback(searchFragment));

        searchFragment.refreshDateLayout();

    }


    @Override
    public final void dismissDialog() {
        // Closes this dialog.
        dismiss();
    }


}
