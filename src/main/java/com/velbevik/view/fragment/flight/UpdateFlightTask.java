/*
 * Sends the user's edits for an existing flight item to the server as a WaitingButton task,
 * following the same cycle as CreateFlightTask. compute builds a partial update body from the
 * fields, sends it with the voyage and item ids taken from the flight JSON, then refreshes that
 * voyage. isSuccess notifies the listeners and dismisses the dialog, or shows an error, and always
 * unlocks the fields.
 */
package com.velbevik.view.fragment.flight;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateFlightTask implements WaitingButton.WaitingTask {
	final SearchFlightResultDialog dialog;
	final EditTextMtrip resEt;
	final EditTextMtrip refEt;
	final EditTextMtrip classEt;
	final EditTextMtrip comsTV;
	/**
	 * Stored flight item; supplies voyage_id and id for the update call.
	 */
	final JSONObject flight;

	UpdateFlightTask(SearchFlightResultDialog dialog, EditTextMtrip resEt,
			EditTextMtrip refEt, EditTextMtrip classEt, EditTextMtrip comsTV,
			JSONObject flight) {
		this.dialog = dialog;
		this.resEt = resEt;
		this.refEt = refEt;
		this.classEt = classEt;
		this.comsTV = comsTV;
		this.flight = flight;
	}

	@Override
	public void onStart() {
		// Locked until the finally block in handleResponse.
		resEt.setEnabled(false);
		refEt.setEnabled(false);
		classEt.setEnabled(false);
		comsTV.setEnabled(false);		
	}

	@Override
	public boolean isSuccess(Object input) {
		// The cast expects compute's ApiResult<String> or null; null shows the connection-error
		// message.
		return handleResponse((ApiResult<String>) input);
	}
	
	@Override
	public Object compute() {
		return buildRequest();
	}

	@Override
	public boolean shouldRun() {
		return ((BaseMtripActivity)dialog.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
	}
	
	private ApiResult<String> buildRequest() {
		try {
    		String classStr = classEt.getText().toString();
    		String seat_number = refEt.getText().toString();
    		
    		JSONArray travelers_details = new JSONArray();
    		// Always exactly one entry: an empty object when class and seat are both blank,
    		// otherwise both keys even if one is blank.
    		if (CommonUtils.isBlank(classStr) && CommonUtils.isBlank(seat_number)) travelers_details.put(new JSONObject());
			else {
				JSONObject udetails = new JSONObject();
				udetails.put("class", classStr);
				udetails.put("seat_number", seat_number);
				travelers_details.put(udetails);
			}
    		
    		String comment = comsTV.getText().toString();
    		
    		JSONObject data = new JSONObject();
    		// A blank comment or reservation reference is left out of the body, while
    		// travelers_details is always sent.
    		if (!CommonUtils.isBlank(comment)) data.put("comments", comment);
    		if (!CommonUtils.isBlank(resEt.getText().toString())) data.put("reservation_reference", resEt.getText().toString());
			data.put("travelers_details", travelers_details);
    		
			// optInt gives 0 when the key is missing or not numeric, so such a flight is sent with
			// id 0.
			int voyageId = flight.optInt("voyage_id");
			int itemId = flight.optInt("id");

			ApiResult<String> apiRes = TransportApi.updateTransport(dialog.getActivity().getApplicationContext(),
					data, voyageId, itemId);
			

			// Refreshes the item's own voyage after the update call, whatever its result.
			VoyageSyncHelper.refreshVoyage(flight.optInt("voyage_id"), (BaseMtripActivity)dialog.getActivity());
			return apiRes;   
		} catch (Exception e) {
			AppUtils.handleError(e, true);
		}
		// Reached only after a caught exception; handleResponse shows null as a connection
		// failure.
		return null;
	}
		
	private boolean handleResponse(ApiResult<String> results) {

		if(dialog.isActivityGone()){
			return false;
		}
			
		try {
			if (results != null && results.isSuccess()) {    			
				// Only this update path tells an activity implementing FlightDialogListener
				// through onSearchRequested2, before the picker is closed.
				if (dialog.getActivity() instanceof FlightSearchDialog.FlightDialogListener) {
					FlightSearchDialog.FlightDialogListener act = (FlightSearchDialog.FlightDialogListener) dialog.getActivity();
					act.onSearchRequested2();					
				}	
				
				// The parent fragment is tried before the activity, so at most one of them gets
				// onPickerCancelled.
				if (dialog.getParentFragment() instanceof FlightListFragment.FlightPickerListener) {
					((FlightListFragment.FlightPickerListener) dialog.getParentFragment()).onPickerCancelled();
				} 
				else if (dialog.getActivity() instanceof FlightListFragment.FlightPickerListener) {
					((FlightListFragment.FlightPickerListener) dialog.getActivity()).onPickerCancelled();
				}
    			
    			dialog.dismiss();
    		} else if (results != null) {				
				AppNavigator.showErrorDialogOnly((BaseMtripActivity) dialog.getActivity(), dialog.getString(R.string.Cannot_find_flight));				
			}   
    		else {                			
    			AppNavigator.showErrorDialogOnly((BaseMtripActivity) dialog.getActivity(), dialog.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));
    		}
    	} catch (Exception e) {
    		AppNavigator.showErrorDialogOnly((BaseMtripActivity) dialog.getActivity(), dialog.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));
    		
    		AppUtils.handleError(e, false);
        } finally {
        	// Runs after success, failure or exception, undoing the lock from onStart.
        	if (resEt != null) resEt.setEnabled(true); 
    		if (refEt != null) refEt.setEnabled(true); 
    		if (classEt != null) classEt.setEnabled(true); 
    		if (comsTV != null) comsTV.setEnabled(true);        		
        }
		// Always false; the result is handled here rather than reported through the return value.
		return false;
	}

	
}
