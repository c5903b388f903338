/*
 * Static client for the user profile API: sign-up, sign-in, fetching the user's guides and
 * requesting a password reset. Each method builds a JSON body and a header object, gets the base
 * URL from resolveBaseUrl and calls HttpRequests. A Throwable is logged and the method returns its
 * result variable, which is still null, so callers must handle null.
 */
package com.velbevik.api;

import android.content.Context;
import android.os.Build;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Class containing the static methods to communicate with user api
 */
public final class UserApi
{
	/**
	 * Public and mutable, so other code can point requests at another server; a blank value makes
	 * resolveBaseUrl fall back to the same default.
	 */
	public static String baseUrl = "https://prod-profile.cityprofiles.example/api/v1";

	public static ApiResult<String> signUp(String firstName, String lastName, String password, String country, String homeCity, String email, boolean subscribe, Context context)
	{
		ApiResult<String> jsonResult = null;
		
		try
		{
			JSONObject user = new JSONObject();
			user.put("email", email);
			user.put("first_name", firstName);
			user.put("last_name", lastName);
			user.put("password", password);
			user.put("home_city", homeCity);
			user.put("country", country);
			user.put("subscribed", subscribe);
			
			// The device block identifies the install; "type" is "tablet" or "phone" depending on
			// AppUtils.isTabletDevice.
			JSONObject device = new JSONObject();
			device.put("udid", AppUtils.getDeviceId(context));
			device.put("system", "mobile_app");
			device.put("platform", "android");
			device.put("type", AppUtils.isTabletDevice(context) ? "tablet" : "phone");
			device.put("campaign", "mobile app sign up - android");
			
			// Locale.toString joins language and country with an underscore.
			device.put("locale", Locale.getDefault().toString()); // ex: fr_FR
			
			JSONObject postJson = new JSONObject();
			// The body nests both objects, as {"user":{...},"device":{...}}.
			postJson.put("user", user);
			postJson.put("device", device);
			
			String url = resolveBaseUrl() + "/user";
			
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			// Only sign-up sends the app version, OS, OS version and fbMode headers; the other
			// calls send the API key, and fetchGuides adds its own headers.
			headers.put("app-version", context.getString(R.string.userDisplayedVersion));
			headers.put("app-os", "android");
			headers.put("app-os-version", Build.VERSION.RELEASE);
			headers.put("app-fbMode", "standard");
			
			jsonResult = HttpRequests.postJson(url, postJson, headers, true, "POST", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, true);
		}
		
		return jsonResult;
	}
	
	/**
	 * Guards against baseUrl having been set to blank, so every URL built in this class has a
	 * non-blank prefix.
	 */
	private static String resolveBaseUrl()
	{
		return CommonUtils.isBlank(baseUrl) ? "https://prod-profile.cityprofiles.example/api/v1" : baseUrl;
	}

	public static ApiResult<String> signIn(String login, String password, Context context)
	{
		ApiResult<String> jsonResult = null;
		
		try
		{
			JSONObject authRequest = new JSONObject();
			authRequest.put("email", login);
			authRequest.put("password", password);
			
			JSONObject device = new JSONObject();
			device.put("udid", AppUtils.getDeviceId(context));
			device.put("system", "mobile_app");
			device.put("platform", "android");
			device.put("type", AppUtils.isTabletDevice(context) ? "tablet" : "phone");
			device.put("locale", Locale.getDefault().toString()); // ex: fr_FR
			
			// Sign-in reports the same campaign string as sign-up.
			device.put("campaign", "mobile app sign up - android");
			
			JSONObject postJson = new JSONObject();
			postJson.put("auth_request", authRequest);
			postJson.put("device", device);
			
			String url = resolveBaseUrl() + "/user/auth";
			
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			
			jsonResult = HttpRequests.postJson(url, postJson, headers, true, "POST", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, true);
		}
		
		return jsonResult;
	}

	/**
	 * The user's credentials go in the uuid and user-auth-token headers; the GET itself has an
	 * empty body.
	 */
	public static ApiResult<String> fetchGuides(String userAuthToken, String uuid, Context context)
	{
		ApiResult<String> strResult = null;
		
		try
		{
			String url = resolveBaseUrl() + "/user/guides";
			
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			headers.put("uuid", uuid);
			headers.put("user-auth-token", userAuthToken);
			headers.put("User-Agent", "Android");
			
			// A plain GET through sendRequest, since there is no JSON body to send.
			strResult = HttpRequests.sendRequest(url, "", headers, "GET", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, true);
		}
		
		return strResult;
	}

	public static ApiResult<String> requestPasswordReset(String login, Context context)
	{
		ApiResult<String> jsonResult = null;
		
		try
		{
			String url = resolveBaseUrl() + "/user/request_user_password_reset";
			
			JSONObject postJson = new JSONObject();			
			// The reset request carries only the email; no device block is attached.
			postJson.put("email", login);
			
			JSONObject headers = new JSONObject();
			headers.put("X-API-KEY", "YOUR_API_KEY");
			
			jsonResult = HttpRequests.postJson(url, postJson, headers, true, "POST", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, true);
		}
		
		return jsonResult;
	}
}
