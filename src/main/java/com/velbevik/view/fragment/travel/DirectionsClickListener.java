/*
 * Click handler for the ride button in TransportDetailDialog. It builds a pickup address from the
 * transport JSON, then asks AirportNavigator to request a ride from the dialog's departure
 * location to the arrival airport, using the supplied API key.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.navigation.AirportNavigator;
import com.velbevik.tools.CommonUtils;

import org.json.JSONObject;

final class DirectionsClickListener implements View.OnClickListener {
    private final TransportDetailDialog fragment;
    private final JSONObject transport;
    private final String apiKey;

    public DirectionsClickListener(TransportDetailDialog fragment, JSONObject transport, String apiKey) {
        this.fragment = fragment;
        this.transport = transport;
        this.apiKey = apiKey;
    }

    @Override
    public final void onClick(View v) {
        String departureAddress = transport.optString("departure_address");
        String departureCity = transport.optString("departure_city");
        // The city is appended only when it is non-blank, e.g. address "A" and city "B" give "A,
        // B"; a blank city leaves the address unchanged, even if the address is empty.
        if (!CommonUtils.isBlank(departureCity)) {
            departureAddress = departureAddress + ", " + departureCity;
        }
        // departureLocation is read at click time, so it reflects the value set near the end of
        // the dialog's onViewCreated.
        AirportNavigator.requestRide(this.fragment.departureLocation, departureAddress, this.apiKey, this.transport.optString("arrival_airport"), this.fragment.getActivity().getApplicationContext());
    }
}
