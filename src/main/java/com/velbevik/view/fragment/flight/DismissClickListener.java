/*
 * Keeps the SearchFlightResultDialog passed at construction and calls dismiss on it for any click,
 * whatever view was tapped.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

/**
 * Closes the flight result dialog on click.
 */
final class DismissClickListener implements View.OnClickListener {

    private final SearchFlightResultDialog dialog;

    DismissClickListener(SearchFlightResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
