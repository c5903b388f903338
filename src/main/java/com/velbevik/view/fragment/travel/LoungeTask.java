/*
 * Snapshot of one lounge offer and its flight for a click: every field is final and set once, so a
 * row shown for another flight needs a fresh listener.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Click listener on the departure lounge row of the airport services: passes the ancillary and the flight
 * values fixed when the listener is built to AirportServicesTask.onLoungeClick. The departure city
 * is kept with them but not passed on.
 */
final class LoungeTask implements View.OnClickListener {
    final private AirportServicesTask task;
    final private Ancillary ancillary;
    final private String departureCity;
    final private String departureIata;
    final private String flightNumber;
    final private String departureDate;
    final private String reservationRef;
    final private String airline;

    public LoungeTask(AirportServicesTask task, Ancillary ancillary, String departureCity, String departureIata,
            String flightNumber, String departureDate, String reservationRef, String airline) {
        // Arguments are stored as given, nulls included, with no check.
        this.task = task;
        this.ancillary = ancillary;
        this.departureCity = departureCity;
        this.departureIata = departureIata;
        this.flightNumber = flightNumber;
        this.departureDate = departureDate;
        this.reservationRef = reservationRef;
        this.airline = airline;
    }

    @Override
    public void onClick(View v) {
        // Uses only the stored values and ignores the clicked view, so the static call depends on
        // construction time, not on which view fired.
        AirportServicesTask.onLoungeClick(task, ancillary, departureIata, flightNumber, departureDate, reservationRef, airline);
    }
}
