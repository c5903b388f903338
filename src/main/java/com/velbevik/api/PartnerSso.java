/*
 * Builds the partner SSO URL with the current user's text as the token parameter, appends username
 * and destination_url only when they are not blank, and fetches the result as a string through
 * HttpRequests. Exceptions are logged and null is returned.
 */
package com.velbevik.api;

import android.content.Context;

import java.net.URLEncoder;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;

public final class PartnerSso
{
	public static ApiResult<String> buildSsoRequest(final Context context, final String username, final String destinationUrl)
	{
		try
		{
			String url = "https://travelguide.example/partner_custom_sso?token=" + AppSettings.getInstance(context).getUser(context).getText(context);

			if(!CommonUtils.isBlank(username))
			{
				// The username and destination are URL encoded, so reserved
				// characters stay within their own parameter value.
				url += "&username=" + URLEncoder.encode(username, "UTF-8");
			}
			if(!CommonUtils.isBlank(destinationUrl))
			{
				url += "&destination_url=" + URLEncoder.encode(destinationUrl, "UTF-8");
			}

			return HttpRequests.fetchString(url, null, context);
		}
		catch(Exception error)
		{
			AppUtils.logException(error, false);
		}
		
		return null;
	}
}
