/*
 * Both static helpers read a flight JSON only through opt* calls, so a missing key never throws,
 * and a null flight gives an empty string.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.tools.CommonUtils;

import org.json.JSONObject;

/**
 * Texts made from a flight's JSON (a voyage transport of type Plane) for FlightDetailFragment.
 */
final class FlightFormatter {

    private FlightFormatter() {
    }

    /**
     * The reservation reference: a non-empty one in user_infos overrides the top-level one, as in
     * TransportDetailFragment. Empty when there is none.
     */
    static String getReservationRef(JSONObject flight) {
        if (flight == null) {
            return "";
        }
        String reference = flight.optString("reservation_reference");
        final JSONObject userInfos = flight.optJSONObject("user_infos");
        // An empty user_infos object, or an empty reference inside it, leaves the top-level value:
        // top-level R1 with inner R2 gives R2, and with an empty inner one gives R1.
        if (userInfos != null && userInfos.length() > 0) {
            final String userReference = userInfos.optString("reservation_reference");
            if (!CommonUtils.isEmpty(userReference)) {
                reference = userReference;
            }
        }
        return CommonUtils.nullToEmpty(reference);
    }

    /**
     * Title of the airline web pages opened for the flight: airline code and flight number
     * ("AF 1234"), else transport_number, else the airline's name.
     */
    static String getTitle(JSONObject flight, Context context) {
        if (flight == null) {
            return "";
        }
        final String airlineCode = flight.optString("airline_code");
        final String flightNumber = flight.optString("flight_number");
        // Both parts must be non-blank; a flight number without an airline code is not shown
        // alone, and transport_number is tried instead.
        if (!CommonUtils.isBlank(airlineCode) && !CommonUtils.isBlank(flightNumber)) {
            return airlineCode + " " + flightNumber;
        }
        final String transportNumber = flight.optString("transport_number");
        if (!CommonUtils.isBlank(transportNumber)) {
            return transportNumber;
        }
        // optString gives an empty string for a missing airline_company, so the result is empty
        // when all sources are missing.
        return CommonUtils.nullToEmpty(flight.optString("airline_company"));
    }
}
