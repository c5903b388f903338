/*
 * Picks the airline check-in URL from a trip's "transport_airline_check_in_links" object, keyed by
 * the app's language code, falling back to "en"; null when the object is missing, empty or has
 * neither key.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import org.json.JSONObject;

import com.velbevik.tools.AppSettings;

public final class AirlineCheckInLinks {
  public static String getCheckInLink(Context context, JSONObject json) {
    if (json == null || !json.has("transport_airline_check_in_links")) return null;

    JSONObject checkInLinks = json.optJSONObject("transport_airline_check_in_links");
    if (checkInLinks == null || checkInLinks.length() < 1) return null;

    String locale = AppSettings.getInstance(context).locale.getLanguage();
    if (!checkInLinks.has(locale)) {
      locale = "en";
    }

    return checkInLinks.has(locale) ? checkInLinks.optString(locale) : null;
  }
}
