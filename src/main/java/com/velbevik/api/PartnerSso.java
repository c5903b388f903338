package com.velbevik.api;

import android.content.Context;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HttpRequests;

public final class PartnerSso
{
	/**
	 * Returns null if anything throws.
	 */
	public static ApiResult<String> buildSsoRequest(final Context context, final String username, final String destinationUrl)
	{
		try
		{
			String url = "https://travelguide.example/partner_custom_sso?token=" + AppSettings.getInstance(context).getUser(context).getText(context);

			if(!CommonUtils.isBlank(username))
			{
				// The username and destination are appended without URL encoding, so reserved
				// characters pass through into the query as they are.
				url += "&username=" + username;
			}
			if(!CommonUtils.isBlank(destinationUrl))
			{
				url += "&destination_url=" + destinationUrl;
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
