/*
 * Freezes one flight's arrival data in final fields and replays it, in constructor order, into the
 * static openArrivalAirportGuide on each click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Click listener on the arrival airport row and photo: passes the arrival airport, flight status,
 * gate, arrival times, terminal and flight id, fixed when the listener is built, to
 * FlightDetailFragment.openArrivalAirportGuide.
 */
final class ArrivalAirportClickListener implements View.OnClickListener {
    final private FlightDetailFragment fragment;
    final private JSONObject airport;
    final private String status;
    final private String gate;
    final private String estimatedArrival;
    final private String arrival;
    /**
     * hasGate is given separately from gate; the listener never checks one against the other.
     */
    final private boolean hasGate;
    final private JSONObject flight;
    final private String terminal;
    final private int flightId;

    public ArrivalAirportClickListener(FlightDetailFragment fragment, JSONObject airport, String status, String gate,
            String estimatedArrival, String arrival, boolean hasGate, JSONObject flight, String terminal, int flightId) {
        // The JSON objects are stored by reference, so the click sees any changes made to them
        // after construction; the strings and numbers stay fixed.
        this.fragment = fragment;
        this.airport = airport;
        this.status = status;
        this.gate = gate;
        this.estimatedArrival = estimatedArrival;
        this.arrival = arrival;
        this.hasGate = hasGate;
        this.flight = flight;
        this.terminal = terminal;
        this.flightId = flightId;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored, so one instance can be set on both views.
        FlightDetailFragment.openArrivalAirportGuide(fragment, airport, status, gate, estimatedArrival, arrival, hasGate,
                flight, terminal, flightId);
    }
}
