/*
 * Fetches voyage data for guide 1487. getTracking calls the REST API with a Basic header from the
 * stored user's getText value. getUserVoyages and getVoyage put that value into the payload as
 * authentication_token instead. They encrypt the payload with the PLGRGNNDDAR key and send it
 * through fetchString. When push binding data went out with an accepted request, they set
 * KEY_HAS_NOTIF_SENDED. Each method returns the ApiResult, or null when a step throws.
 */
package com.velbevik.api;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.UserInfo;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.CommonUtils;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class VoyageApi {

    public static ApiResult<String> getTracking(Context context) {
        try {
            // The stored user supplies the credential for the Basic header below.
            UserInfo ui = AppSettings.getInstance(context).getUser(context);
            // Guide id 1487 is formatted into the path, giving ".../guides/1487/tracking".
            String url = String.format("https://api.guideservice.example/v1/guides/%d/tracking", 1487);
            JSONObject requestHeaders = new JSONObject();
            String pw = ui.getText(context);
            requestHeaders.put("Authorization", "Basic " + Base64Util.encode(pw.getBytes(StandardCharsets.UTF_8)));
            requestHeaders.put("Content-Type", "application/json");
            // Sent as GET with an empty body.
            return HttpRequests.sendRequest(url, "", requestHeaders, "GET", context);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Requests the user's voyages with transport data; only a 200 result sets the notification
     * flag.
     */
    public static ApiResult<String> getUserVoyages(Context context) {
        try {
            JSONObject paramsObject = new JSONObject();

            AppSettings global = AppSettings.getInstance(context);
            paramsObject.put("device_type", global.deviceInfo);
            paramsObject.put("udid", AppUtils.getUdid(context));
            paramsObject.put("app_language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
            JSONObject pushBindings = PushBindings.buildBindingPayload(context);
            if (pushBindings != null) {
                paramsObject.put("push_notification_info", pushBindings);
            }
            paramsObject.put("guide_id", 1487);
            // The list flag is sent as the string "1", not a number.
            paramsObject.put("voyage_content_list", "1");
            String secretKey = CommonUtils.buildSecretKey(context.getString(R.string.PLGRGNNDDAR_sk),
                    context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss));
            // The token travels inside the encrypted payload rather than in a header.
            paramsObject.put("authentication_token", global.getUser(context).getText(context));
            String url = "https://guideservice.example/get_user_voyages_with_transport";
            // The parameters are sent encrypted and Base64-encoded
            String encryptedParams = Base64Util.encode(CommonUtils.encrypt(paramsObject.toString().getBytes(StandardCharsets.UTF_8), secretKey));
            // fetchString gets the encrypted, Base64-encoded parameters as its second argument.
            ApiResult<String> result = HttpRequests.fetchString(url, encryptedParams, context);
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                if (paramsObject.has("push_notification_info")) {
                    global.setBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
            }
            return result;
        } catch (Exception e) {
            // The logged detail adds the endpoint and guide id; shouldReportErrors decides whether
            // the exception is reported.
            AppUtils.logExceptionWithDetails(e, AppUtils.shouldReportErrors(context), "https://guideservice.example/get_user_voyages_with_transport" + "|gid:1487");
        }

        return null;
    }

    /**
     * Requests one voyage with visits. A timestamp of 0 or less is left out of the payload, e.g. 0
     * sends none.
     */
    public static ApiResult<String> getVoyage(Context context, int voyageId, long timestamp) {
        try {
            JSONObject params = new JSONObject();
            JSONObject pb = PushBindings.buildBindingPayload(context);
            if (pb != null) {
                params.put("push_notification_info", pb);
            }
            AppSettings global = AppSettings.getInstance(context);
            params.put("device_type", global.deviceInfo);
            params.put("udid", AppUtils.getUdid(context));
            params.put("voyage_id", voyageId);
            params.put("app_language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
            params.put("with_visits", 1);
            params.put("remove_last_accommodation_visit", 1);
            String secretKey = CommonUtils.buildSecretKey(context.getString(R.string.PLGRGNNDDAR_sk),
                    context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss));
            params.put("authentication_token", global.getUser(context).getText(context));
            if (timestamp > 0) {
                params.put("timestamp", timestamp);
            }
            String encryptedParams = Base64Util.encode(CommonUtils.encrypt(params.toString().getBytes(StandardCharsets.UTF_8), secretKey));
            String url = "https://guideservice.example/get_voyage";
            ApiResult<String> result = HttpRequests.fetchString(url, encryptedParams, context);
            // Both 200 and 206 count as delivered, so a partial reply also sets the notification
            // flag.
            if (result.statusCode == HttpURLConnection.HTTP_OK || result.statusCode == HttpURLConnection.HTTP_PARTIAL) {
                if (params.has("push_notification_info")) {
                    global.setBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
            }
            return result;
        } catch (Exception e) {
            // The logged detail adds the endpoint and the voyage id, e.g. "|v_id:42".
            AppUtils.logExceptionWithDetails(e, AppUtils.shouldReportErrors(context), "https://guideservice.example/get_voyage" + "|v_id:" + voyageId);
        }

        return null;
    }
}
