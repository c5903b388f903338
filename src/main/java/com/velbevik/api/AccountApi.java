/*
 * Sends account requests to the guide service and turns each reply into an integer status code.
 * Each request is a JSON object of device, udid and request fields. It is encrypted with a key
 * built from three string resources, Base64-encoded, and sent in the X-mTrip-Dict header instead
 * of a body. All three login entry points go through verifyUserLogin. On a 200 reply it rewrites
 * the stored user, group infos and ancillaries. The coupon calls share one payload. validateCoupon
 * stores the coupon code in secure settings and consumeCoupon clears it.
 */
package com.velbevik.api;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.UserInfo;
import com.velbevik.net.HttpFetcher;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HeaderSetter;
import com.velbevik.network.http.HttpRequests;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.CommonUtils;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A static-only holder: methods report failure through special integer codes instead of throwing.
 */
public final class AccountApi {

    /**
     * Returns the HTTP status of the reset call, or -1 when building the request or the call
     * throws; the finally block passes the same value to Analytics, so failures are logged as -1.
     */
    public static int sendResetPassword(String email, Context context) {
        int responseCode = -1;
        try {
            JSONObject params = new JSONObject();
            params.put("device_type", AppSettings.getInstance(context).deviceInfo);
            params.put("udid", AppUtils.getUdid(context));
            params.put("email", email);
            // Guide id 1487 is fixed here and is also sent by verifyUserLogin and by VoyageApi.
            params.put("guide_id", 1487);
            // The GNVBOAKREWQGTEQO resource triple is shared with verifyUserLogin; the coupon
            // calls use the AFGNBJOKEWRWMSDF triple.
            String secretKey = CommonUtils.buildSecretKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss));
            // The JSON is serialized to UTF-8, encrypted to raw bytes, and only Base64-encoded
            // when the header is added below.
            byte[] base64Bytes = CommonUtils.encrypt(params.toString().getBytes(StandardCharsets.UTF_8), secretKey);
            Request r = new Request.Builder()
                    .url("https://guideservice.example/send_reset_password")
                    .addHeader("X-mTrip-Dict", Base64Util.encode(base64Bytes))
                    .build();

            // A per-call client is derived from the shared HttpFetcher client with 60-second read
            // and connect timeouts; try-with-resources closes the response.
            try (Response response = HttpFetcher.getClient().newBuilder()
                    .readTimeout(60000, TimeUnit.MILLISECONDS)
                    .connectTimeout(60000, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(r).execute()) {
                responseCode = response.code();
            } catch (Throwable t) {
                AppUtils.logException(t, true);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            Analytics.logResetPassword(responseCode);
        }
        return responseCode;
    }

    /**
     * Returns 200 when the reply echoes the coupon key and product, 801 for an empty body, an
     * empty JSON object or a mismatch, any other HTTP status unchanged (e.g. 404 gives 404), and
     * 800 when a step throws.
     */
    public static Integer validateCoupon(String couponCode, String guideSku, String productId, final Context context) {
        try {
            JSONObject params = new JSONObject();
            params.put("device_type", AppSettings.getInstance(context).deviceInfo);
            params.put("promo_code", couponCode);
            params.put("product", guideSku);
            params.put("guide_sku", productId);
            params.put("udid", AppUtils.getUdid(context));
            String ak = CommonUtils.buildSecretKey(context.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                    context.getString(R.string.AFGNBJOKEWRWMSDF_em), context.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            byte[] base64Bytes = CommonUtils.encrypt(params.toString().getBytes(StandardCharsets.UTF_8), ak);
            Request r = new Request.Builder()
                    .url("https://coupons.guideservice.example/validate_in_app_coupon")
                    .addHeader("X-mTrip-Dict", Base64Util.encode(base64Bytes))
                    .build();

            try (Response response = HttpFetcher.getClient().newBuilder()
                    .readTimeout(60000, TimeUnit.MILLISECONDS)
                    .connectTimeout(60000, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(r).execute()) {
                final ResponseBody body = response.body();
                // The body can be null, so it is checked together with the status before reading.
                if (response.code() == HttpURLConnection.HTTP_OK && body != null) {
                    String res = body.string();
                    if (CommonUtils.isEmpty(res)) {
                        return 801;
                    }

                    JSONObject json = new JSONObject(res);
                    // A reply of "{}" has length 0 and maps to 801.
                    if (json.length() <= 0) {
                        return 801;
                    }

                    final JSONObject promoCode = json.optJSONObject("promo_code");

                    // Both matches ignore case, so a typed "summer10" passes against a returned
                    // key "SUMMER10".
                    boolean isKeyOk = !CommonUtils.isEmpty(promoCode.toString())
                            && promoCode.optString("key").equalsIgnoreCase(couponCode)
                            && json.optString("product").equalsIgnoreCase(guideSku);
                    if (isKeyOk) {
                        // consumeCoupon removes this same secure key, so the two key strings must
                        // stay identical.
                        AppSettings.getInstance(context).setSecureString("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY", couponCode);
                        return HttpURLConnection.HTTP_OK;
                    }

                    return 801;
                } else {
                    return response.code();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        // Only reached from the catch block, since every path inside the try returns.
        return 800;
    }

    /**
     * Sends the same encrypted payload as validateCoupon through postMultipart. Returns 200 and
     * clears the stored coupon when the reply matches, and 801 on a mismatch. Returns 800 for an
     * empty body, a non-success result or an exception. Unlike validateCoupon, a failing HTTP
     * status is not passed through.
     */
    public static Integer consumeCoupon(String couponCode, String guideSku, String productId, final Context context) {
        try {
            JSONObject params = new JSONObject();
            params.put("device_type", AppSettings.getInstance(context).deviceInfo);
            params.put("promo_code", couponCode);
            params.put("product", guideSku);
            params.put("guide_sku", productId);
            params.put("udid", AppUtils.getUdid(context));
            String ak = CommonUtils.buildSecretKey(context.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                    context.getString(R.string.AFGNBJOKEWRWMSDF_em), context.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            byte[] base64Bytes = CommonUtils.encrypt(params.toString().getBytes(StandardCharsets.UTF_8), ak);
            ApiResult<String> resp = HttpRequests.postMultipart("https://coupons.guideservice.example/consume_in_app_coupon",
                    true, null, new HeaderSetter("X-mTrip-Dict", Base64Util.encode(base64Bytes)), context);
            if (resp.isSuccess()) {
                if (CommonUtils.isEmpty(resp.body)) {
                    return 800;
                }
                JSONObject json = new JSONObject(resp.body);
                final JSONObject promoCode = json.optJSONObject("promo_code");
                boolean isKeyOk = !CommonUtils.isEmpty(promoCode.toString())
                        && promoCode.optString("key").equalsIgnoreCase(couponCode)
                        && json.optString("product").equalsIgnoreCase(guideSku);
                if (isKeyOk) {
                    AppSettings.getInstance(context).removeSecureKey("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY");
                    return HttpURLConnection.HTTP_OK;
                }
                return 801;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return 800;
    }

    /**
     * The last argument names the login kind. Analytics receives it, and verifyUserLogin also
     * compares it when choosing the endpoint.
     */
    public static int loginWithFacebook(Context context, String userFacebookAccessToken, MtripDao mtripDao) {
        return verifyUserLogin(context, userFacebookAccessToken, "", "", "", "", "", "", "", mtripDao, "verifyUserLoginFacebook");
    }

    /**
     * The wrappers fill unused slots with "", which verifyUserLogin leaves out of the payload.
     */
    public static int loginWithBranch(Context context, String userId, String authToken, MtripDao mtripDao) {
        return verifyUserLogin(context, "", "", "", "", "", "", userId, authToken, mtripDao, "branch");
    }

    public static int loginWithEmail(Context context, String userNameOrEmail, String userPassword, MtripDao mtripDao) {
        return verifyUserLogin(context, "", userNameOrEmail, userPassword, "", "", "", "", "", mtripDao, "email_password");
    }

    /**
     * Returns the login status code, with 202 and 203 turned into 230 for booking-id logins, or -1
     * when any step throws. Only "booking_id" and "name_booking_id" choose the passwordless
     * endpoint. The three wrappers here pass neither, so they always post to verify_user_login.
     */
    private static int verifyUserLogin(Context context, String userFacebookAccessToken, String userNameOrEmail,
                                       String userPassword, String firstName, String lastName, String bookingReference,
                                       String userId, String authToken, MtripDao mtripDao, String decisiveFactor) {
        ApiResult<String> response = null;
        // -501 is what Analytics records when an exception occurs before any response arrives.
        int responseCode = -501;
        try {
            JSONObject params = new JSONObject();
            AppSettings global = AppSettings.getInstance(context);
            params.put("device_type", global.deviceInfo);
            params.put("language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
            params.put("udid", AppUtils.getUdid(context));
            params.put("guide_id", 1487);
            params.put("with_ancillaries", false);
            // Push binding data is optional; when it was included and the login returns 200,
            // KEY_HAS_NOTIF_SENDED is set.
            JSONObject pushBindings = PushBindings.buildBindingPayload(context);
            if (pushBindings != null) {
                params.put("push_notification_info", pushBindings);
            }

            // Each optional field is added only when non-empty, so one payload shape serves every
            // login kind.
            if (!CommonUtils.isEmpty(firstName)) {
                params.put("first_name", firstName);
            }

            if (!CommonUtils.isEmpty(lastName)) {
                params.put("last_name", lastName);
            }

            if (!CommonUtils.isEmpty(bookingReference)) {
                params.put("booking_reference", bookingReference);
            }

            if (!CommonUtils.isEmpty(userId)) {
                params.put("id", userId);
            }

            if (!CommonUtils.isEmpty(authToken)) {
                params.put("authentication_token", authToken);
            }

            if (!CommonUtils.isEmpty(userNameOrEmail)) {
                params.put("user_name_or_email", userNameOrEmail);
            }

            if (!CommonUtils.isEmpty(userPassword)) {
                params.put("user_password", userPassword);
            }

            if (!CommonUtils.isEmpty(userFacebookAccessToken)) {
                params.put("user_facebook_access_token", userFacebookAccessToken);
            }

            String secretKey = CommonUtils.buildSecretKey(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                    context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss));
            byte[] base64Bytes = CommonUtils.encrypt(params.toString().getBytes(StandardCharsets.UTF_8), secretKey);
            boolean isByIdOnly = "booking_id".equalsIgnoreCase(decisiveFactor)
                    || "name_booking_id".equalsIgnoreCase(decisiveFactor);
            String uri = isByIdOnly ? "https://guideservice.example/verify_user_login_without_password" : "https://guideservice.example/verify_user_login";
            response = HttpRequests.postMultipart(uri, true, null, new HeaderSetter("X-mTrip-Dict", Base64Util.encode(base64Bytes)), context);
            // Logins by booking id alone report 202 and 203 as 230
            if(isByIdOnly) {
                if(response.statusCode ==  HttpURLConnection.HTTP_ACCEPTED || response.statusCode ==  HttpURLConnection.HTTP_NOT_AUTHORITATIVE){
                    response.statusCode = 230 ;
                }
            }
            responseCode = response.statusCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (params.has("push_notification_info")) {
                    global.setBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
                global = AppSettings.getInstance(context);
                // A pending user change clears the stored user (through the DAO) before it is
                // read, so the new login's fields land on a fresh record.
                if (AppSettings.isUserChangePending(context)) {
                    global.clearUser(context, mtripDao);
                }

                UserInfo ui = global.getUser(context);

                // The body is parsed only after a 200; a malformed body throws and returns -1,
                // while Analytics still sees status 200 as success.
                JSONObject json = new JSONObject(response.body);

                // Reply fields map onto UserInfo setters as they stand, e.g. authentication_token
                // goes to setText; the other API classes read getText for their Authorization
                // header.
                ui.setText(json.optString("authentication_token"), context);
                ui.setCountry(json.optString("first_name"), context);
                ui.setZone(json.optString("last_name"), context);
                ui.setUsername(json.optString("username"), context);
                ui.setDate(json.optString("email"), context);
                ui.setSource(json.optString("urlname"), context);
                ui.setLanguage(json.optString("avatar"), context);
                // optInt yields 0 when "id" is absent, and that id is also the owner id for the
                // saved groups.
                ui.id = json.optInt("id");

                final JSONArray groupInfoArray = json.optJSONArray("group_infos_array");
                // Group infos are saved only when a DAO is supplied.
                if (mtripDao != null) {
                    GroupInfo.saveFromJson(mtripDao, groupInfoArray, ui.id, true);
                }
                try {
                    if (ui.id > 0) {
                        String uu = "user_" + ui.id;
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

                // Persists the updated user only after all fields and groups are applied.
                global.saveUser(ui, context);

                // Ancillaries are imported only when the key is present; a missing group_id
                // becomes 0.
                if (json.has("ancillaries"))
                    AncillaryInfo.importAncillaries(json.optJSONArray("ancillaries"), json.optInt("group_id"), null, mtripDao);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, true);
            return -1;
        } finally {
            // Success is true only for status 200; the code logged is the response status, or
            // responseCode when no response exists.
            Analytics.logLogin(decisiveFactor, response != null && response.statusCode == 200, response != null ? response.statusCode : responseCode);
        }
        return responseCode;
    }
}
