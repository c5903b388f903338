/*
 * Blocking helpers that create, update and delete accommodation records on the remote API. Each
 * builds a Basic Authorization header from the stored user's text, sends the request through
 * HttpRequests and returns its ApiResult, or logs and returns null if anything throws, including a
 * missing user.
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

public final class AccommodationApi {

    public static ApiResult<String> postAccommodation(Context context, JSONObject body) {
        String url = "https://api.company.example/v1/guides/-1/accommodations";
        try {

            JSONObject headers = new JSONObject();

            // The Basic value is the Base64 of the user's text as UTF-8 bytes; all three methods
            // build it the same way.
            String auth = Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + auth);
            headers.put("Content-Type", "application/json");

            // Same helper as updateAccommodation; only the method string differs, POST here and
            // PUT there.
            return HttpRequests.postJson(url, body, headers, true, "POST", context);
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }

        return null;
    }

    public static ApiResult<String> updateAccommodation(Context context, JSONObject body, int accommodationSocialId) {
        // The id is appended to the collection path, so id 42 targets the record path ending in
        // /42.
        String url = "https://api.company.example/v1/guides/-1/accommodations/" + accommodationSocialId;
        try {

            JSONObject headers = new JSONObject();

            String auth = Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + auth);
            headers.put("Content-Type", "application/json");

            return HttpRequests.postJson(url, body, headers, true, "PUT", context);
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }

        return null;
    }

    public static ApiResult<String> deleteAccommodation(Context context, int accommodationSocialId) {
        String url = "https://api.company.example/v1/guides/-1/accommodations/" + accommodationSocialId;
        try {

            JSONObject headers = new JSONObject();

            String auth = Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8));
            // No Content-Type here, since the DELETE goes through sendRequest with an empty body.
            headers.put("Authorization", "Basic " + auth);

            return HttpRequests.sendRequest(url, "", headers, "DELETE", context);
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }

        return null;
    }
}
