/*
 * Once the itinerary-name dialog is on screen, styles its buttons, fills the text field from the
 * "KY_TEXT_VALUE" argument and keeps the positive button's enabled state in step with whether the
 * field holds any text.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

final class DialogShowListener implements DialogInterface.OnShowListener {
    private final Bundle arguments;
    private final AlertDialog dialog;
    private final AppCompatEditText editText;
    private final ItineraryNameDialog fragment;

    /**
     * Watches the name field and turns the dialog's positive button off while the field is empty.
     * For example, clearing the text disables OK, and typing one character enables it again.
     */
    class OkButtonWatcher implements TextWatcher {
        final AlertDialog dialog;

        @Override
        public final void afterTextChanged(Editable s) {
        }

        OkButtonWatcher(AlertDialog alertDialog) {
            this.dialog = alertDialog;
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton can return null when the dialog has no positive button, so the button is
            // only touched when it exists.
            if (button != null) {
                button.setEnabled(!AppUtils.isEmpty(s));
            }
        }
    }

    public DialogShowListener(ItineraryNameDialog itineraryNameDialog, AlertDialog alertDialog, Bundle bundle, AppCompatEditText appCompatEditText) {
        this.fragment = itineraryNameDialog;
        this.dialog = alertDialog;
        this.arguments = bundle;
        this.editText = appCompatEditText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.fragment.styleButtons(this.dialog);
        String message = this.arguments.getString("KY_TEXT_VALUE");
        // A null or empty prefill leaves the field as the layout created it.
        if (!CommonUtils.isNullOrEmpty(message)) {
            this.editText.setText(message);
        }
        // The watcher is added after the prefill, so setText does not trigger it. The button's
        // first state is therefore not set here; only later edits change it.
        this.editText.addTextChangedListener(new OkButtonWatcher(this.dialog));
    }
}
