/*
 * Parses one leg of a trip from server JSON into public fields ready for display. These are a
 * flight label, scheduled and estimated departures, a terminal label with a prefix for the
 * transport type, and flags for layovers, tracking, cancellation and delay. All the work happens
 * in the constructor, and a null json leaves every field but segmentId at its default. The given
 * date format is used only to compare the two departures, and the context only to fetch the
 * terminal prefix.
 */
package com.velbevik.model.travel;

import android.content.Context;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TransportSegment {
    public String companyLogo;
    public String departureAirport;
    public String timeZoneRegion;
    public String estimatedDeparture;
    public String departure;
    public String guideName;
    public String departureTerminal;
    public String transportType;
    public String flightLabel;
    public int segmentId;
    public boolean fromLayover;
    public boolean toLayover;
    public boolean tracked;
    public boolean cancelled;
    public boolean departureDelayed;

    public TransportSegment(int id, JSONObject json, SimpleDateFormat dateFormat, Context ctx) {
        this.segmentId = id;
        if (json != null) {
            this.fromLayover = json.optBoolean("from_layover");
            this.companyLogo = json.optString("company_logo_small");
            this.departureAirport = json.optString("departure_airport");

            JSONObject airport = json.optJSONObject("transport_departure_airport");
            // Becomes an empty string, not null, when the airport object or its zone key is
            // absent.
            this.timeZoneRegion = airport != null && airport.has("time_zone_region_name") ? airport.optString("time_zone_region_name") : "";

            String airlineCode = json.optString("airline_code");
            String flightNumber = json.optString("flight_number");

            // Prefers airline code plus flight number, so code XY and number 123 give XY 123. If
            // either is blank, the raw transport_number is used.
            if (!CommonUtils.isBlank(airlineCode) && !CommonUtils.isBlank(flightNumber)) {
                flightLabel = airlineCode + " " + flightNumber;
            } else {
                flightLabel = json.optString("transport_number");
            }

            this.tracked = json.optBoolean("is_tracked");
            this.cancelled = json.optBoolean("cancelled");
            this.estimatedDeparture = json.optString("estimated_departure");
            this.departure = json.optString("departure");
            this.guideName = json.optString("guide_name");
            this.toLayover = json.optBoolean("to_layover");
            this.transportType = json.optString("transport_type");

            // The comparison is skipped when either time is blank or the two strings are equal
            // ignoring case, which leaves departureDelayed false.
            if (!CommonUtils.isBlank(this.estimatedDeparture) && !CommonUtils.isBlank(departure) && !this.estimatedDeparture.equalsIgnoreCase(departure)) {
                // Compares the scheduled departure with the estimated one
                try {
                    Date origin = dateFormat.parse(this.departure);
                    Date estimated = dateFormat.parse(this.estimatedDeparture);
                    // Flagged when the estimated time is later than the scheduled one. A parse
                    // failure sets false.
                    this.departureDelayed = estimated.getTime() > origin.getTime();
                } catch (Exception ex) {
                    this.departureDelayed = false;
                    AppUtils.logException(ex, false);
                }
            }

            String tmpTerminal = json.optString("departure_terminal");
            // departureTerminal stays null when no terminal is given. Otherwise the prefix
            // GuideUtils returns for this transport type goes in front of the terminal text.
            if (!CommonUtils.isBlank(tmpTerminal)) {

                String labelTerminal = GuideUtils.getTerminalPrefix(transportType, ctx);

                this.departureTerminal = labelTerminal + tmpTerminal;
            }
        }
    }
}
