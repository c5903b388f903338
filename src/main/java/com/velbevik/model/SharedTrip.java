/*
 * Copies the fields of a trip JSON object into public fields in a single constructor pass. The opt
 * accessors make absent keys give 0 or an empty string instead of throwing. Both dates go through
 * the caller's SimpleDateFormat. A parse failure is passed to AppUtils.handleException and leaves
 * only that date null, while the other fields still load.
 */
package com.velbevik.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbevik.tools.AppUtils;

/**
 * A trip read from its JSON representation.
 */
public final class SharedTrip {

	public int tripId;
	public Date startDate;
	public Date endDate;
	public String name;
	public String identifier;
	/**
	 * Hours and minutes keep the raw strings of nb_hours and nb_minutes; they are not converted to
	 * numbers.
	 */
	public String hours;
	public String minutes;
	public int userId;
	public JSONArray visits;

	
	/**
	 * Constructs a trip from Json, dates that fail to parse stay null
	 */
	public SharedTrip(JSONObject jsonObject, SimpleDateFormat format){
		
		tripId = jsonObject.optInt("id");
		name = jsonObject.optString("name");
		
		// A missing key yields an empty string, which fails to parse, so the date stays null.
		try{ startDate =  format.parse(jsonObject.optString("start_date")); }
		catch(ParseException e){ AppUtils.handleException(e, false);}
		
		try{ endDate = format.parse(jsonObject.optString("end_date")); }
		catch(ParseException e){ AppUtils.handleException(e, false);}
		
		hours = jsonObject.optString("nb_hours");
		minutes = jsonObject.optString("nb_minutes");
		
		userId = jsonObject.optInt("user_id");
		// Null when the key is absent or is not an array.
		visits = jsonObject.optJSONArray("visits");
		
		identifier = jsonObject.optString("identifier");
	}
}
