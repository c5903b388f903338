/*
 * Holds the drop-off layout rather than the form. On every change of the check state it calls
 * TransportFormFragment.updateArrivalVisibility with that layout and the new state.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Hides the drop-off section while the car is returned where it was picked up, and shows it
 * otherwise.
 */
final class SameAsPickUpCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final View arrivalLayout;

    SameAsPickUpCheckListener(View arrivalLayout) {
        this.arrivalLayout = arrivalLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TransportFormFragment.updateArrivalVisibility(arrivalLayout, isChecked);
    }
}
