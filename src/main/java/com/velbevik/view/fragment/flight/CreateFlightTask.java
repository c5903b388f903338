/*
 * Creates a new flight item on the server from a flight JSON shown in SearchFlightResultDialog
 * plus four user-entered fields, as a WaitingButton task. shouldRun checks the network through the
 * hosting activity, and onStart locks the fields. compute builds and sends the create request,
 * then refreshes the current voyage. isSuccess acts on the result through the dialog and unlocks
 * the fields.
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

final class CreateFlightTask implements WaitingButton.WaitingTask {
	/**
	 * Hosting dialog; it supplies the activity for the network check, the API context and the
	 * error dialogs, and it is dismissed on success.
	 */
	final SearchFlightResultDialog dialog;
	/**
	 * Form fields read by buildRequest; onStart disables them and handleResponse's finally block
	 * enables them again.
	 */
	final EditTextMtrip resEt;
	final EditTextMtrip refEt;
	final EditTextMtrip classEt;
	final EditTextMtrip comsTV;
	/**
	 * Raw search-result flight, handed unchanged to VoyageSyncHelper.buildFlightTransport.
	 */
	final JSONObject flight;

	CreateFlightTask(SearchFlightResultDialog dialog, EditTextMtrip resEt,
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
	public boolean isSuccess(Object input) {
		// The cast expects what compute returned, an ApiResult<String> or null; a null leads to
		// the connection-error branch in handleResponse.
		return handleResponse((ApiResult<String>) input);
	}

	@Override
	public Object compute() {
		return buildRequest();
	}

	@Override
	public boolean shouldRun() {
		// Passes the message id to show when offline; the cast requires the dialog's activity to
		// be a BaseMtripActivity.
		return ((BaseMtripActivity)dialog.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
	}

	@Override
	public void onStart() {
		// Locks the form so its text cannot change while the request runs.
		resEt.setEnabled(false);
		refEt.setEnabled(false);
		classEt.setEnabled(false);
		comsTV.setEnabled(false);
	}

	private ApiResult<String> buildRequest() {
		try {
    		String classStr = classEt.getText().toString();
    		String seat_number = refEt.getText().toString();
    		
    		JSONArray travelers_details = new JSONArray();
    		// If class and seat are both blank, one empty object still goes in, so
    		// travelers_details holds exactly one entry. Otherwise both keys are written even when
    		// one is blank, e.g. class "Economy" with seat "" gives
    		// {"class":"Economy","seat_number":""}.
    		if (CommonUtils.isBlank(classStr) && CommonUtils.isBlank(seat_number)) travelers_details.put(new JSONObject());
			else {
				JSONObject udetails = new JSONObject();
				udetails.put("class", classStr);
				udetails.put("seat_number", seat_number);
				travelers_details.put(udetails);
			}
    		
    		String comment = comsTV.getText().toString();
    		
    		
    		dialog.prepareRequest();
    		
			// The reservation text is sent as typed, blank or not; UpdateFlightTask instead leaves
			// blank values out.
			JSONObject transportReq = VoyageSyncHelper.buildFlightTransport(this.flight, comment, resEt.getText().toString(), travelers_details);
    		
			ApiResult<String>  apiRes = TransportApi.createTransport(dialog.getActivity().getApplicationContext(), 
					transportReq);  			
	    			
			// -1 asks for the current voyage, which the new item joins; the refresh runs whatever
			// the result.
			VoyageSyncHelper.refreshVoyage(-1, (BaseMtripActivity)dialog.getActivity());
			
			// If any step above throws, the error is reported and null is returned, which
			// handleResponse shows as a failed connection.
			return apiRes;
		} catch (Exception e) {
			AppUtils.handleError(e, true);
		}
		return null;
	}	

	private boolean handleResponse(ApiResult<String> results) {
		// Stops before any UI work once the activity is gone, since the casts and getString calls
		// below need it.
		if(dialog.isActivityGone()){
			return false;
		}
		
		try {
			// A successful result closes the picker and dismisses the dialog, and a result that is
			// not a success shows the cannot-find-flight message. A null result, from an exception
			// in buildRequest, shows the connection message with the support address.
			if (results != null && results.isSuccess()) {    			
				// The parent fragment is tried before the activity, so at most one of them is told
				// the picker is done.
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
    	} 
		catch (Exception e) {
			AppNavigator.showErrorDialogOnly((BaseMtripActivity) dialog.getActivity(), dialog.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));

			AppUtils.handleError(e, false);
        } 
		finally {
        	// Runs on every path through the try, so the fields locked in onStart come back even
        	// after an exception.
        	if (resEt != null) resEt.setEnabled(true); 
    		if (refEt != null) refEt.setEnabled(true); 
    		if (classEt != null) classEt.setEnabled(true); 
    		if (comsTV != null) comsTV.setEnabled(true);        		
        }
		
		// Always false; the outcome is acted on here rather than reported to the caller.
		return false;
	}
}
