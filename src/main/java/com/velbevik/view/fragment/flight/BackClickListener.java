/*
 * Keeps the FlightSearchDialog it was given and calls dismiss on it for any click, whatever view
 * was tapped.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

/**
 * Closes the flight search dialog on click.
 */
final class BackClickListener implements View.OnClickListener {

    private final FlightSearchDialog dialog;

    BackClickListener(FlightSearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
