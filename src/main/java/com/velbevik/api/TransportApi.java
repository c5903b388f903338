/*
 * Creates, updates, deletes and searches transport data over the guide REST API. Every call builds
 * a Basic Authorization header by Base64-encoding the stored user's getText value. It sends
 * through HttpRequests and returns the ApiResult unchanged, or null when a step throws.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class TransportApi {

    /**
     * Posts the new transport under guide id -1 in the path.
     */
    public static ApiResult<String> createTransport(Context context, JSONObject jsonTransport) {
        try {
            String postTransportUrl = "https://api.guideservice.example/v1/guides/-1/transports";
            JSONObject headerParams = new JSONObject();
            String header = AppSettings.getInstance(context).getUser(context).getText(context);
            headerParams.put("Authorization", "Basic " + Base64Util.encode(header.getBytes(StandardCharsets.UTF_8)));
            headerParams.put("Content-Type", "application/json");
            // Create and update share postJson and differ only by the method string, "POST" here
            // and "PUT" in updateTransport.
            return HttpRequests.postJson(postTransportUrl, jsonTransport, headerParams, true, "POST", context);
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }

        return null;
    }

    /**
     * Builds the path from both ids, e.g. idGuide 5 and idTransport 12 give
     * ".../guides/5/transports/12"; unlike deleteTransport, the ids are not checked.
     */
    public static ApiResult<String> updateTransport(Context context, JSONObject jsonTransport, int idGuide, int idTransport) {
        try {
            String putTransportUrl = "https://api.guideservice.example/v1/guides/" + idGuide + "/transports/" + idTransport;
            JSONObject headerParams = new JSONObject();
            String header = AppSettings.getInstance(context).getUser(context).getText(context);
            headerParams.put("Authorization", "Basic " + Base64Util.encode(header.getBytes(StandardCharsets.UTF_8)));
            headerParams.put("Content-Type", "application/json");
            return HttpRequests.postJson(putTransportUrl, jsonTransport, headerParams, true, "PUT", context);
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }
        return null;
    }

    /**
     * Looks up a scheduled flight by carrier code, flight number and departure day (yyyy-MM-dd).
     * The reply is a JSON array of flights (departureAirport, arrivalAirport, carrier, flightNumber,
     * departureTime, arrivalTime), empty when none matches. Null when a step throws.
     */
    public static ApiResult<String> searchFlights(Context context, String carrier, String flightNumber, String date) {
        try {
            // Each query value is URL-encoded, so a flight number "12 A" is sent as "12+A".
            String url = "https://api.guideservice.example/v1/guides/-1/flights?carrier="
                    + java.net.URLEncoder.encode(carrier, "UTF-8")
                    + "&flight_number=" + java.net.URLEncoder.encode(flightNumber, "UTF-8")
                    + "&date=" + java.net.URLEncoder.encode(date, "UTF-8");
            JSONObject headerParams = new JSONObject();
            String header = AppSettings.getInstance(context).getUser(context).getText(context);
            headerParams.put("Authorization", "Basic " + Base64Util.encode(header.getBytes(StandardCharsets.UTF_8)));
            headerParams.put("Content-Type", "application/json");
            // Sent as GET with an empty body.
            return HttpRequests.sendRequest(url, "", headerParams, "GET", context);
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }
        return null;
    }

    /**
     * Both ids must be positive; otherwise null is returned without a request, the same value as a
     * thrown failure.
     */
    public static ApiResult<String> deleteTransport(Context context, int idGuide, int idTransport) {
        if (idTransport > 0 && idGuide > 0) {
            try {
                String putTransportUrl = "https://api.guideservice.example/v1/guides/" + idGuide + "/transports/" + idTransport;
                JSONObject headerParams = new JSONObject();
                String header = AppSettings.getInstance(context).getUser(context).getText(context);
                headerParams.put("Authorization", "Basic " + Base64Util.encode(header.getBytes(StandardCharsets.UTF_8)));
                // Unlike the other calls here, no Content-Type header is set for the delete.
                return HttpRequests.sendRequest(putTransportUrl, "", headerParams, "DELETE", context);
            } catch (Throwable t) {
                AppUtils.logException(t, false);
            }
        }

        return null;
    }
}
