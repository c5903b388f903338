/*
 * Loads the ancillary services offered for the departure city in the background, then reveals and
 * wires the matching views on the flight screen. loadServices returns a map keyed by service type.
 * onPostExecute checks each known key in a fixed order: transfer, baggage insurance, lounge, ride
 * service, then the second ride service. For each match it shows the view and attaches a listener
 * that carries this task plus flight values captured by the constructor. The static on...Click
 * methods take those values and forward them to FlightDetailFragment, where the booking services
 * all go through openAncillary.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.navigation.AirportNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.HashMap;

import org.json.JSONObject;

final class AirportServicesTask extends AsyncTask {
    final FlightDetailFragment fragment;
    final String departureCity;
    final String estimatedDeparture;
    final String departure;
    final JSONObject departureAirportObj;
    final JSONObject flight;
    final View airportTransferView;
    final View rootView;
    final String transportNumber;
    final String reservationRef;
    final View baggageProtectionView;
    final View loungeView;
    /**
     * True when the fragment found valid departure-airport coordinates; both ride-service sections
     * require it.
     */
    final boolean hasValidLocation;
    final View uberView;
    final Context context;
    final View mapRouteView;
    final View lyftView;

    AirportServicesTask(final FlightDetailFragment fragment, final String departureCity, final String estimatedDeparture, final String departure, final JSONObject departureAirportObj, final JSONObject flight, final View airportTransferView, final View rootView, final String transportNumber, final String ref, final View baggageProtectionView, final View departureLoungeLL, final boolean hasValidLocation, final View uberBtn, final Context context, final View mapRouteBtn, final View lyftBtn) {
        this.fragment = fragment;
        this.departureCity = departureCity;
        this.estimatedDeparture = estimatedDeparture;
        this.departure = departure;
        this.departureAirportObj = departureAirportObj;
        this.flight = flight;
        this.airportTransferView = airportTransferView;
        this.rootView = rootView;
        this.transportNumber = transportNumber;
        this.reservationRef = ref;
        this.baggageProtectionView = baggageProtectionView;
        this.loungeView = departureLoungeLL;
        this.hasValidLocation = hasValidLocation;
        this.uberView = uberBtn;
        this.context = context;
        this.mapRouteView = mapRouteBtn;
        this.lyftView = lyftBtn;
    }

    @Override
    protected final Object doInBackground(final Object... args) {
        return loadServices();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        // A null map means the query failed, and an empty one means nothing is offered. Either way
        // every service view keeps the GONE state the fragment set before starting this task.
        final HashMap<String, Ancillary> typesNact = (HashMap<String, Ancillary>) result;
        super.onPostExecute(typesNact);
        if (fragment.isActivityGone() || typesNact == null || typesNact.isEmpty()) {
            return;
        }

        // toDateString yields the yyyy-MM-dd date of its second argument, here the flight's
        // "departure" value. It is null when that value is blank or cannot be parsed.
        final String departureTime = FlightDetailFragment.toDateString(estimatedDeparture, departure);
        // Departure airport
        final String depIATA = departureAirportObj != null ? departureAirportObj.optString("iata") : null;
        // Despite the variable name, this is the cleaned ICAO code of the flight's
        // transport_airline, or "" when absent.
        final String selfLogoLowerCase = FlightDetailFragment.getAirlineIcao(flight);

        // Airport transfer
        if (typesNact.containsKey("airport_transfer")) {
            // The row title comes from the ancillary's name, so the label matches what the service
            // record calls itself.
            airportTransferView.setVisibility(View.VISIBLE);
            final Ancillary airportTransfer = typesNact.get("airport_transfer");
            ((TextView) rootView.findViewById(R.id.title_aiport_transfer)).setText(airportTransfer.name);
            airportTransferView.setOnClickListener(new AirportTransferTask(this, airportTransfer, departureCity, depIATA, transportNumber, departureTime, reservationRef, selfLogoLowerCase));
        } else {
            airportTransferView.setVisibility(View.GONE);
        }
        // The activity state is checked again between sections so that a torn-down screen stops
        // receiving further view changes and listeners.
        if (fragment.isActivityGone()) {
            return;
        }

        // Baggage insurance
        if (typesNact.containsKey("baggage_insurance")) {
            baggageProtectionView.setVisibility(View.VISIBLE);
            final Ancillary insurance = typesNact.get("baggage_insurance");
            ((TextView) rootView.findViewById(R.id.title_purchase_baggage_protection)).setText(insurance.name);
            baggageProtectionView.setOnClickListener(new BaggageInsuranceTask(this, insurance, departureCity, depIATA, transportNumber, departureTime, reservationRef, selfLogoLowerCase));
        } else {
            baggageProtectionView.setVisibility(View.GONE);
        }
        if (fragment.isActivityGone()) {
            return;
        }

        // Departure lounge, requires the departure airport IATA code
        if (typesNact.containsKey("airport_lounge")) {
            final Ancillary departurelounge = typesNact.get("airport_lounge");
            // There is no else branch: with a blank departure IATA, the lounge view stays GONE
            // even though the service exists.
            if (!CommonUtils.isBlank(depIATA)) {
                loungeView.setVisibility(View.VISIBLE);
                loungeView.setOnClickListener(new LoungeTask(this, departurelounge, departureCity, depIATA, transportNumber, departureTime, reservationRef, selfLogoLowerCase));
            }
        }
        if (fragment.isActivityGone()) {
            return;
        }

        // Uber
        if (typesNact.containsKey("car_service_uber") && departureAirportObj != null && hasValidLocation) {
            final String clienID = fragment.getString(R.string.uber_api_key);
            if (!CommonUtils.isBlank(clienID)) {
                uberView.setVisibility(View.VISIBLE);
                uberView.setOnClickListener(new CheckInLinkClickListener(this, clienID, departureAirportObj, context));
            }
            // The route button is shown whenever this branch runs, even if the client id is blank.
            // It replaces the listener the fragment had already attached to the same view.
            mapRouteView.setVisibility(View.VISIBLE);
            mapRouteView.setOnClickListener(new ProfileClickListener(this));
        }

        if (fragment.isActivityGone()) {
            return;
        }
        // Lyft
        if (typesNact.containsKey("car_service_lyft") && AppUtils.isAppInstalled("me.lyft.android", fragment.getActivity().getApplicationContext()) && hasValidLocation) {
            lyftView.setVisibility(View.VISIBLE);
            lyftView.setOnClickListener(new ShareClickListener(this));
        }

    }

    /**
     * Exceptions are logged and turn into a null map, which onPostExecute treats as "nothing to
     * show".
     */
    private HashMap<String, Ancillary> loadServices() {
        HashMap<String, Ancillary> typesNact = null;
        try {
            typesNact = AncillaryInfo.getAncillariesByType(departureCity, fragment.getDaoService());
        } catch (final Exception ex) {
            AppUtils.logException(ex, false);
        }
        return typesNact;
    }

    /**
     * The transfer, insurance and lounge handlers are identical. Each passes its values to
     * openAncillary, which builds and opens the service link in the background.
     */
    static void onAirportTransferClick(final AirportServicesTask task, final Ancillary ancillary, final String departureIata,
            final String flightNumber, final String departureDate, final String passengerName, final String airline) {
        final FlightDetailFragment fragment = task.fragment;
        FlightDetailFragment.openAncillary(fragment, fragment.getContext(), ancillary, departureIata, flightNumber, departureDate, passengerName, airline);
    }

    static void onBaggageInsuranceClick(final AirportServicesTask task, final Ancillary ancillary, final String departureIata,
            final String flightNumber, final String departureDate, final String passengerName, final String airline) {
        final FlightDetailFragment fragment = task.fragment;
        FlightDetailFragment.openAncillary(fragment, fragment.getContext(), ancillary, departureIata, flightNumber, departureDate, passengerName, airline);
    }

    static void onLoungeClick(final AirportServicesTask task, final Ancillary ancillary, final String departureIata,
            final String flightNumber, final String departureDate, final String passengerName, final String airline) {
        final FlightDetailFragment fragment = task.fragment;
        FlightDetailFragment.openAncillary(fragment, fragment.getContext(), ancillary, departureIata, flightNumber, departureDate, passengerName, airline);
    }

    /**
     * The destination text is street1, or the cleaned airport name when street1 is blank, plus ",
     * city" when a city exists. For example, a blank street1, name "Central" and city "Town" give
     * "Central, Town". A blank client id does nothing.
     */
    static void onUberClick(final AirportServicesTask task, final String clientId, final JSONObject airport, final Context context) {
        if (!CommonUtils.isBlank(clientId)) {
            String address = airport.optString("street1");
            if (CommonUtils.isBlank(address)) {
                address = CommonUtils.clean(airport.optString("name"));
            }
            final String city = airport.optString("city");
            final String destination = !CommonUtils.isBlank(city) ? address + ", " + city : address;
            // The fragment's airportLocation, built from the departure airport's coordinates, is
            // passed together with the composed text, client id and airport name.
            AirportNavigator.requestRide(task.fragment.airportLocation, destination, clientId, airport.optString("name"), context);
        }
    }

    /**
     * Asks the fragment for a location; the result reaches its onLocationResult under the
     * mapRouteBtn request code, which opens the route.
     */
    static void onMapRouteClick(final AirportServicesTask task) {
        FlightDetailFragment.requestRouteLocation(task.fragment);
    }

    /**
     * Delegates to openLyft, which handles the permission prompt, location lookup and web view.
     */
    static void onLyftClick(final AirportServicesTask task) {
        FlightDetailFragment.openLyft(task.fragment);
    }
}
