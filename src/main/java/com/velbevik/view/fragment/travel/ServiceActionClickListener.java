/*
 * Holds the fragment given at construction and passes it to the static
 * FlightDetailFragment.openMapRoute on every click; the clicked view is ignored.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Click listener that calls FlightDetailFragment.openMapRoute for the given fragment.
 */
final class ServiceActionClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;

    public ServiceActionClickListener(FlightDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FlightDetailFragment.openMapRoute(fragment);
    }
}
