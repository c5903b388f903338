package com.velbevik.model;

import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stores place details taken from a Google Place
 *
 */
public final class PlaceDetails{
	
	public String placeId;
	public org.mapsforge.a.a.a_2 location;
	public String name;
	public String formattedAddress;
	public boolean visible = true;
	public boolean enabled = true;
	public String address;
	public String phone;
	public String website;
	public String phoneNumber;
	

	public PlaceDetails(){}

    /**
     * The location stays null when the place has no coordinates. Name and address are
     * dereferenced without a check, so a place with either of them missing throws.
     */
    public PlaceDetails(Place place){
    	placeId = place.getId();
    	LatLng latLng = place.getLatLng();
		if(latLng != null){
			location = new org.mapsforge.a.a.a_2(latLng.latitude, latLng.longitude);
		}

		name = place.getName().toString();
    	formattedAddress = place.getAddress().toString();
    	Uri uri = place.getWebsiteUri();
    	if(uri != null){
    		website = uri.toString();
    	}
    	
    	if(place.getPhoneNumber() != null){
    		phoneNumber = place.getPhoneNumber().toString();
    	}
    }
}
