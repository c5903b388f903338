/*
 * Extends the generic transport segment with cruise data read from the same JSON: the ship name,
 * the cruise image URL and its file name, and the first shore trip id. When the supplier has a
 * positive external id, a URL built from that id replaces the company logo the superclass set. The
 * superclass constructor must run first for that replacement to stick. Unlike the superclass, this
 * constructor needs a non-null json.
 */
package com.velbevik.model.travel;

import android.content.Context;

import com.velbevik.tools.CommonUtils;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CruiseSegment extends TransportSegment {

    /**
     * Both stay empty strings when the JSON has no ship object or no shore trips.
     */
    public String shipName = "";
    public String shoreTripId = "";
    public String cruiseImageUrl;
    public String cruiseImageFileName;

    public CruiseSegment(int id, JSONObject json, SimpleDateFormat dateFormat, Context ctx) {
        super(id, json, dateFormat, ctx);

        //Cruise specific info
        JSONObject ship = json.optJSONObject("ship");
        if (ship != null) {
            shipName = ship.optString("name");
        }

        cruiseImageUrl = json.optString("cruise_image_url");
        cruiseImageFileName = CommonUtils.getFileName(cruiseImageUrl);

        JSONObject supplier = json.optJSONObject("supplier");
        if (supplier != null) {
            // The supplier's logo replaces the company logo
            int externalId = supplier.optInt("external_id");
            if (externalId > 0) {
                companyLogo = "https://cdn.travelapp.example/assets/images/manage/cruises-tours/" + externalId + ".jpg";
            }
        }

        JSONArray shoreTripsArray = json.optJSONArray("shore_trips_ids");
        if (shoreTripsArray != null && shoreTripsArray.length() > 0) {
            // Only the first id in the array is kept.
            shoreTripId = CommonUtils.nullToEmpty(shoreTripsArray.optString(0));
        }
    }
}
