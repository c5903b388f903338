/*
 * Builds a ride-request link one query parameter at a time and hands it to the system as a view
 * intent. Both requestRide overloads start from baseLink, which always fixes pickup to the current
 * position and adds the client id when one is given. They then append only the parameters that are
 * set and call open. Every method is static and nothing is kept between calls.
 */
package com.velbevik.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

/**
 * Opens a ride request (Uber "setPickup" link) from the current position to a drop-off place:
 * an airport, an accommodation, a ship's port, a POI. The Uber app answers the link when it is
 * installed, otherwise the browser does. clientId is R.string.uber_api_key.
 */
public final class AirportNavigator {

    private static final String RIDE_LINK = "https://m.uber.com/ul/";

    private AirportNavigator() {
    }

    /**
     * Drop-off at the given location; address is the drop-off's street (and city), nickname its
     * name. A location without coordinates (0, 0) is left out of the link.
     */
    public static void requestRide(Location dropoff, String address, String clientId, String nickname, Context context) {
        final StringBuilder link = baseLink(clientId);
        // The pair 0, 0 is read as "no coordinates". A drop-off at exactly latitude 0 and
        // longitude 0 is therefore left out, and the link relies on the nickname and address
        // alone.
        if (dropoff != null && (dropoff.getLatitude() != 0 || dropoff.getLongitude() != 0)) {
            link.append("&dropoff[latitude]=").append(dropoff.getLatitude())
                    .append("&dropoff[longitude]=").append(dropoff.getLongitude());
        }
        if (!CommonUtils.isBlank(nickname)) {
            link.append("&dropoff[nickname]=").append(CommonUtils.encode(nickname));
        }
        if (!CommonUtils.isBlank(address)) {
            link.append("&dropoff[formatted_address]=").append(CommonUtils.encode(address));
        }
        open(link.toString(), context);
    }

    /**
     * Drop-off known by name and address only (RouteUserFragment): encodedAddress is already URL
     * encoded; pickup, when not blank, is a pickup nickname, else the current position is used.
     */
    public static void requestRide(String nickname, String pickup, String clientId, String encodedAddress, Context context) {
        final StringBuilder link = baseLink(clientId);
        // baseLink has already set pickup=my_location; this step only adds the pickup nickname
        // parameter alongside it.
        if (!CommonUtils.isBlank(pickup)) {
            link.append("&pickup[nickname]=").append(CommonUtils.encode(pickup));
        }
        if (!CommonUtils.isBlank(nickname)) {
            link.append("&dropoff[nickname]=").append(CommonUtils.encode(nickname));
        }
        if (!CommonUtils.isBlank(encodedAddress)) {
            // Appended without CommonUtils.encode because this overload receives the address
            // already encoded; encoding it a second time would turn every % into %25.
            link.append("&dropoff[formatted_address]=").append(encodedAddress);
        }
        open(link.toString(), context);
    }

    private static StringBuilder baseLink(String clientId) {
        // The query string begins here with "?", so every later parameter is joined with "&".
        final StringBuilder link = new StringBuilder(RIDE_LINK).append("?action=setPickup&pickup=my_location");
        if (!CommonUtils.isBlank(clientId)) {
            link.append("&client_id=").append(CommonUtils.encode(clientId));
        }
        return link;
    }

    private static void open(String link, Context context) {
        // Without a context there is nothing to start the activity from, so the request is dropped
        // silently.
        if (context == null) {
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // callers hand the application context
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.logException(e, false);
        }
    }
}
