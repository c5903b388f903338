/*
 * Positive-button handler for the itinerary-name dialog. It reads the field's current text,
 * reports it through notifyResultWith, then hides the keyboard and dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.widget.AppCompatEditText;

import com.velbevik.tools.AppUtils;

final class ItineraryNameOkListener implements DialogInterface.OnClickListener {
    private final AppCompatEditText editText;
    private final ItineraryNameDialog fragment;

    public ItineraryNameOkListener(ItineraryNameDialog itineraryNameDialog, AppCompatEditText appCompatEditText) {
        this.fragment = itineraryNameDialog;
        this.editText = appCompatEditText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read at click time and can be empty. The watcher only disables the button
        // after an edit empties the field.
        ItineraryNameDialog.notifyResultWith(this.fragment, this.editText.getText().toString());
        AppUtils.hideKeyboard(this.fragment.getActivity());
        this.fragment.dismiss();
    }
}
