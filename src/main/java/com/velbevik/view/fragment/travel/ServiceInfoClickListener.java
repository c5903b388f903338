/*
 * Keeps a fragment and a JSON object and hands both to FlightDetailFragment.shareFlight on each
 * click, whichever view was clicked.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class ServiceInfoClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;
    final private JSONObject json;

    public ServiceInfoClickListener(FlightDetailFragment fragment, JSONObject json) {
        this.fragment = fragment;
        this.json = json;
    }

    @Override
    public void onClick(View v) {
        FlightDetailFragment.shareFlight(fragment, json);
    }
}
