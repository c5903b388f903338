/*
 * Remembers an index at construction and calls FlightDetailFragment.openNextFlight with the
 * fragment and that index on each click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class ServiceItemClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;
    final private int index;

    public ServiceItemClickListener(FlightDetailFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        FlightDetailFragment.openNextFlight(fragment, index);
    }
}
