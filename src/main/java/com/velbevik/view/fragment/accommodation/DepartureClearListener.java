/*
 * Forwards taps on the departure field's clear control to onDepartureCleared of the
 * TransportFormFragment given at construction. It keeps no other state.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;

/**
 * Clears the departure place when its field's clear button is tapped.
 */
final class DepartureClearListener implements View.OnClickListener {

    private final TransportFormFragment fragment;

    DepartureClearListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onDepartureCleared();
    }
}
