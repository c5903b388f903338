/*
 * Shows one accommodation entry as a full-screen dialog built from a JSON string passed under the
 * "mess" argument. onViewCreated parses that JSON once and fills the header image, stay details,
 * contact buttons and credits. It keeps the name, address, contact fields, local_id and a resolved
 * Location in fields, which the click, result and location callbacks read later. updateHeaderAlpha
 * recolours the banner and its four buttons from a scroll offset; the parallax scroll view reports
 * to this fragment as its scroll listener. onClick dispatches every action; onResult2,
 * onLocationResult and onRequestPermissionsResult finish the map and directions flows.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.AccommodationApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.navigation.AirportNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.AppConstants;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;
import com.velbevik.view.fragment.accommodation.TravelEditor;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.TransportShareDialog;
import com.velbevik.view.fragment.map.LocationMapDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccommodationDialog extends TravelHeaderFragment implements View.OnClickListener, DialogResultHelper.ResultListener {

	/**
	 * Builds the dialog, stores the raw JSON under "mess" and shows it straight away, so callers
	 * get back a dialog that is already showing.
	 */
	public static AccommodationDialog newInstance(FragmentManager fragmentManager, String mess) {
		// The dismiss uses the same "loading" tag that show uses below, so whatever
		// DialogResultHelper finds under that tag is asked to close before this dialog takes the
		// tag.
		DialogResultHelper.dismissByTag(fragmentManager, "loading");
		AccommodationDialog alertDialogF = new AccommodationDialog();
		alertDialogF.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle newData = new Bundle();
		newData.putString("mess", mess);
		newData.putBoolean("from_edit", false);
		// With this false, onActivityCreated never calls onEditClosed on the host activity for
		// dialogs built here.
		newData.putBoolean("closePreviousParentFragment", false);
		newData.putBoolean("takeFirstCurrentDayNumber", true);
		alertDialogF.setArguments(newData);
		alertDialogF.show(fragmentManager, "loading");
		return alertDialogF;
	}

	@Override
	protected void updateHeaderAlpha(int toY) {
		// The button and banner fields are only bound in onViewCreated and cleared in onDestroy,
		// so a scroll reported outside that window returns here without touching any view.
		if (isActivityGone() || stateColors == null || bannerView == null
				|| shareButton == null || editButton == null || backButton == null
				|| deleteButton == null){
			return;
		}
		// the banner fades in and the button shadows fade out while scrolling down
	    final int diff = backButton.getHeight();
	    final int minY = 0;
	    // The back button's height sets the fade distance: with a 48 px button, maxY is 192 and
	    // the banner is fully opaque once the scroll offset reaches 192.
	    final int maxY = diff * 4;
	    // Banner alpha grows linearly with the offset and is clamped to 0..255; with maxY 192, an
	    // offset of 96 gives 96/192*255 = 127.
	    int alpha = Math.max(minY, Math.min(255, (int)(Math.min(toY, maxY)/(float)maxY*255)));
        // The offset is clamped to at least 60 and at most maxY/2, then inverted. With maxY 192,
        // offset 0 becomes 60, 60/96*255 = 159 and color = 96; offset 96 or more gives color = 0.
        // Button shadows are therefore gone by half the fade distance.
        int color = 255 - (int)(Math.min(Math.max(toY, 60),maxY/2)/(float)(maxY/2)*255);
        int shadowColor = Math.max(minY, Math.min(127, color));
        int textColor = Math.max(minY, Math.min(255, color));
        bannerView.setBackgroundColor(Color.argb(alpha, topBarRed, topBarGreen, topBarBlue));
        final ColorStateList colorStateList2;
        // While the banner is under half opaque, the default text stays white and fades with
        // textColor, never below alpha 35. Only the third colour changes; the pressed and light
        // grey entries stay fixed.
        if (alpha < 127){
        	colorStateList2 = new ColorStateList(stateColors , new int[]{pressedTextColor, lightGreyColor, Color.argb(Math.max(35, textColor), 255, 255, 255)});
            
        } else {
    	    final int minY2 = 0;
    	    final int maxY2 = diff * 4;
    	    // Once the banner is mostly opaque, the text switches to the bottom-bar colour and
    	    // grows back in from the remaining distance. With maxY2 192, offset 96 gives color2 =
    	    // 0, so alpha is 30. Any offset within 60 of maxY2 gives 60/96*255 = 159, so color2 is
    	    // 96.
    	    int color2 = 255 - Math.max(minY2, Math.min(255, (int)(Math.min(Math.max(maxY2-toY, 60),maxY2/2)/(float)(maxY2/2)*255)));
            colorStateList2 = new ColorStateList(stateColors , new int[]{pressedTextColor, lightGreyColor, Color.argb(Math.max(30, color2), bottomBarRed, bottomBarGreen, bottomBarBlue)});
        	
        }
        editButton.setTextColor(colorStateList2);
        shareButton.setTextColor(colorStateList2);
        deleteButton.setTextColor(colorStateList2);
        backButton.setTextColor(colorStateList2);
        // All four buttons share the same shadow alpha, capped at 127, which matches the starting
        // shadow set in onViewCreated.
        editButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
        shareButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
        deleteButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
        backButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
	}
	
    private View bannerView;
    private ScrollView scrollView;
	
	private String phone;
	private String website;
	private String address;
	private String email;
	private JSONObject departureAirport;
	private String name;
	private String localId;
	private String departureAirportCode;
	/**
	 * Starts with no coordinates. onViewCreated overwrites latitude and longitude from the JSON,
	 * and the map, ride and directions actions read it afterwards.
	 */
	private Location location = new Location("network");
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Analytics.logTransportView("accomodation");
        // Closes the host's editor only when the arguments ask for it and the activity implements
        // the listener; newInstance always sets the flag to false.
        if (getArguments() != null && getArguments().getBoolean("closePreviousParentFragment")
        		&& getActivity() instanceof TravelEditor.EditCloseListener) {
            ((TravelEditor.EditCloseListener)getActivity()).onEditClosed();
        }
	}
	
	/**
	 * Set once in onViewCreated from the resolved location. It decides whether the map and
	 * directions flows use coordinates or fall back to a name or address query.
	 */
	private boolean hasValidLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voyage_transport_acco_dialog, container);
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Any failure while parsing or binding, including an absent or unparsable "mess" payload,
		// lands in the outer catch, which logs and dismisses the dialog.
		try {
			JSONObject journeyDetail = new JSONObject(getArguments().getString("mess"));
			view.findViewById(R.id.backBtn).setOnClickListener(this);

			scrollView = (ScrollView) view.findViewById(R.id.parallaxId);
			// The layout's parallaxId view must be a ScrollViewParallaxAnim; if it is not, the
			// cast throws and the dialog is dismissed.
			ScrollViewParallaxAnim sv = (ScrollViewParallaxAnim) scrollView;
			sv.setOnScrollChangedListener(this);
			sv.setParallaxView(R.id.travelHeaderIV);
			
	        bannerView = view.findViewById(R.id.bannerPoiViewFL);
	        bannerView.setOnTouchListener(ListTouchBlocker.INSTANCE);
	        bannerView.setBackgroundColor(Color.TRANSPARENT);
	        
	        backButton = (TextView) view.findViewById(R.id.backBtn);
	        shareButton = (TextView) view.findViewById(R.id.shareBtn);
	        editButton = (TextView) view.findViewById(R.id.editBtn);
	        deleteButton = (TextView) view.findViewById(R.id.deleteBtn);
	        
	        // Buttons start at shadow alpha 127 over white text. That is the look before
	        // updateHeaderAlpha receives its first scroll offset.
	        int shadowColor = Math.abs(127);
	        deleteButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
	        shareButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
	        editButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
	        backButton.setBackgroundColor(Color.argb(shadowColor, shadowRed, shadowGreen, shadowBlue));
	        final ColorStateList colorStateList = new ColorStateList(stateColors , new int[]{pressedTextColor, lightGreyColor, Color.WHITE});
            deleteButton.setTextColor(colorStateList);
            shareButton.setTextColor(colorStateList);
            editButton.setTextColor(colorStateList);
            backButton.setTextColor(colorStateList);
	        
			// optString returns an empty string for missing keys, so these fields are never null,
			// and later calls such as name.trim() are safe against absent keys.
			name = journeyDetail.optString("name");
			localId = journeyDetail.optString("local_id");
			address = journeyDetail.optString("address");
			phone = journeyDetail.optString("phone");
			website = journeyDetail.optString("website");
			email = journeyDetail.optString("email");
			final JSONArray photos = journeyDetail.optJSONArray("photos");
			JSONObject photoObj;
			JSONArray htmlAttributionArray = null;
			String photoRef = "";
			// Only the first photo is used; its html_attributions array is kept for the credit
			// line at the bottom.
			if (photos != null && photos.length() > 0) {
				photoObj = photos.optJSONObject(0); 
				photoRef = photoObj.optString("photo_reference");
				htmlAttributionArray = photoObj.optJSONArray("html_attributions");
			}
			String attributions = journeyDetail.optString("attributions");
			
			// With attributions present, the header image is looked up only by its local file
			// name, with no remote source. Otherwise it needs both a photo reference and a name to
			// build a Places photo URL.
			if (!CommonUtils.isBlank(attributions)) {
				// The file name comes from the trimmed, lower-cased name with spaces replaced by
				// underscores, so "Grand Hotel " becomes picture_acco_img_grand_hotel.png.
				ImageLoader.loadImageForPath("picture_acco_img_" + name.trim().toLowerCase().replace(" ", "_") + ".png", null, (ImageView) view.findViewById(R.id.travelHeaderIV), StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath());
			}
			else if (!CommonUtils.isBlank(photoRef) && !CommonUtils.isBlank(name)) {
				ImageLoader.loadImageForPath("picture_acco_img_" + name.trim().toLowerCase().replace(" ", "_") + ".png", "https://maps.googleapis.com/maps/api/place/photo?maxwidth=400&photoreference=" + photoRef + "&key=" + getString(R.string.place_key), (ImageView) view.findViewById(R.id.travelHeaderIV), StoragePaths.getInstance(getActivity().getApplicationContext()).getGraphicsPath());
			}
			
            
            PoiButtonIconTextViewToggle locateOnMapBtn = (PoiButtonIconTextViewToggle) view.findViewById(R.id.locateOnMapBtn);
            locateOnMapBtn.setLabels(getString(R.string.Map).toUpperCase(Locale.getDefault()), " M ", " M ");
            locateOnMapBtn.setChecked(false);
            PoiButtonIconTextViewToggle mapRouteBtn = (PoiButtonIconTextViewToggle) view.findViewById(R.id.mapRouteBtn);
            mapRouteBtn.setLabels(getString(R.string.Directions).toUpperCase(Locale.getDefault()), " e ", " e ");
            mapRouteBtn.setChecked(false);

		    // The departure airport object takes precedence over "location" when coordinates are
		    // resolved further down.
		    departureAirport = journeyDetail.optJSONObject("transport_departure_airport");
		    
            ((TextView) view.findViewById(R.id.hotelNameTV)).setText(name);
            departureAirportCode = journeyDetail.optString("departure_airport");
            
            String checkinStr = null;
            String checkoutStr = null;
            long checkinLong = -1;
            long checkoutLong = -1;
            DateFormat df = AppUtils.getDateFormat(getActivity().getApplicationContext());

            // The JSON "departure" value is shown as check-in and "arrival" as check-out.
            if (!CommonUtils.isBlank(journeyDetail.optString("departure"))){
		        try {
		            // The pattern has no zone, so the text is read in the device's default time
		            // zone. A parse failure is only logged; the value stays -1 and its string
		            // stays null, which hides that row.
		            checkinLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(journeyDetail.optString("departure")).getTime();
		            checkinStr = df.format(checkinLong);
                } catch (ParseException e) {
		            AppUtils.logError(e, false);
		        }
            }
            if (!CommonUtils.isBlank(journeyDetail.optString("arrival"))){
                try {
                    checkoutLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(journeyDetail.optString("arrival")).getTime();
                    checkoutStr = df.format(checkoutLong);
                } catch (ParseException e) {
                    AppUtils.logError(e, false);
                }
            }
            final String numberNights;
            // Both values must have parsed, which the -1 start value fails, before a night count
            // is shown.
            if (checkinLong > 2 && checkoutLong > 2) {
            		// The day difference is clamped to at least 1, so a stay whose two times fall
            		// on the same day, or in reverse order, shows 1.
            		numberNights = String.format("%d", Math.max(1,(int) CommonUtils.rawDaysBetween(checkoutLong, checkinLong)));
            }
            else numberNights=null;
            final String typeOfRoom = journeyDetail.optString("typeOfRoom");
            final String comments = journeyDetail.optString("comments");
            final String reservation = journeyDetail.optString("reservation");
            final String tags = journeyDetail.optString("tags");

            if (CommonUtils.isBlank(comments)) {
				view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
            }
            // The details block is inflated only if at least one of the seven values is non-blank;
            // each row inside it is then shown or hidden on its own.
            if (!CommonUtils.isBlank(checkinStr) || !CommonUtils.isBlank(checkoutStr) ||
            		!CommonUtils.isBlank(numberNights) || !CommonUtils.isBlank(reservation) ||
            		!CommonUtils.isBlank(typeOfRoom) || !CommonUtils.isBlank(comments) || !CommonUtils.isBlank(tags)) {
                LinearLayout container = (LinearLayout) view.findViewById(R.id.checking_container_ll);
                // Inflated without attaching, then added once with addView at the end, after every
                // row's visibility has been set.
                View ex = LayoutInflater.from(getContext()).inflate(R.layout.voyage_transport_acco_checking_items, container, false);
                TextView checkinRefTV = (TextView) ex.findViewById(R.id.checkInRefTV);
	            TextView checkinTV = (TextView) ex.findViewById(R.id.checkInTV);
                if (!CommonUtils.isBlank(checkinStr)) {
                	checkinTV.setVisibility(View.VISIBLE);
	                checkinRefTV.setVisibility(View.VISIBLE);
                	checkinRefTV.setText(checkinStr);
                }
                else {
                	checkinTV.setVisibility(View.GONE);
                	checkinRefTV.setVisibility(View.GONE);
                }

                TextView checkoutRefTV = (TextView) ex.findViewById(R.id.checkOutRefTV);
	            TextView checkoutTV = (TextView) ex.findViewById(R.id.checkOutTV);
                if (!CommonUtils.isBlank(checkoutStr)) {
                	checkoutTV.setVisibility(View.VISIBLE);
	                checkoutRefTV.setVisibility(View.VISIBLE);
                	checkoutRefTV.setText(checkoutStr);
                }
                else {
                	checkoutTV.setVisibility(View.GONE);
                	checkoutRefTV.setVisibility(View.GONE);
                }
	            TextView numberNightsRefTV = (TextView) ex.findViewById(R.id.numberNightRefTV);
	            TextView numberNightsTV = (TextView) ex.findViewById(R.id.numberNightTV);
                if (!CommonUtils.isBlank(numberNights)) {
                	numberNightsRefTV.setText(numberNights);
                	numberNightsTV.setVisibility(View.VISIBLE);
                }
                else {
                	// The text is cleared as well as the label hidden, so the value view itself
                	// shows nothing.
                	numberNightsRefTV.setText("");
                	numberNightsTV.setVisibility(View.GONE);
                }

	            View reservationView = ex.findViewById(R.id.reservationLL);
	            TextView reservationTV = (TextView) ex.findViewById(R.id.reservationRefTV);
                if (!CommonUtils.isBlank(reservation)) {
                	reservationTV.setText(reservation);
                	reservationView.setVisibility(View.VISIBLE);
                }
                else {
                	reservationView.setVisibility(View.GONE);
                }
	            View vtypeOfRoom = ex.findViewById(R.id.titleRoomTypeLL);
	            TextView typeOfRoomTV = (TextView) ex.findViewById(R.id.roomTypeRefTV);
                if (!CommonUtils.isBlank(typeOfRoom)) {
	                vtypeOfRoom.setVisibility(View.VISIBLE);
	                typeOfRoomTV.setText(typeOfRoom);
                }
                else {
	                vtypeOfRoom.setVisibility(View.GONE);
                }
	            View vComment = ex.findViewById(R.id.titleCommentLL);
	            TextView commentTV = (TextView) ex.findViewById(R.id.commentRefTV);
                if (!CommonUtils.isBlank(comments)) {
                	// Comments are rendered as HTML spans, unlike the other detail values, which
                	// are set as plain text.
                	commentTV.setText(AppUtils.toHtmlSpanned(comments));
	                vComment.setVisibility(View.VISIBLE);
                }
                else {
	                vComment.setVisibility(View.GONE);
                }

	            TextView tagsTV = (TextView) ex.findViewById(R.id.tagTV);
                if (!CommonUtils.isBlank(tags)) {
                	tagsTV.setText(tags);
                	tagsTV.setVisibility(View.VISIBLE);
                }
                else {
                	tagsTV.setVisibility(View.GONE);
                }
                container.addView(ex);
            }
	          
            // Edit and delete are offered only for entries carrying a local_id; for the rest, both
            // buttons are hidden and get no listener.
            if (!CommonUtils.isBlank(localId)) {
            	editButton.setVisibility(View.VISIBLE);
            	deleteButton.setVisibility(View.VISIBLE);
            	editButton.setOnClickListener(this);
            	deleteButton.setOnClickListener(this);
            }
            else {
            	editButton.setVisibility(View.GONE);
            	deleteButton.setVisibility(View.GONE);
            }


            // Hidden by default, the route button is shown again only by the directions check
            // below.
            mapRouteBtn.setVisibility(View.GONE);
			if (!CommonUtils.isBlank(address)) {
                ((TextView) view.findViewById(R.id.contactInfo)).setText(address);
			}
			else {
				view.findViewById(R.id.contactInfoInc).setVisibility(View.GONE);
			}
			// Each contact button gets a listener only when its value exists. onClick reads the
			// same fields, so it never builds a tel, mailto or web URI from a blank value.
			if (!CommonUtils.isBlank(phone)) {
                view.findViewById(R.id.callBtn).setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.callBtn).setVisibility(View.GONE);
			}
			if (!CommonUtils.isBlank(website)) {
                view.findViewById(R.id.visitWebSiteBtn).setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.GONE);
			}
			if (!CommonUtils.isBlank(email)) {
                view.findViewById(R.id.sendMailBtn).setOnClickListener(this);
			}
			else {
				view.findViewById(R.id.sendMailBtn).setVisibility(View.GONE);
			}


            
            // -500 lies outside the latitude range and marks "no coordinates yet". optDouble
            // returns NaN for keys that are missing.
            double latitude = -500d;
            double longitude = -500d;
            if (departureAirport!=null){
                latitude = departureAirport.optDouble("latitude");
                longitude = departureAirport.optDouble("longitude");
            }
            // Falls back to the "location" object's lat and lon when the airport coordinates are
            // absent or fail the coordinate check.
            if (!MapUtils.isValidCoordinate(latitude, longitude)){
	            final JSONObject locationJSONObj = journeyDetail.optJSONObject("location");
	            if (locationJSONObj != null) {
		            latitude = locationJSONObj.optDouble("lat");
		            longitude = locationJSONObj.optDouble("lon");
	            }
            }
            location.setLongitude(longitude);
            location.setLatitude(latitude);
            // Whatever pair was reached, even the -500 start value, goes into location, and
            // hasValidLocation records whether MapUtils accepts it.
            hasValidLocation = MapUtils.isValidLocation(location);
            String addr = "";
            if (!CommonUtils.isBlank(address)) {
            	addr = address;
            }
            // The map button only needs something to search for: coordinates, an address or a
            // name.
            if (hasValidLocation || !CommonUtils.isBlank(addr) || !CommonUtils.isBlank(name)) {
                locateOnMapBtn.setOnClickListener(this);
            }

            final View uberRB = view.findViewById(R.id.uberRB);
			// The whole directions row disappears only when there are no coordinates, airport
			// code, address or name. Otherwise the ride and route buttons are both wired.
			if (!hasValidLocation && CommonUtils.isBlank(departureAirportCode) && CommonUtils.isBlank(addr) && CommonUtils.isBlank(name)) {
                view.findViewById(R.id.directionLL).setVisibility(View.GONE);
				
			}
			else {
				uberRB.setOnClickListener(this);
				mapRouteBtn.setVisibility(View.VISIBLE);
                mapRouteBtn.setOnClickListener(this);
			}
			

            view.findViewById(R.id.shareBtn).setOnClickListener(this);
            
            
			final View creditLL = view.findViewById(R.id.creditLL);
            creditLL.setVisibility(View.GONE);
            // Kept in its own try so that a bad credit string hides only the credit row instead of
            // dismissing the whole dialog.
            try {
	            if (!CommonUtils.isBlank(attributions)) {
	            	creditLL.setVisibility(View.VISIBLE);
	            	TextView sourceTV = (TextView) view.findViewById(R.id.sourceTV);
	            	sourceTV.setText(AppUtils.toHtmlSpanned(attributions));
	            	sourceTV.setMovementMethod(LinkMovementMethod.getInstance());
	            }
	            else if (htmlAttributionArray!=null && htmlAttributionArray.length()>0) {
		            final int length = htmlAttributionArray.length();
		            String tmp = "";
		            String item;
		            for (int i =0; i<length; i++) {
		            	item = htmlAttributionArray.optString(i);
		            	tmp += item + " ";
		            }
		            if (!CommonUtils.isBlank(tmp)) {
		            	creditLL.setVisibility(View.VISIBLE);
		            	TextView sourceTV = (TextView) view.findViewById(R.id.sourceTV);
		            	sourceTV.setText(AppUtils.toHtmlSpanned(tmp));
		            	sourceTV.setMovementMethod(LinkMovementMethod.getInstance());
		            }
	            }
            }
            catch (Exception e) {
	            AppUtils.logError(e, false);
            	creditLL.setVisibility(View.GONE);
            }
            
		} catch (Exception e) {
			// Because the dialog closes on any binding error, no half-filled screen is left
			// showing.
			AppUtils.logError(e, false);
			dismiss();
		}

	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		bannerView = null;
		scrollView = null;
		phone = null;
		website = null;
		address = null;
		email = null;
		departureAirport = null;
		name = null;
		localId = null;
		departureAirportCode = null;
		location = null;
	}

	@Override
	public boolean isReceiverEnabled() {
		return true;
	}

	@Override
	public void onResult2(final int reqCode, String event, Object object) {
        if (R.string.This_location_is_outside_the_map_boundaries == reqCode) {
			BaseMtripActivity mtripActivity = (BaseMtripActivity)getActivity();
			// Returns without opening anything while the host activity reports no network.
			if (!mtripActivity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)){
				return;
			}
            try {
            	// Query priority is coordinates, then "name address", then address alone, then
            	// name alone. With none of them set, nothing is opened.
            	if (hasValidLocation) {
		            AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s,%s", String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.')), getActivity());
            	}
            	else if (!CommonUtils.isBlank(address) && !CommonUtils.isBlank(name)) {
		            AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s %s", name, address), getActivity());
            	}
            	else if (!CommonUtils.isBlank(address)) {
		            AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s", address), getActivity());
            	}
            	else if (!CommonUtils.isBlank(name)) {
		            AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s", name), getActivity());
                }
            }
            catch (Exception e) {
                AppUtils.logError(e, false);
            }
            return;
        }
	}

	@Override
	public void onAccepted(int requestId, String event, Object object) {
		
	}

	@Override
	public void onDismissed(int requestId) {
		
	}

	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.backBtn:
				dismiss();
				break;
			case R.id.callBtn:
			    AppUtils.openUri("tel:" + phone, (BaseMtripActivity)getActivity(), -1, true);

                break;
            case R.id.editBtn:
            	TravelEditor.openEditor(getActivity().getSupportFragmentManager());
                break;
            case R.id.deleteBtn:
		        // The local record is deleted right away on the calling thread, before any server
		        // call.
		        AppConstants.deleteByLocalId(getDaoService(), localId);
		        // An imported accommodation (its server id) is deleted on the server, then the voyage refreshed.
		        final int accoId = new JSONObject(getArguments().getString("mess")).optInt("id");
		        // The activity is captured before dismiss(), so the background task can still
		        // reach it after the fragment has gone.
		        final BaseMtripActivity host = (BaseMtripActivity) getActivity();
		        new AsyncTask<Void, Void, Boolean>() {
		            @Override
		            protected Boolean doInBackground(Void... params) {
		                ApiResult<String> deleted = accoId > 0 ? AccommodationApi.deleteAccommodation(host.getApplicationContext(), accoId) : null;
		                // Reports true only when the server delete succeeds and refreshVoyage then
		                // returns -10; any other result leaves the host unnotified.
		                return deleted != null && deleted.isSuccess() && VoyageSyncHelper.refreshVoyage(-1, host) == -10;
		            }

		            @Override
		            protected void onPostExecute(Boolean refreshed) {
		                // The host is told about the deletion only if it is still running and
		                // implements AccoActionListener.
		                if (refreshed && !host.isFinishing() && host instanceof AccoSearchFragment.AccoActionListener) {
		                    ((AccoSearchFragment.AccoActionListener) host).onAccoDeleted();
		                }
		            }
		        }.execute();
                // The dialog closes straight away without waiting for the server round trip.
                dismiss();
		        break;
            case R.id.visitWebSiteBtn:
			    AppUtils.openUri(website, (BaseMtripActivity)getActivity(), -1, true);
                break;
            case R.id.sendMailBtn:
			    AppUtils.openUri("mailto: "+ email, (BaseMtripActivity)getActivity(), -1, true);
                break;

            case R.id.uberRB:
                // The ride request is skipped when the string resource is blank. Otherwise
                // location is passed as resolved, even when it failed the validity check,
                // alongside the address and name.
                String api = getString(R.string.uber_api_key);
            	if (!CommonUtils.isBlank(api)) {
		            if (hasValidLocation || !CommonUtils.isBlank(departureAirportCode) || !CommonUtils.isBlank(address) || !CommonUtils.isBlank(name)) {
			            AirportNavigator.requestRide(location, address, api, name, getActivity().getApplicationContext());
		            }
            	}
            	break;
            case R.id.locateOnMapBtn:
                // Resolves the location off the main thread, because reverseGeocode queries the
                // DAO.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return isLocationResolvable();
                    }

                    @Override
                    protected void onPostExecute(Object isResolvable) {
                        super.onPostExecute(isResolvable);
                        // The dialog may have been closed while the lookup ran.
                        if (isActivityGone()) {
                            return;
                        }
		                // A resolvable point opens the in-app map. Otherwise an alert offers the
		                // external map, and its request id routes the answer to onResult2.
		                if ((Boolean) isResolvable) {
		                    LocationMapDialog.openLocation(getChildFragmentManager(), location.getLatitude(), location.getLongitude());
		                } else {
		                    AlertDialogFragment.showWithTitle(getChildFragmentManager(),
		                            getString(R.string.Cancel),
		                            getString(R.string.OK),
		                            getString(R.string.This_location_is_outside_the_map_boundaries),
		                            getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
		                            R.string.This_location_is_outside_the_map_boundaries);
		                }
                    }

                    private Boolean isLocationResolvable() {
                        try {
                            // Counts the point as resolvable when reverseGeocode returns a
                            // non-blank value. Any exception, such as a cleared location, yields
                            // false.
                            return !CommonUtils.isBlank(reverseGeocode(getActivity().getApplicationContext(), location.getLatitude(), location.getLongitude())) ;
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return Boolean.FALSE;
                    }
                }.execute();

			    break;
            case R.id.mapRouteBtn:
				// onLocationResult acts only when its resourceId is R.id.mapRouteBtn, the id
				// passed here.
				startLocationService(R.id.mapRouteBtn, true);
			    break;
            case R.id.shareBtn:
			    // The share dialog receives the same raw JSON string this dialog was built from.
			    TransportShareDialog.show13(getActivity().getSupportFragmentManager(), getArguments().getString("mess"));
                break;
			}
		}
		catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

    /**
     * Returns the guideSkuAt result for the point, or an empty string when the coordinates fail
     * the validity check or the lookup throws, so callers only need a blank check.
     */
    public static String reverseGeocode(Context context, double latitude, double longitude) {
        if (!MapUtils.isValidCoordinate(latitude, longitude)){
            return "";
        }
        try {
            String searchCityId = BoundingBox.guideSkuAt(latitude, longitude, MtripDao.getInstance(context));
	        return searchCityId;
        }
        catch (Exception e) {
            AppUtils.logError(e, false);
        }
	    return "";
    }

    @Override
	public void onLocationResult(int requestCode, int resourceId, Location location) {
		// Ignores location results for other buttons and results that carry no current position.
		if (R.id.mapRouteBtn == resourceId && location != null){
			// With coordinates, directions run from the current position to them. Otherwise the
			// destination text is "name address", then the address alone, then the name alone,
			// always starting from the current position.
			if (hasValidLocation) {
				openDirections(location, this.location, departureAirportCode);
			} else if (!CommonUtils.isBlank(address) && !CommonUtils.isBlank(name)) {
		        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s %s", 
		        		String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), name, address), (BaseMtripActivity) getActivity());
		        			
				
			}
			else if (!CommonUtils.isBlank(address)) {
				
		        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s", 
		        	String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), address), (BaseMtripActivity) getActivity());
		        			
				
			}
			else if (!CommonUtils.isBlank(name)) {
		        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s", 
		        	String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), name), (BaseMtripActivity) getActivity());
		        			
				
			}
			else if (hasValidLocation) {
				openDirections(null, this.location, departureAirportCode);
			} else if (!CommonUtils.isBlank(address) && !CommonUtils.isBlank(name)) {
		        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s %s", name, address), (BaseMtripActivity) getActivity());
		        			
				
			}
			else if (!CommonUtils.isBlank(address)) {
				
		        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s", address), (BaseMtripActivity) getActivity());
		        			
				
			}
			else if (!CommonUtils.isBlank(name)) {
		        AppNavigator.openUrlInBrowser(String.format("https://maps.google.com/maps?daddr=%s", name), (BaseMtripActivity) getActivity());
		        			
				
			}
		}
	}

	/**
	 * Builds the route URL. With a valid end, it uses coordinate pairs and adds saddr only when
	 * the start is also valid. Without a valid end, both branches give the same daddr holding the
	 * airport code.
	 */
	private void openDirections(Location startLocation, Location endLocation, String departureAirportCode) {
		String uri = MapUtils.isValidLocation(endLocation)
				?
				(MapUtils.isValidLocation(startLocation)
					? String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
							String.valueOf(startLocation.getLatitude()).replace(',', '.'),
							String.valueOf(startLocation.getLongitude()).replace(',', '.'),
							String.valueOf(endLocation.getLatitude()).replace(',', '.'),
							String.valueOf(endLocation.getLongitude()).replace(',', '.'))
					: String.format("https://maps.google.com/maps?daddr=%s,%s",
						String.valueOf(endLocation.getLatitude()).replace(',', '.'),
						String.valueOf(endLocation.getLongitude()).replace(',', '.')))
				:
				(MapUtils.isValidLocation(startLocation)
					? /* Invalid endLocation */ String.format("https://maps.google.com/maps?daddr=%s",
													departureAirportCode)
					: String.format("https://maps.google.com/maps?daddr=%s",
													departureAirportCode))
				;
		AppNavigator.openUrlInBrowser(uri, (BaseMtripActivity) getActivity());
	}

	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes 51 and 5151 act, and only when the first permission was granted; they
        // retry the route lookup that needed it. Code 12 and any other code do nothing here.
        switch (requestCode) {
            case 12: {
                break;
            }
            case 51:
            case 5151:
                if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startLocationService(R.id.mapRouteBtn, true);
                }
                break;
        }
    }
}
