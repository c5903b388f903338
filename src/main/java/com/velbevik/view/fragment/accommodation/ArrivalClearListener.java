/*
 * Forwards taps on the arrival field's clear control to onArrivalCleared of the
 * TransportFormFragment given at construction. It keeps no other state.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

/**
 * Clears the arrival place when its field's clear button is tapped.
 */
final class ArrivalClearListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    ArrivalClearListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onArrivalCleared();
    }
}
