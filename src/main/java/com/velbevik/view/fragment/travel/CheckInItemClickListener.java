/*
 * Click handler that binds an AirportInfoTask, a TravelState item and trip JSON at construction,
 * then passes all three to the static AirportInfoTask.onGroundTransportClick on each click,
 * ignoring the clicked view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.travel.model.TravelState;

import org.json.JSONObject;

final class CheckInItemClickListener implements View.OnClickListener {
    private final AirportInfoTask owner;
    private final TravelState item;
    private final JSONObject json;

    public CheckInItemClickListener(AirportInfoTask owner, TravelState item, JSONObject json) {
        this.owner = owner;
        this.item = item;
        this.json = json;
    }

    @Override
    public final void onClick(View v) {
        AirportInfoTask.onGroundTransportClick(owner, item, json);
    }
}
