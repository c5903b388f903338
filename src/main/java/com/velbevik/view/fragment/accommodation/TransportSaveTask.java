/*
 * Saves the transport form as a WaitingButton task and reads TransportFormFragment's fields
 * directly. shouldRun checks the departure name, the dates and the network, and onStart disables
 * the main inputs. compute builds a JSON body and sends it as an update when KY_DATA holds a
 * transport, or as a new transport otherwise. isSuccess notifies the host and then opens the
 * travel view or dismisses the dialog, and the inputs disabled in onStart are enabled again in
 * handleSaveResult's finally block.
 */
package com.velbevik.view.fragment.accommodation;

import android.location.Address;
import android.support.design.widget.Snackbar;

import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.model.AppConstants;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightActionView;
import com.velbevik.view.travel.TravelTasks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TransportSaveTask implements WaitingButton.WaitingTask<ApiResult<String>> {
    /**
     * By the time the result arrives, its views may have been set to null by the fragment's
     * onDestroy.
     */
    final TransportFormFragment fragment;


    TransportSaveTask(TransportFormFragment transportForm) {
        this.fragment = transportForm;
    }

    @Override
    public boolean isSuccess(ApiResult<String> result) {
        // Always false whatever the outcome, because handleSaveResult has no other return value.
        return handleSaveResult(result);
    }

    @Override
    public ApiResult<String> compute() {
        return buildRequestBody();
    }

    @Override
    public boolean shouldRun() {

        // validates the input
        if (CommonUtils.isBlank(fragment.departureCompanyField.getText().toString())) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }

        final long arrivalMillis = fragment.dateFragment.getArrivalMillis();
        final long departureMillis = fragment.dateFragment.getDepartureMillis();

        // An arrival value below 2 is taken as no date picked.
        if (arrivalMillis < 2) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        }

        // The order check runs only when the departure value is above 2. For example, arrival 2000
        // with departure 1000 is rejected, while departure 0 skips the check.
        if (departureMillis > 2 && new Date(arrivalMillis)
                .after(new Date(departureMillis))) {
            Snackbar.make(fragment.coordinatorLayout,
                    fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date),
                    Snackbar.LENGTH_LONG).show();
            return false;
        }

        // Last check, on connectivity, done by the hosting activity with the message resource to
        // use.
        return ((BaseMtripActivity) fragment.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public void onStart() {
        // Locks the inputs the save reads; handleSaveResult unlocks them in its finally block.
        fragment.dateFragment.setLayoutsEnabled(false);
        fragment.departureAddressField.setEnabled(false);
        fragment.arrivalAddressField.setEnabled(false);
        fragment.confirmationField.setEnabled(false);
        fragment.departureCompanyField.setEnabled(false);
    }


    private ApiResult<String> buildRequestBody() {
        ApiResult<String> result = null;
        try {
            final JSONObject jsonBld = new JSONObject();
            jsonBld.put("active_for_every_traveler", false);
            jsonBld.put("transport_type", fragment.transportType);
            String departureName = CommonUtils.toStringOrEmpty(fragment.departureCompanyField.getText());
            // the same name is sent as company and as departure place
            jsonBld.put("airline_company", departureName);
            jsonBld.put("departure_airport", departureName);

            jsonBld.put("comments", CommonUtils.toStringOrEmpty(fragment.noteField.getText()));
            // Only the Car type sends transport_craft.
            if("Car".equalsIgnoreCase(fragment.transportType)){
                jsonBld.put("transport_craft", CommonUtils.toStringOrEmpty(fragment.carTypeField.getText()));
            }

            final String confirmationValue = CommonUtils.toStringOrEmpty(fragment.confirmationField.getText());
            // Train and Bus send the confirmation as transport_number; other types send it later
            // as the traveler's reservation_reference.
            if ("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)) {
                jsonBld.put("transport_number", confirmationValue);
            }

            boolean sameAsPickedUp = false;

            // The switch exists only for car types, hence the null check.
            if (fragment.sameAsPickedUpSwitch != null && fragment.sameAsPickedUpSwitch.isChecked()) {
                sameAsPickedUp = true;
            }

            // With the switch on, the departure address is sent for both ends and the arrival
            // address field is ignored.
            if (sameAsPickedUp) {
                String address = CommonUtils.toStringOrEmpty(fragment.departureAddressField.getText());
                jsonBld.put("arrival_address", address);
                jsonBld.put("departure_address", address);
            } else {
                jsonBld.put("arrival_address", CommonUtils.nullToEmpty(fragment.arrivalAddressField.getText().toString()));
                jsonBld.put("departure_address", CommonUtils.nullToEmpty(fragment.departureAddressField.getText().toString()));
            }

            // GeoData (reverse)
            final LatLng departureLoc = (LatLng) fragment.departureCompanyField.getTag();
            // The coordinates come from the tag set when a place was resolved or restored; without
            // them no departure location or city is sent.
            if (departureLoc != null) {

                // push departure location
                JSONObject departureLocation = new JSONObject();
                departureLocation.put("latitude", departureLoc.latitude);
                departureLocation.put("longitude", departureLoc.longitude);
                jsonBld.put("departure_location", departureLocation);

                //same as pick up case : we push arrival location at the same place.
                if (sameAsPickedUp) {
                    // arrival_airport is copied here only when departure coordinates exist. With
                    // the switch on and no tag, no arrival_airport key is sent, because the later
                    // arrival block is skipped too.
                    jsonBld.put("arrival_location", departureLocation);
                    jsonBld.put("arrival_airport", departureName);
                }

                // finally, convert coordinates to city name using the geocoder
                List<Address> addresses = fragment.geocoder.getFromLocation(departureLoc.latitude, departureLoc.longitude, 1);
                // Only the first match is used, and the city falls back from locality to admin
                // area to postal code. For example, no locality with admin area "R" gives
                // departure_city "R", and arrival_city too when the switch is on. getFromLocation
                // waits for the lookup, and an exception from it ends the whole save through the
                // outer catch.
                if (addresses != null && addresses.size() > 0) {
                    final Address firstAddr = addresses.get(0);
                    String locality = firstAddr.getLocality();
                    String fromLocation = firstAddr.getAdminArea();
                    String postalCode = firstAddr.getPostalCode();
                    if (!CommonUtils.isBlank(locality)) {
                        jsonBld.put("departure_city", locality);
                        if (sameAsPickedUp) {
                            jsonBld.put("arrival_city", locality);
                        }
                    }else if (!CommonUtils.isBlank(fromLocation)) {
                        jsonBld.put("departure_city", fromLocation);
                        if (sameAsPickedUp) {
                            jsonBld.put("arrival_city", fromLocation);
                        }
                    }else if(!CommonUtils.isBlank(postalCode)){
                        jsonBld.put("departure_city", postalCode);
                        if (sameAsPickedUp) {
                            jsonBld.put("arrival_city", postalCode);
                        }
                    }

                }
            }

            // arrival place, when it differs from the pick-up place
            if (!sameAsPickedUp) {
                jsonBld.put("arrival_airport", CommonUtils.toStringOrEmpty(fragment.arrivalCompanyField.getText()));
            }

            // Arrival coordinates and city are found the same way, but only when the arrival side
            // is separate.
            if (!sameAsPickedUp) {
                // push arrival location
                final LatLng arrivalLoc = (LatLng) fragment.arrivalCompanyField.getTag();
                if (arrivalLoc != null) {

                    JSONObject arrivalLocation = new JSONObject();
                    arrivalLocation.put("latitude", arrivalLoc.latitude);
                    arrivalLocation.put("longitude", arrivalLoc.longitude);
                    jsonBld.put("arrival_location", arrivalLocation);

                    // finally, convert coordinates to city name using the geocoder
                    List<Address> addresses = fragment.geocoder.getFromLocation(arrivalLoc.latitude, arrivalLoc.longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        final Address firstAddr = addresses.get(0);
                        String locality = firstAddr.getLocality();
                        String fromLocation = firstAddr.getAdminArea();
                        String postalCode = firstAddr.getPostalCode();
                        if (!CommonUtils.isBlank(locality)) {
                            jsonBld.put("arrival_city", locality);
                        }else if (!CommonUtils.isBlank(fromLocation)) {
                            jsonBld.put("arrival_city", fromLocation);
                        }else if(!CommonUtils.isBlank(postalCode)){
                            jsonBld.put("arrival_city", postalCode);
                        }

                    }
                }
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            try {
                // The date fragment's arrival value, which shouldRun requires to be the earlier
                // one, is sent as departure_date, and its departure value as arrival_date; a value
                // of 0 or less leaves the key out.
                long millis = fragment.dateFragment.getArrivalMillis();
                if (millis > 0) {
                    jsonBld.put("departure_date", sdf.format(millis));
                }
            } catch (final Exception fail) {
                // silently log
                AppUtils.logError(fail, false);
            }
            try {
                long millis = fragment.dateFragment.getDepartureMillis();
                if (millis > 0) {
                    jsonBld.put("arrival_date", sdf.format(millis));
                }
            } catch (final Exception fail) {
                // silently log
                AppUtils.logError(fail, false);
            }

            // travelers_details always holds exactly one traveler object, filled or empty, since
            // both branches below add it.
            final JSONArray jsonArray = new JSONArray();

            final JSONObject travelerJson = new JSONObject();

            // Seat and class are sent only for Train and Bus, the class under the key "class".
            if ("Train".equalsIgnoreCase(fragment.transportType) || "Bus".equalsIgnoreCase(fragment.transportType)) {
                travelerJson.put("seat_number", CommonUtils.toStringOrEmpty(fragment.seatNumberField.getText()));
                travelerJson.put("class", CommonUtils.toStringOrEmpty(fragment.classNumberField.getText()));
            }

            if(!CommonUtils.isBlank(confirmationValue)) {
                // reservation_reference is added only for types other than Train and Bus that have
                // a non-blank confirmation.
                if(!"Train".equalsIgnoreCase(fragment.transportType) && !"Bus".equalsIgnoreCase(fragment.transportType)){
                    travelerJson.put("reservation_reference", confirmationValue);
                }
                jsonArray.put(travelerJson);
            }else{
                jsonArray.put(travelerJson);
            }

            jsonBld.put("travelers_details", jsonArray);

            fragment.getDatabase();

            // if there was a JSON passed to this fragment, then it is an edition.
            // So, we update the transport using the API service
            final String jsonData = fragment.getArguments().getString("KY_DATA");

            // the update uses the voyage id and the transport id of the passed JSON.
            if (!CommonUtils.isBlank(jsonData)) {
                // The update targets the voyage_id and id of the original JSON (0 when missing, by
                // optInt). On success that voyage is refreshed and the body is replaced by
                // AppConstants.getVisitsByVoyage for that id, which handleSaveResult then parses.
                JSONObject transportJson = new JSONObject(jsonData);
                result = TransportApi.updateTransport(fragment.getActivity().getApplicationContext(), jsonBld, transportJson.optInt("voyage_id"), transportJson.optInt("id"));
                if (result != null && result.isSuccess()) {
                    VoyageSyncHelper.refreshVoyage(transportJson.optInt("voyage_id"), (BaseMtripActivity) fragment.getActivity());
                    result.body = AppConstants.getVisitsByVoyage(fragment.getDatabase(), transportJson.optInt("id"));
                }

            } else {
                // A new transport is sent without ids, and its result is returned unchanged.
                result = TransportApi.createTransport(fragment.getActivity().getApplicationContext(), jsonBld);
            }
            // Refresh the current voyage.
            VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity) fragment.getActivity());
            return result;
        } catch (final Throwable fail) {
            // log and report the failure
            AppUtils.logError(fail, true);
            return null;
        }
    }

    /**
     * A failed or null result shows the connection message. A success notifies the
     * TransportFormListener, activity first, and then opens the travel view or dismisses the host
     * dialog.
     */
    private boolean handleSaveResult(final ApiResult<String> transportRes) {
        // final result
        if (fragment.isActivityUnavailable()) {
            return false;
        }
        try {
            if (transportRes != null && transportRes.isSuccess()) {


                // first case : we are reediting a transport
                if (transportRes != null && fragment.getArguments().getInt("ID_POI_KEY") > 0) {

                    if (fragment.getActivity() instanceof TransportFormFragment.TransportFormListener) {

                        ((TransportFormFragment.TransportFormListener) fragment.getActivity()).onTransportSaved();
                    } else if (fragment.getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                        ((TransportFormFragment.TransportFormListener) fragment.getParentFragment()).onTransportSaved();
                    }
                    // route to travel navigation
                    final String body = transportRes.body;

                    // A body with a positive id opens the travel view for that transport, and a
                    // blank body or one without a positive id dismisses the dialog. A body that is
                    // not a JSON object throws and ends in the catch, which shows the connection
                    // message after the listener has already heard of the save.
                    if(!CommonUtils.isBlank(body)) {
                        final JSONObject trpJson = new JSONObject(body);
                        if(trpJson.optInt("id")>0) {
                            TravelTasks.openTravelFragment(
                                    fragment.getActivity().getSupportFragmentManager(),
                                    body,
                                    trpJson.optString("transport_type"),
                                    trpJson.optInt("id"));
                        }else{
                            if (fragment.getParentFragment() instanceof FlightActionView) {
                                ((FlightActionView) fragment.getParentFragment()).dismissDialog();
                            } else if (fragment.getActivity() instanceof FlightActionView) {
                                ((FlightActionView) fragment.getActivity()).dismissDialog();
                            }
                        }

                    }else{
                        if (fragment.getParentFragment() instanceof FlightActionView) {
                            ((FlightActionView) fragment.getParentFragment()).dismissDialog();
                        } else if (fragment.getActivity() instanceof FlightActionView) {
                            ((FlightActionView) fragment.getActivity()).dismissDialog();
                        }
                    }

                } else {
                    // A new transport always ends by dismissing the dialog after the notification,
                    // without opening the travel view.
                    if (fragment.getActivity() instanceof TransportFormFragment.TransportFormListener) {

                        ((TransportFormFragment.TransportFormListener) fragment.getActivity()).onTransportSaved();
                    } else if (fragment.getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                        ((TransportFormFragment.TransportFormListener) fragment.getParentFragment()).onTransportSaved();
                    }

                    if (fragment.getParentFragment() instanceof FlightActionView) {
                        ((FlightActionView) fragment.getParentFragment()).dismissDialog();
                    } else if (fragment.getActivity() instanceof FlightActionView) {
                        ((FlightActionView) fragment.getActivity()).dismissDialog();
                    }
                }


            } else {

                AppNavigator.openWriteMessage(
                        (BaseMtripActivity) fragment.getActivity(),
                        fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"));
            }
        } catch (Exception e) {
            // Any exception while handling a success also ends in the connection message and is
            // logged.
            AppNavigator.openWriteMessage(
                    (BaseMtripActivity) fragment.getActivity(),
                    fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"));
            AppUtils.logError(e, false);
        } finally {
            // Each view is null-checked because onDestroy may have cleared it while the request
            // ran.
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setLayoutsEnabled(true);
            }
            if (fragment.confirmationField != null) {
                fragment.confirmationField.setEnabled(true);
            }
            if (fragment.departureAddressField != null) {
                fragment.departureAddressField.setEnabled(true);
            }
            if (fragment.arrivalAddressField != null) {
                fragment.arrivalAddressField.setEnabled(true);
            }
            if (fragment.departureCompanyField != null) {
                fragment.departureCompanyField.setEnabled(true);
            }

        }
        return false;
    }
}
