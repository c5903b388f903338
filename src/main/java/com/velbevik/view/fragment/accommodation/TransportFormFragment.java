/*
 * Builds the form for adding or editing a transport, and the code tells apart the types Car,
 * Private car, Train and Bus. The transport type string from the fragment arguments picks the
 * hints, the visible sections and which fields are filled and read back. The departure and arrival
 * place fields get Google Places autocomplete suggestions; a picked suggestion is looked up by
 * place id, its address is copied into the matching address field, and its LatLng is stored as
 * that field's tag. updateSubmitState turns the text, tags, same-as-pick-up switch and chosen
 * dates into an enabled or disabled submit state on the host, and it runs again after each change.
 * When the KY_DATA argument holds a transport JSON, onActivityCreated fills the form from it in
 * the background, and TransportSaveTask reads the package-visible fields directly to build the
 * save request.
 */
package com.velbevik.view.fragment.accommodation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.flight.FlightActionView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Transport item.<br>
 * <b>Formulaire</b> d'ajout d'un transport.
 *
 */
@SuppressLint("StaticFieldLeak")
public class TransportFormFragment extends BaseMtripFragment implements AdapterView.OnItemClickListener, GoogleApiClient.OnConnectionFailedListener, DatePickerFragment.OnDateChosenListener {

    /**
     * Child fragment that holds the two dates. Its arrival value must not be later than its
     * departure value when saving, and an arrival value below 2 counts as no date chosen.
     */
    TowDateFragment dateFragment;

    View coordinatorLayout;
    /**
     * Looked up and wired only for Car and Private car; for every other type it stays null, so any
     * access must be guarded by the type or a null check.
     */
    SwitchButton sameAsPickedUpSwitch;


    EditTextMtrip confirmationField;
    EditTextMtrip noteField;
    EditTextMtrip carTypeField;
    /**
     * Free-text address fields that a resolved place fills in; saving sends them as
     * departure_address and arrival_address.
     */
    EditTextMtrip departureAddressField;
    EditTextMtrip arrivalAddressField;

    /**
     * Created in onActivityCreated and managed by the activity, then released with stopAutoManage
     * in onDestroy; both autocomplete adapters and every place-id lookup use this one client.
     */
    protected GoogleApiClient apiClient;
    /**
     * TransportSaveTask uses it to turn stored coordinates into a city name.
     */
    Geocoder geocoder;
    PlaceAutocompleteAdapter departureAdapter;
    PlaceAutocompleteAdapter arrivalAdapter;

    /**
     * Read once in onCreate and compared ignoring case; a value other than Car, Private car, Train
     * or Bus takes the else branch of every type test.
     */
    String transportType;

    /**
     * Place-name inputs with autocomplete. Besides their text, each tag holds the LatLng of the
     * resolved place, or null when none is resolved, and validation requires that tag.
     */
    EditTextAutoCompleteTVMtrip departureCompanyField;
    EditTextAutoCompleteTVMtrip arrivalCompanyField;

    /**
     * Shown, filled and saved only for Train and Bus.
     */
    EditTextMtrip seatNumberField;
    EditTextMtrip classNumberField;

    /**
     * Implemented by the hosting activity or parent fragment. The activity is checked first, and a
     * host that implements neither is not notified.
     */
    public interface TransportFormListener {

        void onTransportSaved();

        void onTransportCancelled();

        void onTransportDeleted();
    }

    private WaitingButton deleteButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key gives null, which matches none of the type comparisons.
        transportType = getArguments().getString("NETWORK_3G_PING_SPEED_ID");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release references to views and helpers
        departureAdapter = null;
        arrivalAdapter = null;
        coordinatorLayout = null;
        // stopAutoManage disconnects the client and ends the activity's management of it before
        // the reference is dropped.
        if (apiClient != null) {
            apiClient.stopAutoManage(getActivity());
            apiClient = null;
        }
        arrivalAddressField = null;
        departureAddressField = null;
        confirmationField = null;
        geocoder = null;
        deleteButton = null;
        dateFragment = null;
        departureCompanyField = null;
        departureResultCallback = null;
        sameAsPickedUpSwitch = null;
        transportType = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Every transport type uses this one layout; onViewCreated hides or relabels parts of it.
        return inflater.inflate(R.layout.add_a_car_fragment, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // updateSubmitState copes with a null dateFragment by skipping the date check.
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);

        arrivalAddressField = (EditTextMtrip) rootView.findViewById(R.id.addressArrETM);
        departureAddressField = (EditTextMtrip) rootView.findViewById(R.id.addressDepETM);
        confirmationField = (EditTextMtrip) rootView.findViewById(R.id.confirmationNumberETM);
        noteField = (EditTextMtrip) rootView.findViewById(R.id.noteET);
        carTypeField = (EditTextMtrip) rootView.findViewById(R.id.type_of_car_etm);
        View trainLayout = rootView.findViewById(R.id.train_layout);
        departureCompanyField = (EditTextAutoCompleteTVMtrip) rootView.findViewById(R.id.carRentalDep);
        arrivalCompanyField = (EditTextAutoCompleteTVMtrip) rootView.findViewById(R.id.carRentalArrTV);
        seatNumberField = (EditTextMtrip) rootView.findViewById(R.id.seat_number_ETM);
        classNumberField = (EditTextMtrip) rootView.findViewById(R.id.class_number_ETM);
        coordinatorLayout = rootView.findViewById(R.id.myCoordinatorLayout);

        /*
            Attach/Notify this Fragment when a place has been selected from the suggestions list.
            Location (lat, lng) is retrieved with a Places API.
         */
        departureCompanyField.setOnItemClickListener(new DepartureItemClickListener(this));
        arrivalCompanyField.setOnItemClickListener(
                new ArrivalItemClickListener(this));
        // Listeners to handle empty text states.
        departureCompanyField.setCleanBtnOnClickListener(new DepartureClearListener(this));
        departureCompanyField.setOnTextChange(new DepartureTextListener(this));
        arrivalCompanyField.setCleanBtnOnClickListener(new ArrivalClearListener(this));
        arrivalCompanyField.setOnTextChange(new ArrivalTextListener(this));

        // Car and Train get their own hints here; Private car and Bus keep the layout's default
        // hints.
        if ("Car".equalsIgnoreCase(transportType)) {
            arrivalCompanyField.setHint(getString(R.string.Drop_off_address));
            departureAddressField.setHint(getString(R.string.Pick_up_address));
            departureCompanyField.setHint(getString(R.string.Car_rental_company));
        } else if ("Train".equalsIgnoreCase(transportType)) {
            arrivalCompanyField.setHint(getString(R.string.Arrival_station));
            departureAddressField.setHint(getString(R.string.Departure_station));
            departureCompanyField.setHint(getString(R.string.Railway_company));
        }

        View arrivalLayout = rootView.findViewById(R.id.arrivalContainerLL);
        // Train and Bus use the confirmation field for the transport number and show the seat and
        // class inputs; every other type labels it as a reservation reference.
        if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
            confirmationField.setHint(getString(R.string.Confirmation__));
            trainLayout.setVisibility(View.VISIBLE);
        } else {
            trainLayout.setVisibility(View.GONE);
            confirmationField.setHint(getString(R.string.Reservation__));
        }
        // Car-like types relabel the sections as pick-up and drop-off, start with the arrival
        // section hidden and give the switch a check listener that receives that section. Other
        // types hide the switch row, show the arrival section and leave sameAsPickedUpSwitch null.
        if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
            carTypeField.setVisibility(View.VISIBLE);
            TextView departure = (TextView) rootView.findViewById(R.id.departureTitleTV);
            departure.setText(R.string.Pick_up);
            TextView arrival = (TextView) rootView.findViewById(R.id.arrivalTitleTV);
            arrival.setText(R.string.Drop_off);
            arrivalLayout.setVisibility(View.GONE);
            sameAsPickedUpSwitch = (SwitchButton) rootView.findViewById(R.id.sameAsPickedUpSB);
            sameAsPickedUpSwitch.setOnCheckedChangeListener(new SameAsPickUpCheckListener(arrivalLayout));
            View clickedView = rootView.findViewById(R.id.sameAsPickUpLL);
            clickedView.setOnClickListener(new SameAsPickUpClickListener(this));
        } else {
            carTypeField.setVisibility(View.GONE);
            rootView.findViewById(R.id.sameAsPickUpLL).setVisibility(View.GONE);
            arrivalLayout.setVisibility(View.VISIBLE);
        }

        deleteButton = (WaitingButton) rootView.findViewById(R.id.waitingDeleteBtn);
        deleteButton.setVisibility(View.GONE);

        deleteButton.setWaitingTask(new WaitingButton.WaitingTask<Boolean>() {
            @Override
            public boolean shouldRun() {
                return true;
            }

            @Override
            public void onStart() {

            }

            @Override
            public Boolean compute() {
                return deleteTransport();
            }

            // Reads the transport id from the KY_DATA JSON and deletes it through TransportApi
            // with a voyage id of -1. Any non-null response counts as success and is followed by a
            // refresh of the current voyage. Blank data or any exception returns false; a missing
            // id is sent as 0 by optInt.
            private Boolean deleteTransport() {
                try {
                    final String jsonData = getArguments().getString("KY_DATA");
                    if (!CommonUtils.isBlank(jsonData)) {
                        final JSONObject jsonBld = new JSONObject(jsonData);
                        getDatabase();
                        if (TransportApi.deleteTransport(getActivity().getApplicationContext(), -1, jsonBld.optInt("id")) != null) {
                            VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity) getActivity());
                            return true;
                        }
                    }
                } catch (final Exception fail) {
                    AppUtils.logError(fail, false);
                }
                return false;
            }

            @Override
            public boolean isSuccess(Boolean result) {
                // If the activity is gone, no UI is touched and false is returned.
                if (isActivityUnavailable()) {
                    return false;
                }
                if (result) {
                    // Inform the user of the successful operation.
                    GuideUtils.showShortToast(getActivity(),
                            getString(R.string.The_accommodation_has_been_deleted));
                    // Listener lookup prefers the activity, while the dismissal below prefers the
                    // parent fragment.
                    if (getActivity() instanceof TransportFormListener) {
                        ((TransportFormListener) getActivity()).onTransportDeleted();
                    } else if (getParentFragment() instanceof TransportFormListener) {
                        ((TransportFormListener) getParentFragment()).onTransportDeleted();
                    }

                    if (getParentFragment() instanceof FlightActionView) {
                        ((FlightActionView) getParentFragment()).dismissDialog();
                    } else if (getActivity() instanceof FlightActionView) {
                        ((FlightActionView) getActivity()).dismissDialog();
                    }
                } else {
                    // Every false result, including blank KY_DATA, ends in the connection-failure
                    // message.
                    AppNavigator.openWriteMessage(
                            (BaseMtripActivity) getActivity(),
                            getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@company.example"));
                }
                return result;
            }
        });

        // Only a visible form sends its state to the host here; the background load in
        // onActivityCreated calls updateSubmitState again in any case.
        if (getUserVisibleHint()) {
            updateSubmitState();
        }

    }

    /**
     * Enables submission when the departure field has text and a LatLng tag, the arrival side is
     * satisfied, and the start date is chosen (dateFragment is null or its arrival value is at
     * least 2). Non-car types satisfy the arrival side at once; Car and Private car need arrival
     * text with a tag, or the switch checked. The switch is read only after the type test fails,
     * so its null for other types is never used. Example: a Train with departure text and tag and
     * an arrival value of 5 is enabled even with an empty arrival.
     */
    final void updateSubmitState() {
        if (!CommonUtils.isBlank(departureCompanyField.getText().toString()) && departureCompanyField.getTag() != null && ((!"Car".equalsIgnoreCase(transportType) && !"Private car".equalsIgnoreCase(transportType))|| (!CommonUtils.isBlank(arrivalCompanyField.getText().toString()) && arrivalCompanyField.getTag() != null)|| sameAsPickedUpSwitch.isChecked()) && (dateFragment == null || dateFragment.getArrivalMillis() >= 2)) {
            notifyHostValidity(true);
        } else {

            notifyHostValidity(false);
        }
    }

    /**
     * Reports validity to whichever host implements FlightActionView, the parent fragment first;
     * if neither does, nothing happens.
     */
    private void notifyHostValidity(boolean isEnabled) {
        if (getParentFragment() instanceof FlightActionView) {
            ((FlightActionView) getParentFragment()).setValidationEnabled(isEnabled);
        } else if (getActivity() instanceof FlightActionView) {
            ((FlightActionView) getActivity()).setValidationEnabled(isEnabled);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get geocoder and use for address reverse
        this.geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // create connection to Google Places API
        Context appContext = getActivity().getApplicationContext();
        // enableAutoManage ties the connection to the activity's lifecycle under client id 0 and
        // sends failures to onConnectionFailed here; onDestroy undoes it.
        apiClient = new GoogleApiClient.Builder(appContext)
                .enableAutoManage(getActivity(), 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        // The two adapters share the client and the same filter but are separate, so each field
        // keeps its own predictions for the position lookups in onDeparturePlaceSelected and
        // onArrivalPlaceSelected.
        departureAdapter = new PlaceAutocompleteAdapter(appContext, apiClient,
                new AutocompleteFilter.Builder().setTypeFilter(59).build());
        departureCompanyField.setAdapter(departureAdapter);
        arrivalAdapter = new PlaceAutocompleteAdapter(appContext, apiClient,
                new AutocompleteFilter.Builder().setTypeFilter(59).build());
        arrivalCompanyField.setAdapter(arrivalAdapter);


        // Asks the host to read validity again now that the fields and adapters exist.
        if (getParentFragment() instanceof FlightActionView) {
            ((FlightActionView) getParentFragment()).refreshValidation();
        } else if (getActivity() instanceof FlightActionView) {
            ((FlightActionView) getActivity()).refreshValidation();
        }

        // Loads the pre-fill data on a background thread and applies it on the main thread. The
        // result holds the date pair at index 0 and, only when a transport was parsed, the
        // transport JSON at index 1.
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                return loadPrefilledData();
            }

            @Override
            protected void onPostExecute(Object[] outcome) {
                super.onPostExecute(outcome);
                // The activity may have gone while loading; in that case no view is touched.
                if (!isActivityUnavailable()) {
                    if (outcome != null) {
                        if (outcome.length > 0) {
                            // A null pair leaves the date fragment as it is.
                            final Date[] pre = (Date[]) outcome[0];
                            if (pre != null) {
                                dateFragment.showDates(
                                        pre[0].getTime(),
                                        pre[1].getTime(),
                                        true, appContext);
                            }
                        }
                        if (outcome.length > 1) {
                            // get current transport, if there is one
                            JSONObject transport = (JSONObject) outcome[1];

                            if (transport != null) {
                                // Putting the stored coordinates back into the tag matters:
                                // without them updateSubmitState keeps submission disabled even
                                // though the name is shown.
                                departureCompanyField.setText(CommonUtils.nullToEmpty(transport.optString("departure_airport")));
                                if (transport.has("departure_lat") && transport.has("departure_lng")) {
                                    final LatLng location = new LatLng(transport.optDouble("departure_lat"), transport.optDouble("departure_lng"));
                                   departureCompanyField.setTag(location);
                                }

                                // Follows how saving maps the confirmation field: transport_number
                                // for Train and Bus, the passenger's reservation_reference
                                // otherwise.
                                if ("Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType)) {
                                    confirmationField.setText(CommonUtils.nullToEmpty(transport.optString("transport_number")));
                                    if (transport.has("user_infos")) {
                                        JSONObject passenger = transport.optJSONObject("user_infos");
                                        if (passenger != null) {
                                            seatNumberField.setText(CommonUtils.nullToEmpty(passenger.optString("seat_number")));
                                            classNumberField.setText(CommonUtils.nullToEmpty(passenger.optString("transport_class")));
                                        }

                                    }
                                } else {
                                    // Without a user_infos key, the confirmation, seat and class
                                    // fields keep their current contents; a user_infos that is not
                                    // an object clears all three.
                                    if (transport.has("user_infos")) {
                                        JSONObject passenger = transport.optJSONObject("user_infos");
                                        if(passenger!=null && passenger.has("reservation_reference")){
                                            confirmationField.setText(CommonUtils.nullToEmpty(passenger.optString("reservation_reference")));
                                        }else{
                                            confirmationField.setText("");
                                        }
                                        if(passenger!=null){
                                            seatNumberField.setText(CommonUtils.nullToEmpty(passenger.optString("seat_number")));
                                            classNumberField.setText(CommonUtils.nullToEmpty(passenger.optString("transport_class")));
                                        }else{
                                            seatNumberField.setText("");
                                            classNumberField.setText("");
                                        }


                                    }
                                }
                                arrivalAddressField.setText(CommonUtils.nullToEmpty(transport.optString("arrival_address")));
                                departureAddressField.setText(CommonUtils.nullToEmpty(transport.optString("departure_address")));
                                arrivalCompanyField.setText(CommonUtils.nullToEmpty(transport.optString("arrival_airport")));
                                if (transport.has("arrival_lat") && transport.has("arrival_lng")) {
                                    final LatLng location = new LatLng(transport.optDouble("arrival_lat"), transport.optDouble("arrival_lng"));
                                    arrivalCompanyField.setTag(location);
                                }
                                if ("Car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
                                    // Checked only when both arrival keys exist and each one
                                    // matches its departure value ignoring case, e.g.
                                    // arrival_airport "A" with departure_airport "a" and equal
                                    // addresses.
                                    sameAsPickedUpSwitch.setChecked(transport.has("arrival_address") && transport.has("arrival_airport") && transport.optString("arrival_address").equalsIgnoreCase(transport.optString("departure_address")) && transport.optString("arrival_airport").equalsIgnoreCase(transport.optString("departure_airport")));
                                }
                                noteField.setText(CommonUtils.nullToEmpty(transport.optString("comments")));
                                carTypeField.setText(CommonUtils.nullToEmpty(transport.optString("transport_craft")));

                            }

                        }
                    }
                    // Runs even when loading failed, so the host always gets a state once loading
                    // ends.
                    updateSubmitState();
                }

            }


            // Parses the edited transport's departure and arrival timestamps. If KY_DATA is blank
            // or either parse fails, only the main voyage's dates are returned, so no transport
            // field is filled. A failure there as well returns null.
            private Object[] loadPrefilledData() {
                try {
                    // detect whether dates are already passed to the fragment
                    final String jsonData = getArguments().getString("KY_DATA");
                    if (!CommonUtils.isBlank(jsonData)) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            JSONObject transport = new JSONObject(jsonData);
                            final Date dateDepart = sdf.parse(transport.optString("departure"));
                            final Date dateArrival = sdf.parse(transport.optString("arrival"));
                            return new Object[]{new Date[]{dateDepart, dateArrival}, transport};
                        } catch (final Exception fail) {
                            // silently log the failure for debug purposes.
                            AppUtils.logError(fail, false);
                        }
                    }
                    // otherwise, fall back to the current voyage dates.
                    return new Object[]{VoyageQueries.loadMainVoyage(getDatabase()).dates};
                } catch (final Exception fail) {
                    AppUtils.logError(fail, false);
                    return null;
                }
            }
        }.execute();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Any date change runs validation again; the chosen value is read back from dateFragment.
     */
    @Override
    public final void onDateChosen(final long millis, boolean departure) {
        updateSubmitState();
    }


    /**
     * Runs when a place-id lookup for the arrival field finishes. On failure the buffer is
     * released and nothing changes; on success the first place's address, when not empty, replaces
     * the arrival address and its LatLng becomes the arrival field's tag.
     */
    final ResultCallback<PlaceBuffer> arrivalResultCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            final Place place = places.get(0);
            CharSequence address = place.getAddress();
            if (!AppUtils.isEmpty(address)) {
                arrivalAddressField.setText(address.toString());
            }
            // stores the coordinates in to TextView tag (ugly workaround)
            arrivalCompanyField.setTag(place.getLatLng());
            updateSubmitState();
            // Release resources when not needed anymore.
            places.release();
        }
    };

    /**
     * Does the same for the departure fields as arrivalResultCallback does for the arrival fields;
     * onDestroy sets this field to null.
     */
    ResultCallback<PlaceBuffer> departureResultCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            final Place place = places.get(0);
            CharSequence address = place.getAddress();
            if (!AppUtils.isEmpty(address)) {
                departureAddressField.setText(address.toString());
            }
            // stores the coordinates in to TextView tag (ugly workaround)
            departureCompanyField.setTag(place.getLatLng());
            updateSubmitState();
            // Release resources when not needed anymore.
            places.release();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Once the activity is gone, validation is skipped.
        if (isActivityUnavailable()) {
            return;
        }
        updateSubmitState();
    }

    // Re-evaluates whether the form can be submitted.
    public final void refreshValidity() {
        updateSubmitState();
    }

    // Resolves the place details of the selected departure suggestion.
    void onDeparturePlaceSelected(int position) {
        // Does nothing after onDestroy has cleared the adapter, or when the position has no
        // prediction; the lookup result goes to departureResultCallback.
        PlaceAutocompleteAdapter adapter = departureAdapter;
        if (adapter != null) {
            AutocompletePrediction prediction = adapter.getPrediction(position);
            if (prediction != null) {
                String placeId = prediction.getPlaceId();
                Places.GeoDataApi.getPlaceById(apiClient, placeId).setResultCallback(departureResultCallback);
            }
        }
    }

    // Resolves the place details of the selected arrival suggestion.
    void onArrivalPlaceSelected(int position) {
        // The lookup result goes to arrivalResultCallback.
        PlaceAutocompleteAdapter adapter = arrivalAdapter;
        if (adapter != null) {
            String placeId = adapter.getPrediction(position).getPlaceId();
            Places.GeoDataApi.getPlaceById(apiClient, placeId).setResultCallback(arrivalResultCallback);
        }
    }

    /**
     * Clearing removes both the coordinates and the filled-in address, so submission stays
     * disabled until a new place is picked.
     */
    void onDepartureCleared() {
        departureCompanyField.setTag(null);
        departureAddressField.clear();
        updateSubmitState();
    }

    /**
     * Only empty text clears the tag; changing a name to another non-empty value keeps the earlier
     * place's coordinates.
     */
    void onDepartureTextChanged(Editable editable) {
        if (AppUtils.isEmpty(editable)) {
            departureCompanyField.setTag(null);
        }
        updateSubmitState();
    }

    void onArrivalCleared() {
        arrivalCompanyField.setTag(null);
        arrivalAddressField.clear();
        updateSubmitState();
    }

    void onArrivalTextChanged(Editable editable) {
        if (AppUtils.isEmpty(editable)) {
            arrivalCompanyField.setTag(null);
        }
        updateSubmitState();
    }

    // The arrival section is hidden while the drop-off equals the pick-up.
    static void updateArrivalVisibility(View arrivalLayout, boolean sameAsPickUp) {
        arrivalLayout.setVisibility(sameAsPickUp ? View.GONE : View.VISIBLE);
    }

    /**
     * sameAsPickedUpSwitch is assigned only for Car and Private car, so this needs one of those
     * types.
     */
    void toggleSameAsPickUp() {
        SwitchButton switchButton = sameAsPickedUpSwitch;
        switchButton.setChecked(!switchButton.isChecked());
    }

}
