/*
 * Full-screen dialog that shows one flight from a JSON string and lets the user enter reservation,
 * seat, class and comments before saving. showFlightDialog passes the JSON text and a from_edit
 * flag as arguments, and onCreateView parses it. In edit mode it reads a stored item's snake_case
 * keys, pre-fills the fields and wires UpdateFlightTask. In create mode it reads a search result's
 * camelCase keys with nested airport and carrier objects, and wires CreateFlightTask. An exception
 * outside the two inner try blocks dismisses the dialog.
 */
package com.velbevik.view.fragment.flight;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Single flight view
 */
public class SearchFlightResultDialog extends DialogResultHelper {

    /**
     * Removes any dialog already shown under the same tag first; the tag is the class's
     * toString(), e.g. "class com.velbevik.view.fragment.flight.SearchFlightResultDialog".
     */
    public static void showFlightDialog(FragmentManager fm, String message, boolean fromEdit) {
        dismissByTag(fm, SearchFlightResultDialog.class.toString());
        SearchFlightResultDialog frag = new SearchFlightResultDialog();
        frag.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle extras = new Bundle();
        // message is the flight JSON text parsed in onCreateView; fromEdit chooses between the
        // stored-item layout with UpdateFlightTask and the search-result layout with
        // CreateFlightTask.
        extras.putString("mess", message);
        extras.putBoolean("from_edit", fromEdit);
        
        frag.setArguments(extras);
        frag.show(fm, SearchFlightResultDialog.class.toString());
    }
    
    /**
     * Runs on CreateFlightTask's worker thread just before the transport request is built; the
     * request needs nothing from the dialog beyond the fields the task already holds.
     */
    final void prepareRequest() {
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("Search flight result");
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Stays null if parsing or inflation fails; the dialog is then dismissed and null is
    	// returned.
    	View view = null;
        try {

        	// Parsed before inflation, so a malformed message throws before any view exists.
        	JSONObject rootObj = new JSONObject(getArguments().getString("mess"));
        	
        	view = inflater.inflate(R.layout.search_flight_result_dialog, container);
        	
        	// Edit mode: the flight is a stored item whose keys are snake_case and whose cities
        	// sit at the top level.
        	if (getArguments().getBoolean("from_edit")) {
        		//// Edit a flight
        		((TextView) view.findViewById(R.id.validateBtn)).setText(R.string.Save);
        		
            	try {
    				getActivity().getApplicationContext();
    			
    				EditTextMtrip resEt = (EditTextMtrip) view.findViewById(R.id.reservationETM);
    				EditTextMtrip refEt = (EditTextMtrip) view.findViewById(R.id.seatRefTV);
    				EditTextMtrip classEt = (EditTextMtrip) view.findViewById(R.id.classRefTV);
    				EditTextMtrip comsTV = (EditTextMtrip) view.findViewById(R.id.commentsTV);
    				
    				WaitingButton wb = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
    				// The update task keeps the same field references and the stored flight, from
    				// which it later reads voyage_id and id.
    				wb.setWaitingTask(new UpdateFlightTask(this, resEt, refEt, classEt, comsTV, rootObj));
    				
    				//// SUB TITLE
    				String depCity = rootObj.optString("departure_city");
    				String arrCity  = rootObj.optString("arrival_city");

    				boolean hasDepCity = !CommonUtils.isBlank(depCity);
    				boolean hasArrCity  = !CommonUtils.isBlank(arrCity);
    				
    				TextView departureTitleTV =  (TextView) view.findViewById(R.id.departureTitleTV);
    				TextView arrivalTitleTV =  (TextView) view.findViewById(R.id.arrivalTitleTV);
				
    				// Each title shows its city or an empty string, so one side can be blank while
    				// the other is filled.
    				if (hasDepCity && hasArrCity) {
						departureTitleTV.setText(depCity);
						arrivalTitleTV.setText(arrCity);
					} else if (hasDepCity) {
						departureTitleTV.setText(depCity);
						arrivalTitleTV.setText("");
					} else if (hasArrCity) {
						departureTitleTV.setText("");
						arrivalTitleTV.setText(arrCity);
					} else {
						arrivalTitleTV.setText("");
						departureTitleTV.setText("");
					}

					TextView depCodeTV = (TextView) view.findViewById(R.id.codeDepartureTitleTV);
					
					// Hidden first and shown only when a non-blank IATA code is found.
					depCodeTV.setVisibility(View.GONE);
					// optJSONObject returns null for a missing key or a JSON null value, in which
					// case the departure code stays hidden.
					if (rootObj.optJSONObject("transport_departure_airport") != null) {
						JSONObject aptDep = rootObj.optJSONObject("transport_departure_airport");
						String depIata = aptDep.optString("iata");
						if (!CommonUtils.isBlank(depIata)) {
							depCodeTV.setVisibility(View.VISIBLE);
							depCodeTV.setText(depIata);
						}
					}
					
					TextView arrCodeTV = (TextView) view.findViewById(R.id.codeArrivalTitleTV);
					arrCodeTV.setVisibility(View.GONE);
					if (rootObj.has("transport_arrival_airport")) {
						JSONObject aptArr = rootObj.optJSONObject("transport_arrival_airport");
						String arrIata = aptArr.optString("iata");
						if (!CommonUtils.isBlank(arrIata)) {
							arrCodeTV.setVisibility(View.VISIBLE);
							arrCodeTV.setText(arrIata);
						}
					}
					
					// Stored-item times have seconds precision with no fraction or zone suffix and
					// are read in the device's default time zone.
					SimpleDateFormat tmpDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");				
					SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
					gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

					DateFormat dateFormatter = AppUtils.getDateFormat(getActivity().getApplicationContext());
					
					DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
					// optString gives "" for a missing key, which parse rejects with a
					// ParseException, so a missing departure skips the rest of this branch through
					// the inner catch.
					Date dpTime = tmpDateFormat.parse(rootObj.optString("departure"));
					
					TextView dpDate = (TextView) view.findViewById(R.id.dateDepartureTV);
					// Shown as the app's date format, then a space, then the locale's short time.
					String tmp = String.format("%s %s", dateFormatter.format(dpTime), timeFormatter.format(dpTime));
					dpDate.setText(tmp);
					
					Date arTime = tmpDateFormat.parse(rootObj.optString("arrival"));
					TextView arDate = (TextView) view.findViewById(R.id.dateArrivalTV);
					tmp = String.format("%s %s", dateFormatter.format(arTime), timeFormatter.format(arTime));
					arDate.setText(tmp);

					
					String ICON_BASE_URL = "https://cdn.app.example/assets/images/manage/airline-logos-small/";
					ImageView logo = (ImageView) view.findViewById(R.id.hearderTransportLogoIV);
					String icon = rootObj.optString("airline_code");
					String iconUrl =  ICON_BASE_URL + icon + ".png";

					if (!CommonUtils.isBlank(iconUrl)) {
						// Takes the text between the last '/' and the last '.', which is the
						// airline code, and lowercases it; e.g. code "AB" gives the cache name
						// "picture_company_logo_img_ab.png".
						icon = iconUrl.substring(iconUrl.lastIndexOf("/")+1, iconUrl.lastIndexOf(".")).toLowerCase();
						icon = "picture_company_logo_img_" + icon + ".png";
						// The loader gets the cache file name, the remote URL, the target view and
						// the app's graphics directory.
						ImageLoader.loadImage(icon, iconUrl,logo, StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath());
					} else {
						view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
					}
					
					String comp = rootObj.optString("airline_company");
					boolean hasComp = !CommonUtils.isBlank(comp);
					
					String num = rootObj.optString("airline_code");
					String flightNumber = rootObj.optString("flight_number");
					
					// Joins code and number with a space when both exist, e.g. "AB" and "123" give
					// "AB 123"; otherwise the number alone is used, even if blank.
					if (!CommonUtils.isBlank(num) && !CommonUtils.isBlank(flightNumber)) num += " " + flightNumber;
					else num = flightNumber;
					
					boolean hasNum = !CommonUtils.isBlank(num);
					
					// Fills both labels, hides the whole row when both are blank, or hides only
					// the missing one.
					if (hasComp && hasNum) {
						TextView tv = (TextView) view.findViewById(R.id.transporNumberValueTV);
						tv.setText(num);
						
						tv = (TextView) view.findViewById(R.id.companyValueTV);
						tv.setText(comp);
					} else if (CommonUtils.isBlank(comp) && CommonUtils.isBlank(num)) {
						view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
					} else if (hasComp) {
						view.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
						TextView tv = (TextView) view.findViewById(R.id.companyValueTV);
						tv.setText(comp);
					} else if (hasNum) {					
						view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);					
						TextView tv = (TextView) view.findViewById(R.id.transporNumberValueTV);
						tv.setText(num);
					}
					
					
					if (getArguments().getBoolean("from_edit")) {
						// The top-level reservation reference is the fallback; a non-blank one
						// inside user_infos replaces it.
						resEt.setText(CommonUtils.nullToEmpty(rootObj.optString("reservation_reference")));

						if (rootObj.has("user_infos")) {
							JSONObject userInfos = rootObj.optJSONObject("user_infos");
							
							String resRef = userInfos.optString("reservation_reference");
							if (!CommonUtils.isBlank(resRef)) {
								resEt.setText(resRef);
							}

							// The class comes from the transport_class key here, while both tasks
							// send it back under "class".
							refEt.setText(CommonUtils.nullToEmpty(userInfos.optString("seat_number")));
							classEt.setText(CommonUtils.nullToEmpty(userInfos.optString("transport_class")));
						}
						
						
						comsTV.setText(CommonUtils.nullToEmpty(rootObj.optString("comments")));
					}
            	} catch (Exception e) {
            		AppUtils.handleError(e, false);
            	}
            	
        	} else {       		
        		//// Create a new flight
        		((TextView) view.findViewById(R.id.validateBtn)).setText(R.string.Add);
            	
        		try {
        			EditTextMtrip resEt = (EditTextMtrip) view.findViewById(R.id.reservationETM);
    				EditTextMtrip refEt = (EditTextMtrip) view.findViewById(R.id.seatRefTV);
    				EditTextMtrip classEt = (EditTextMtrip) view.findViewById(R.id.classRefTV);
    				EditTextMtrip comsTV = (EditTextMtrip) view.findViewById(R.id.commentsTV);
    				
    				WaitingButton wb = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
    				// The create task keeps the whole search result and sends it to
    				// VoyageSyncHelper.buildFlightTransport.
    				CreateFlightTask waitingTask = new CreateFlightTask(this, resEt, refEt, classEt, comsTV, rootObj);
    				wb.setWaitingTask(waitingTask);
	
					//// SUB TITLE
					JSONObject departureAirpobj = rootObj.optJSONObject("departureAirport");
					String depCity  = departureAirpobj.optString("city");
					
					JSONObject arrivalAirpobj = rootObj.optJSONObject("arrivalAirport");
					String arrCity  = arrivalAirpobj.optString("city");

					boolean hasDepCity = !CommonUtils.isBlank(depCity);
					boolean hasArrCity  = !CommonUtils.isBlank(arrCity);
					
					TextView departureTitleTV =  (TextView) view.findViewById(R.id.departureTitleTV);
					TextView arrivalTitleTV =  (TextView) view.findViewById(R.id.arrivalTitleTV);
				
					if (hasDepCity && hasArrCity) {
						departureTitleTV.setText(depCity);
						arrivalTitleTV.setText(arrCity);
					} else if (hasDepCity) {
						departureTitleTV.setText(depCity);
						arrivalTitleTV.setText("");
					} else if (hasArrCity) {
						departureTitleTV.setText("");
						arrivalTitleTV.setText(arrCity);
					} else {
						arrivalTitleTV.setText("");
						departureTitleTV.setText("");
					}

					TextView depCodeTV = (TextView) view.findViewById(R.id.codeDepartureTitleTV);
					
					depCodeTV.setVisibility(View.GONE);
					String depIata = departureAirpobj.optString("iata");
					if (!CommonUtils.isBlank(depIata)) {
						depCodeTV.setVisibility(View.VISIBLE);
						depCodeTV.setText(depIata);
					}
					
					TextView arrCodeTV = (TextView) view.findViewById(R.id.codeArrivalTitleTV);
					arrCodeTV.setVisibility(View.GONE);
					String arrIata = arrivalAirpobj.optString("iata");
					if (!CommonUtils.isBlank(arrIata)) {
						arrCodeTV.setVisibility(View.VISIBLE);
						arrCodeTV.setText(arrIata);
					}

					// Search-result times carry milliseconds, so this pattern adds the .SSS suffix
					// that the edit branch lacks.
					SimpleDateFormat tmpDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
					SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					// Used only for the separate departure field near the end of this branch, read
					// as GMT without milliseconds.
					gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					DateFormat dateFormatter = AppUtils.getDateFormat(getActivity().getApplicationContext());
					
					DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
					
					
					String departureT = rootObj.optString("departureTime");
					
					Date dpTime = tmpDateFormat.parse(departureT);
					TextView dpDate = (TextView) view.findViewById(R.id.dateDepartureTV);
					String tmp = String.format("%s %s", dateFormatter.format(dpTime), timeFormatter.format(dpTime));
					dpDate.setText(tmp);
					
					String arrivalT = rootObj.optString("arrivalTime");
					Date arTime = tmpDateFormat.parse(arrivalT);
					TextView arDate = (TextView) view.findViewById(R.id.dateArrivalTV);
					tmp = String.format("%s %s", dateFormatter.format(arTime), timeFormatter.format(arTime));
					arDate.setText(tmp);
														    			           										
					JSONObject carrierObj = rootObj.optJSONObject("carrier");
					
					String icon = carrierObj.optString("iata");
					// The icon name is the carrier's IATA code plus ".png" in its original case,
					// e.g. "AB" gives the cache name "picture_company_logo_img_AB.png", unlike the
					// lowercased name in edit mode.
					icon += ".png";
					
					String ICON_BASE_URL = "https://cdn.app.example/assets/images/manage/airline-logos-small/";
					String iconUrl =  ICON_BASE_URL + icon ;
					ImageView logo = (ImageView) view.findViewById(R.id.hearderTransportLogoIV);
					if (!CommonUtils.isBlank(iconUrl)) {
						icon = "picture_company_logo_img_" + icon;
						ImageLoader.loadImage(icon, iconUrl,logo, StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath());
					} else {
						view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
					}
					
					String comp = carrierObj.optString("name");
					boolean hasComp = !CommonUtils.isBlank(comp);
					
					// The carrier IATA code also serves as the prefix of the displayed flight
					// number.
					String num = carrierObj.optString("iata");
					String flightNumber = rootObj.optString("flightNumber");
					
					if (!CommonUtils.isBlank(num) && !CommonUtils.isBlank(flightNumber)) num += " " + flightNumber;
					else num = flightNumber;
					
					boolean hasNum = !CommonUtils.isBlank(num);
					
					if (hasComp && hasNum) {
						TextView tv = (TextView) view.findViewById(R.id.transporNumberValueTV);
						tv.setText(num);
						
						tv = (TextView) view.findViewById(R.id.companyValueTV);
						tv.setText(comp);
					} else if (CommonUtils.isBlank(comp) && CommonUtils.isBlank(num)) {
						view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
					} else if (hasComp) {
						view.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
						TextView tv = (TextView) view.findViewById(R.id.companyValueTV);
						tv.setText(comp);
					} else if (hasNum) {					
						view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);					
						TextView tv = (TextView) view.findViewById(R.id.transporNumberValueTV);
						tv.setText(num);
					}   		    				
    				
					
					// A non-blank departure value replaces the departure label with the date
					// alone, dropping the time set above. A parse failure is reported and leaves
					// the earlier label.
					String depart = rootObj.optString("departure");
					if (!CommonUtils.isBlank(depart)) {
						try {
							Date departureTime = gmtDateFormat.parse(depart);
							
							long departureTimeMillis = departureTime.getTime();
							// Only an instant more than 1 ms after the epoch replaces the label; 0
							// or earlier keeps the date-and-time text.
							if(departureTimeMillis > 1)
							    ((TextView) view.findViewById(R.id.dateDepartureTV)).setText(dateFormatter.format(departureTimeMillis));
						} catch (Exception e) {
		            		AppUtils.handleError(e, false);
		            	}
					}
					
    			} catch (Exception e) {
            		AppUtils.handleError(e, false);
            	}
        	}
        	
        	// Wired after both mode blocks, so the back button still closes the dialog when their
        	// inner catches have stopped filling fields.
        	view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(SearchFlightResultDialog.this));	

            
        } catch (Exception e) {
    		AppUtils.handleError(e, false);
    		// Reached when parsing the JSON, inflating or wiring the back button fails; null is
    		// then returned as the view.
    		SearchFlightResultDialog.this.dismiss();
    	}
        
        return view;    
	}

}
