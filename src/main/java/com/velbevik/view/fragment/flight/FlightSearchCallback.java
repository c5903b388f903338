/*
 * WaitingButton task for the flight search. shouldRun requires a complete form and a network
 * connection. onStart locks the inputs. compute calls TransportApi.searchFlights with the form's
 * carrier, number and yyyy-MM-dd date. isSuccess unlocks the inputs and branches on the number of
 * flights found. It always returns false, so the button is ready for another search.
 */
package com.velbevik.view.fragment.flight;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;

import org.json.JSONArray;

/**
 * The Search button's task of FlightSearchDialog: looks the entered flight up (TransportApi.searchFlights)
 * and shows the one found (SearchFlightResultDialog, to add it with reservation details), a list to
 * choose from when several match, or "Cannot find flight".
 */
final class FlightSearchCallback implements WaitingButton.WaitingTask<ApiResult<String>> {

    private final FlightSearchFragment fragment;

    FlightSearchCallback(FlightSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldRun() {
        // The && order matters: getActivity is checked before the cast, and ensureNetwork runs
        // only for a complete form.
        return fragment.getActivity() != null && fragment.isComplete()
                && ((BaseMtripActivity) fragment.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public void onStart() {
        fragment.setInputEnabled(false);
    }

    @Override
    public ApiResult<String> compute() {
        // compute reads the form again at run time, so the values are the ones present when the
        // task runs, not when it was created.
        return TransportApi.searchFlights(fragment.getActivity().getApplicationContext(),
                fragment.getCarrier(), fragment.getFlightNumber(), fragment.getDepartureDate());
    }

    @Override
    public boolean isSuccess(ApiResult<String> result) {
        // If the activity is no longer available, the result is dropped and the inputs stay
        // disabled.
        if (fragment.isActivityUnavailable()) {
            return false;
        }
        fragment.setInputEnabled(true);
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
        try {
            // A null result, or a failure with a status below 400, is shown as a connection error;
            // a 404 instead falls through to an empty array and "Cannot find flight".
            if (result == null || (!result.isSuccess() && result.statusCode < 400)) {
                AppNavigator.showErrorDialogOnly(activity, fragment.getString(
                        R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                        "support@app.example"));
                return false;
            }
            // The body is parsed only for a successful, non-blank response; anything else counts
            // as zero flights.
            JSONArray flights = result.isSuccess() && !CommonUtils.isBlank(result.body)
                    ? new JSONArray(result.body) : new JSONArray();
            if (flights.length() == 0) {
                AppNavigator.showErrorDialogOnly(activity, fragment.getString(R.string.Cannot_find_flight));
            } else if (flights.length() == 1) {
                // Opening on the child manager makes this form the parent of the result and list
                // dialogs.
                SearchFlightResultDialog.showFlightDialog(fragment.getChildFragmentManager(),
                        flights.getJSONObject(0).toString(), false);
            } else {
                FlightListFragment.showFlights(fragment.getChildFragmentManager(), flights.toString());
            }
        } catch (Exception e) {
            // Malformed JSON or any other failure while branching is logged and shown as "Cannot
            // find flight".
            AppUtils.logException(e, false);
            AppNavigator.showErrorDialogOnly(activity, fragment.getString(R.string.Cannot_find_flight));
        }
        // the button comes back, so another flight can be searched
        return false;
    }
}
