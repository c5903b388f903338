/*
 * Holds a url, a JSON object and a Context for one fragment and forwards them to
 * FlightDetailFragment.openManageFlight on every click; the clicked view is not used.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class ServiceLinkClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;
    final private Context ctx;
    final private JSONObject json;
    final private String url;

    public ServiceLinkClickListener(FlightDetailFragment fragment, String url, JSONObject json, Context ctx) {
        this.fragment = fragment;
        this.url = url;
        this.json = json;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View v) {
        FlightDetailFragment.openManageFlight(fragment, url, json, ctx);
    }
}
