/*
 * Wraps the expense endpoints of one guide on the travel guide API: listing, creating, updating,
 * deleting and emailing expenses. Each method builds its URL from the guide id (and the expense id
 * where one is needed). It adds a Basic Authorization header built from the current user's text in
 * AppSettings and a JSON content type, then passes the request to HttpRequests. Any Throwable is
 * logged without rethrowing and the method returns null, so callers must check for null as well as
 * inspect the ApiResult.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ExpenseApi
{

	public static ApiResult<String> getExpenses(final int someId, final Context context)
	{
		try
		{
			String url = String.format("%s://%s/%d/expenses", "https", "api.travelguide.example/v1/guides", someId);
			JSONObject postJson = new JSONObject();
			JSONObject headers = new JSONObject();
			// The header value is "Basic " plus the Base64 of the UTF-8 bytes of the user's text;
			// if getUser returns null, the dereference throws and the method ends in the catch
			// with null.
			headers.put("Authorization", "Basic " + Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The list is fetched through postJson with the method name "GET" and the empty
			// postJson object as its body.
			return HttpRequests.postJson(url, postJson, headers, true, "GET", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, false);
		}
		
		// Reached only after an exception has been logged; null is the failure signal.
		return null;
	}
	
	public static ApiResult<String> deleteExpense(final int someId, final int expenseId, final Context context)
	{
		try
		{
			// For someId 42 and expenseId 7 this gives ".../v1/guides/42/expenses/7".
			String url = String.format("%s://%s/%d/expenses/%d", "https", "api.travelguide.example/v1/guides", someId, expenseId);
			JSONObject headers = new JSONObject();
			headers.put("Authorization", "Basic " + Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The DELETE goes through sendRequest with an empty string body rather than a JSON
			// object.
			return HttpRequests.sendRequest(url, "", headers, "DELETE", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, false);
		}
		
		return null;
	}
	
	public static ApiResult<String> createExpense(final int someId, final JSONObject json, final Context context)
	{
		try
		{
			String url = String.format("%s://%s/%d/expenses", "https", "api.travelguide.example/v1/guides", someId);
			JSONObject headers = new JSONObject();
			headers.put("Authorization", "Basic " + Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The caller's json is sent unchanged as the POST body to the collection URL.
			return HttpRequests.postJson(url, json, headers, true, "POST", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, false);
		}
		
		return null;
	}
	
	public static ApiResult<String> updateExpense(final int someId, final int expenseId, final JSONObject json, final Context context)
	{
		try
		{
			String url = String.format("%s://%s/%d/expenses/%d", "https", "api.travelguide.example/v1/guides", someId, expenseId);
			JSONObject headers = new JSONObject();
			headers.put("Authorization", "Basic " + Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// Same URL shape as deleteExpense, but the caller's json is sent with the method
			// "PUT".
			return HttpRequests.postJson(url, json, headers, true, "PUT", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, false);
		}
		
		return null;
	}
	
	public static ApiResult<String> sendExpensesToEmail(final int someId, final String email, final String language, final Context context)
	{
		try
		{
			String url = String.format("%s://%s/%d/expenses/send_to_email", "https", "api.travelguide.example/v1/guides", someId);
			JSONObject headers = new JSONObject();
			headers.put("Authorization", "Basic " + Base64Util.encode(AppSettings.getInstance(context).getUser(context).getText(context).getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			// The request body carries only the target email and the language.
			JSONObject data = new JSONObject();
			data.put("email", email);
			data.put("language", language);
			return HttpRequests.postJson(url, data, headers, true, "POST", context);
		}
		catch(Throwable error)
		{
			AppUtils.logException(error, false);
		}
		
		return null;
	}
}
