/*
 * Negative-button handler for the itinerary-name dialog. It reports through notifyAccepted without
 * passing the typed text, then hides the keyboard and dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AppUtils;

final class ItineraryNameCancelListener implements DialogInterface.OnClickListener {
    private final ItineraryNameDialog fragment;

    public ItineraryNameCancelListener(ItineraryNameDialog itineraryNameDialog) {
        this.fragment = itineraryNameDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ItineraryNameDialog.notifyAccepted(this.fragment);
        AppUtils.hideKeyboard(this.fragment.getActivity());
        this.fragment.dismiss();
    }
}
