/*
 * Captures a fragment, a millisecond value, a string, a JSON object and a Context, and forwards
 * them to FlightDetailFragment.openCheckIn on each click. The constructor's color argument is
 * stored in code and passed on in that position.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class ServiceDateClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;
    final private Context ctx;
    final private JSONObject json;
    final private String code;
    final private long milis;

    public ServiceDateClickListener(FlightDetailFragment fragment, long millis, String color, JSONObject json, Context ctx) {
        this.fragment = fragment;
        this.milis = millis;
        this.code = color;
        this.json = json;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View v) {
        FlightDetailFragment.openCheckIn(fragment, milis, code, json, ctx);
    }
}
