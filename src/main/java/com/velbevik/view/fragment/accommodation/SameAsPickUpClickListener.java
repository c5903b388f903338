/*
 * Lets the whole row work as the switch: any click on it calls toggleSameAsPickUp on the form
 * given at construction.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

/**
 * Flips the same-as-pick-up switch when its row is tapped.
 */
final class SameAsPickUpClickListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    SameAsPickUpClickListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleSameAsPickUp();
    }
}
