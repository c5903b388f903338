/*
 * Binds a fragment, a code string, a JSON object and a Context at construction. On every click it
 * forwards all four unchanged to FlightDetailFragment.openBaggagePolicy, without using the clicked
 * view.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class ServiceClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;
    final private Context ctx;
    final private JSONObject json;
    final private String code;

    public ServiceClickListener(FlightDetailFragment fragment, String code, JSONObject json, Context ctx) {
        this.fragment = fragment;
        this.code = code;
        this.json = json;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View v) {
        FlightDetailFragment.openBaggagePolicy(fragment, code, json, ctx);
    }
}
