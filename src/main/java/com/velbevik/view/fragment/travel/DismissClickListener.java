/*
 * Click handler that closes its TravelHeaderFragment by calling dismiss on it, whichever view was
 * clicked.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final TravelHeaderFragment owner;

    public DismissClickListener(TravelHeaderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.dismiss();
    }
}
