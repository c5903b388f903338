/*
 * Stand-in for the legacy Google Places API's Place (gone from current Play services, not in the
 * served play-services-location 16.0.0). The getters the project reads.
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    CharSequence getPhoneNumber();

    Uri getWebsiteUri();

    LatLng getLatLng();
}
