/*
 * Keeps this device's push binding registered with the travel guide API. registerBinding gets a
 * payload from buildBindingPayload and compares it with the last payload sent successfully, stored
 * under "UFT_WEROIGER3". Only if it differs is the payload AES-encrypted, Base64-encoded and sent
 * as the "X-mTrip-Dict" header of a multipart POST. buildBindingPayload returns null until a
 * language and an FCM address are stored. When the address is missing, it starts an asynchronous
 * token fetch whose listener stores the token, so a later call can go further. unregisterBinding
 * sends the stored address in a DELETE request.
 */
package com.velbevik.api;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.Base64Util;
import com.velbevik.network.http.ApiResult;
import com.velbevik.network.http.HeaderSetter;
import com.velbevik.network.http.HttpRequests;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class PushBindings
{
	public static void registerBinding(final Context context)
	{
		try
		{
			// Returns with no network work when push is disabled.
			if(!AppUtils.isPushEnabled(context))
			{
				return;
			}

			String url = String.format("https://api.travelguide.example/v1/bindings/%d", 1487);
			JSONObject payload = buildBindingPayload(context);
			// Null means a prerequisite is missing or the "KEY_HAS_NOTIF_SENDED" flag is set, so
			// there is nothing to send.
			if(payload == null)
			{
				return;
			}
			
			// skip the request when the last registered binding is unchanged
			String previousToken = AppSettings.getInstance(context).getSecureStringOrEmpty("UFT_WEROIGER3");
			if(!CommonUtils.isBlank(previousToken))
			{
				// The stored value is the JSON text of an earlier payload; if it does not parse,
				// the JSONException reaches the catch below and the registration is abandoned.
				JSONObject jTmp = new JSONObject(previousToken);
				if(jTmp.length() > 0)
				{
					// Only these six fields are compared, case-insensitively, and optString yields
					// "" for an absent key, so absence on both sides counts as equal; a change
					// only in location_tag, app_name or schema does not trigger a new request.
					if(jTmp.optString("endpoint").equalsIgnoreCase(payload.optString("endpoint")) &&
							jTmp.optString("locale").equalsIgnoreCase(payload.optString("locale")) &&
							jTmp.optString("device").equalsIgnoreCase(payload.optString("device")) &&
							jTmp.optString("identity").equalsIgnoreCase(payload.optString("identity")) &&
							jTmp.optString("language").equalsIgnoreCase(payload.optString("language")) &&
							jTmp.optString("address").equalsIgnoreCase(payload.optString("address")))
					{
						return;
					}
				}
			}
			
			byte[] tmp = CommonUtils.encryptAes(payload.toString().getBytes(StandardCharsets.UTF_8), "YOUR_16_CHAR_KEY");
			
			JSONObject post = new JSONObject();
			post.put("X-mTrip-Dict", Base64Util.encode(tmp));
			// The encrypted payload travels as a request header, not in the body.
			ApiResult<String> jsonResult = HttpRequests.postMultipart(url, false, null, new HeaderSetter("X-mTrip-Dict", Base64Util.encode(tmp)), context);
			if(jsonResult.statusCode == 200)
			{
				// The payload is saved only on status 200, so a failed attempt is retried by the
				// next call.
				AppSettings.getInstance(context).setSecureString("UFT_WEROIGER3", payload.toString());
			}
		}
		catch(Throwable e)
		{
			AppUtils.logException(e, true);
		}
	}

	/**
	 * Returns null when the language or address is missing or the notification flag is set; if
	 * something throws part-way, the catch only logs and the partly filled payload is returned
	 * instead of null.
	 */
	public static JSONObject buildBindingPayload(final Context context)
	{
		JSONObject payload = new JSONObject();
		try
		{
			AppSettings appSettings = AppSettings.getInstance(context);
			
			String language = appSettings.getString("UFT_WEROIGER2");
			if(CommonUtils.isBlank(language))
			{
				return null;
			}

			String address = appSettings.getString("UFT_WEROIGER");
			if(CommonUtils.isBlank(address))
			{
				// The fetch is asynchronous: FcmTokenListener stores the token later, and this
				// call still returns null.
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenListener(appSettings));				
				return null;
			}

			boolean hasBeenSendNotifVerif = appSettings.getBoolean("KEY_HAS_NOTIF_SENDED", false);
			if(hasBeenSendNotifVerif)
			{
				return null;
			}

			String apiIcone = context.getString(R.string.app_icone_name);

			int userId = appSettings.getUser(context).id;
			String identity = null;
			// A signed-in user with id 25 gets "user_25"; an id of zero or less uses the UUID
			// stored under "UFT_WEROIGER4", generated and saved on first need, giving
			// "user_<uuid>".
			if(userId <= 0)
			{
				String tmp2 = appSettings.getString("UFT_WEROIGER4");
				if(CommonUtils.isBlank(tmp2))
				{
					tmp2 = CommonUtils.randomUuid();
					appSettings.setSecureString2("UFT_WEROIGER4", tmp2);
				}
				identity = String.format("user_%s", tmp2);
			}
			else
			{
				identity = String.format("user_%d", userId);
			}

			if(!CommonUtils.isBlank(identity))
			{
				payload.put("identity", identity);
			}
			payload.put("address", address);
			payload.put("bindingType", "fcm");

			String deviceInfo = appSettings.deviceInfo;
			// The endpoint joins identity, icon name, device info and address with hyphens, such
			// as "user_25-<icon>-<device>-<token>".
			payload.put("endpoint", String.format("%s-%s-%s-%s", identity, apiIcone, deviceInfo, address));
			
			payload.put("app_name", apiIcone);
			payload.put("device", deviceInfo);
			
			// A stored language "fr" is sent as "language_fr".
			payload.put("language", String.format("language_%s", language));
			payload.put("schema", 1);

			// The default is -1; any value other than 1 or 2 leaves location_tag out.
			int tmp = appSettings.getInt("cur_sub_userAtDestination_trilio", -1);
			switch (tmp)
			{
				case 1:
				{
					// is at
					payload.put("location_tag", "isAtDestination");
					break;
				}
				case 2:
				{
					// was at
					payload.put("location_tag", "wasAtDestination");
					break;
				}
			}
			
			// Only the language code of the default locale is sent, such as "fr", unlike UserApi,
			// which sends the full locale.
			payload.put("locale", Locale.getDefault().getLanguage());
		}
		catch(Throwable e)
		{
			AppUtils.logException(e, true);
		}
		
		return payload;
	}
	
	public static void unregisterBinding(final Context context)
	{
		try
		{
			AppSettings appSettings = AppSettings.getInstance(context);
			
			JSONObject objTest = new JSONObject();
			
			String address = appSettings.getString("UFT_WEROIGER");
			if(CommonUtils.isBlank(address))
			{
				// With no stored address there is nothing to unregister yet; the token fetch
				// stores one for a later call.
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenSaveListener(appSettings));
				return;
			}
			objTest.put("address", address);
			
			JSONObject headers = new JSONObject();
			headers.put("Authorization", "Basic " + Base64Util.encode(appSettings.getUser(context).getText(context).getBytes(StandardCharsets.UTF_8)));
			headers.put("Content-Type", "application/json");
			
			// The result of the DELETE is not inspected.
			HttpRequests.postJson("https://api.travelguide.example/v1/bindings/", objTest, headers, false, "DELETE", context);
		}
		catch(Throwable e)
		{
			AppUtils.logException(e, false);
		}
	}
}
