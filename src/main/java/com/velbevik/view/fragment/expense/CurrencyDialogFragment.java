/*
 * Opens ExpenseDialog full-screen for an expense given by its local id, with ExpenseEditFragment
 * as a child. validateBtn stays disabled. When the form calls onConfirm, the WaitingButton gets a
 * SaveExpenseTask and is enabled. When the save ends in onDone, the dialog forwards the Host
 * callback to its own parent fragment or activity and closes.
 */
package com.velbevik.view.fragment.expense;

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

/**
 * Full-screen dialog that hosts the expense form (ExpenseEditFragment) for a new expense (no local
 * id) or a stored one, with the Save button that runs SaveExpenseTask once the form is filled.
 * When the expense is saved its host (the expense list) is told and the dialog closes.
 */
public final class CurrencyDialogFragment {

    private CurrencyDialogFragment() {
    }

    public static void show(FragmentManager fm, String localId) {
        // Any ExpenseDialog already shown under this tag is closed before the new one is shown.
        DialogResultHelper.dismissByTag(fm, ExpenseDialog.class.toString());
        ExpenseDialog dialog = new ExpenseDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // localId is stored as given, including null for a new expense, under the key the form
        // reads.
        args.putString(ExpenseEditFragment.KY_DATA, localId);
        dialog.setArguments(args);
        dialog.show(fm, ExpenseDialog.class.toString());
    }

    /** The dialog itself, parent of the expense form. */
    public static class ExpenseDialog extends DialogResultHelper implements FormFilledCallback, ExpenseEditFragment.Host {

        private WaitingButton waitingButton;
        private ExpenseEditFragment formFragment;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the form fields stay
            // reachable.
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            return inflater.inflate(R.layout.travel_form_dialog, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            FragmentManager fm = getChildFragmentManager();
            // After recreation the child manager restores the form; the lookup by tag stops a
            // second copy from being added.
            formFragment = (ExpenseEditFragment) fm.findFragmentByTag(ExpenseEditFragment.class.toString());
            if (formFragment == null) {
                formFragment = new ExpenseEditFragment();
                // The form gets a copy of the dialog's arguments, so it reads the same KY_DATA
                // value.
                formFragment.setArguments(new Bundle(getArguments()));
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.fragment_container_travel_form, formFragment, ExpenseEditFragment.class.toString());
                ft.commit();
            }
            ((TextView) view.findViewById(R.id.titleTV)).setText(R.string.Expenses);
            view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // validateBtn is kept disabled; saving goes through the WaitingButton only.
            view.findViewById(R.id.validateBtn).setEnabled(false);
            waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The WaitingButton is released and both references are cleared, so a late onConfirm
            // returns without doing anything.
            if (waitingButton != null) {
                waitingButton.release();
            }
            waitingButton = null;
            formFragment = null;
        }

        /** The form is filled: Save now saves it. */
        @Override
        public void onConfirm() {
            // Calls that arrive before the view is set up or after onDestroy are ignored.
            if (waitingButton == null || formFragment == null) {
                return;
            }
            // Each confirm installs a new SaveExpenseTask bound to the current form instance.
            waitingButton.setWaitingTask(new SaveExpenseTask(formFragment));
            waitingButton.setEnabled(true);
        }

        /** The expense is saved: the list is told and the form closes. */
        @Override
        public void onDone() {
            // The parent fragment takes priority over the activity; if neither is a Host, nobody
            // is told but the dialog still closes.
            if (getParentFragment() instanceof ExpenseEditFragment.Host) {
                ((ExpenseEditFragment.Host) getParentFragment()).onDone();
            } else if (getActivity() instanceof ExpenseEditFragment.Host) {
                ((ExpenseEditFragment.Host) getActivity()).onDone();
            }
            // dismissAllowingStateLoss lets the close go through even when the state has already
            // been saved.
            dismissAllowingStateLoss();
        }
    }
}
