/*
 * Focus listener for the itinerary-name field. On any focus change, gained or lost, it asks the
 * dialog's window to show the soft keyboard.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

final class SoftInputFocusListener implements View.OnFocusChangeListener {
    private final AlertDialog dialog;

    public SoftInputFocusListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        try {
            // keep the soft keyboard always visible
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
        }
    }
}
