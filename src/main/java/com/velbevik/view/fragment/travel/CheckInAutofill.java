/*
 * Builds a "javascript:" URL that, when run in a check-in page, writes trip and user values into
 * form fields. The "inputs" JSON inside the trip's check-in links maps field keys to element
 * identifiers, and its "type" entry says whether those are element names or ids. getAutofillScript
 * walks those keys, buildFillScript turns each value into one assignment statement, and escapeJs
 * quotes the text inside it. An empty string means there is nothing to fill.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.model.UserInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckInAutofill {
  public static String getAutofillScript(JSONObject json, Context context) {
    if (json == null || json.length() < 1) return "";
    if (!json.has("transport_airline_check_in_links")) return "";

    JSONObject checkInLinks = json.optJSONObject("transport_airline_check_in_links");
    if (checkInLinks == null) return "";
    JSONObject autoInput = null;
    try {
      // A missing or malformed "inputs" entry is logged and yields "". If checkInLinks is not an
      // object, "" was already returned above.
      autoInput = new JSONObject(checkInLinks.optString("inputs"));
    } catch (JSONException e) {
      AppUtils.logException(e, false);
    }

    if (autoInput == null || autoInput.length() < 1) return "";

    AppSettings app = AppSettings.getInstance(context);
    // The email and name keys are handled only when a user exists; with a null user they fall
    // through and add nothing.
    UserInfo user = app.getUser(context);

    StringBuilder buffer = new StringBuilder();
    Iterator<String> it = autoInput.keys();
    // Keys that match no branch, including "type" itself, add nothing; matching ignores case, so
    // "Email" and "email" both count.
    while (it != null && it.hasNext()) {
      String key = it.next();

      if (key.equalsIgnoreCase("confirmation")) {
        // The confirmation value comes from getReservationReference, which prefers the reference
        // nested under "user_infos".
        buffer.append(buildFillScript(autoInput.optString(key), getReservationReference(json), autoInput.optString("type")));
      } else if (key.equalsIgnoreCase("airport")) {
        // Without a departure airport object this key is skipped; otherwise that airport's "iata"
        // code is filled in.
        if (json.has("transport_departure_airport")) {
          JSONObject depAirport = json.optJSONObject("transport_departure_airport");
          if (depAirport != null) buffer.append(buildFillScript(autoInput.optString(key), depAirport.optString("iata"), autoInput.optString("type")));
        }
      } else if (key.equalsIgnoreCase("flight_number")) {
        buffer.append(buildFillScript(autoInput.optString(key), json.optString("flight_number"), autoInput.optString("type")));
      } else if (key.equalsIgnoreCase("email") && user != null) {
        String email = user.getDate(context);
        email = CommonUtils.isBlank(email) ? "" : email;
        buffer.append(buildFillScript(autoInput.optString(key), email, autoInput.optString("type")));
      } else if (key.equalsIgnoreCase("first_name") && user != null) {
        String firstName = user.getCountry(context);
        firstName = CommonUtils.isBlank(firstName) ? "" : firstName;
        buffer.append(buildFillScript(autoInput.optString(key), firstName, autoInput.optString("type")));
      } else if (key.equalsIgnoreCase("last_name") && user != null) {
        String lastName = user.getZone(context);
        lastName = CommonUtils.isBlank(lastName) ? "" : lastName;
        buffer.append(buildFillScript(autoInput.optString(key), lastName, autoInput.optString("type")));
      }
    }

    // Example: inputs {"type":"id","confirmation":"pnr"} with reservation reference ABC123 give
    // javascript:(function() {document.getElementById("pnr").value = "ABC123";})().
    if (CommonUtils.isBlank(buffer.toString())) {
      return "";
    } else {
      return "javascript:(function() {" + buffer.toString() + "})()";
    }
  }

  /**
   * Returns "" for a blank value, so empty data never overwrites a field, and for any type other
   * than "name" or "id"; with "name" only the first element carrying that name is set.
   */
  private static String buildFillScript(String id, String value, String type) {
    if (CommonUtils.isBlank(value)) return "";

    if (type.equalsIgnoreCase("name")) {
      return String.format("document.getElementsByName(\"%s\")[0].value = \"%s\";", escapeJs(id), escapeJs(value));
    } else if (type.equalsIgnoreCase("id")) {
      return String.format("document.getElementById(\"%s\").value = \"%s\";", escapeJs(id), escapeJs(value));
    }

    return "";
  }

  // Escapes a value for use inside a double-quoted JavaScript string literal.
  private static String escapeJs(String value) {
    // Backslashes are doubled first, since doing it later would double the backslashes just added
    // before quotes and line breaks; example: a"b becomes a\"b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Uses the non-blank "reservation_reference" under "user_infos" when there is one, else the
   * top-level one, which is "" when absent; json must not be null.
   */
  public static String getReservationReference(JSONObject json) {
    JSONObject instructions = json.optJSONObject("user_infos");
    if (instructions == null || instructions.length() < 1) return json.optString("reservation_reference");

    String referenceNumber = instructions.optString("reservation_reference");
    if (CommonUtils.isBlank(referenceNumber)) return json.optString("reservation_reference");

    return referenceNumber;
  }
}
