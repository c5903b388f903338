/*
 * Handles a tap in the transport share dialog's three-item list: index 0 shares an HTML message
 * with a subject, 1 shares plain text, and 2 opens a calendar insert for the trip. Each branch
 * parses the trip JSON stored under "mess" in the dialog's arguments and takes its body text from
 * the owner's buildFlightDetails. Titles and subjects depend on transport_type: "Plane",
 * "cruise_type", or any other value. Any exception, including malformed JSON, is logged, and
 * because dismiss comes last in each case, a failure leaves the dialog open.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;

import com.lybianspider.guide.libya.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

final class TransportShareClickListener implements DialogInterface.OnClickListener {
	
	private final TransportShareDialog owner;
	
	public TransportShareClickListener(TransportShareDialog owner) {
		this.owner = owner;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			JSONObject cruise = new JSONObject(owner.getArguments().getString("mess"));
			String type = cruise.optString("transport_type");
			// which is the index into the Email, Message and Add to calendar items set in
			// buildDialog; any other index just dismisses.
			switch (which) {
			case 0: {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				@SuppressWarnings("deprecation")
				String msg = owner.getString(R.string.Hello) + "," + "<br><br>" + owner
						.getString(R.string.Please_find_below_my_flight_details_to) + " " + CommonUtils.capitalizeFirst(cruise.optString("arrival_city"));
				// The comparison ignores case, so "plane" or "PLANE" take this branch too.
				if ("Plane".equalsIgnoreCase(type)) {
					intent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(msg + "<br><br>" + owner.buildFlightDetails(cruise,
							false)));
					intent.putExtra(Intent.EXTRA_SUBJECT, owner.getString(R.string.Flight_to) + " " + cruise.optString("arrival_city") + ": " + cruise
							.optString("transport_number"));
				} else if ("cruise_type".equalsIgnoreCase(type)) {
					intent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(owner.getString(R.string.Hello) + "," + "<br><br>" + owner
							.getString(R.string.Please_find_below_my_cruise_details__) + " <br> "
							+ CommonUtils.capitalizeFirst(cruise.optString("name")) + "<br><br>" + owner.buildFlightDetails(cruise,
							false)));
					intent.putExtra(Intent.EXTRA_SUBJECT, cruise.optString("name") + " " + cruise.optString("arrival_city") + ": " + cruise
							.optString("transport_number"));
				} else {
					intent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(msg + "<br><br>" + owner.buildFlightDetails(cruise, false)));
					intent.putExtra(Intent.EXTRA_SUBJECT, owner.getString(R.string.Transportation_to) + " " + cruise.optString("arrival_city") + ": "
							+ cruise.optString("transport_number"));
				}
				// Unlike the other two items, the email share does not dismiss the dialog.
				ShareHelper.startChooser(owner.getActivity(), intent);
			}
				break;
			case 1: {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Passing plain=true makes buildFlightDetails turn <br> into newlines and omit the
				// <strong> wrapping.
				intent.putExtra(Intent.EXTRA_TEXT, owner.buildFlightDetails(cruise, true));
				ShareHelper.startChooser(owner.getActivity(), intent);
				owner.dismiss();
			}
				break;
			case 2: {
				Intent intent = new Intent(Intent.ACTION_EDIT);
				String tmp;
				String departureFmt = cruise.optString("departure");
				String arriveFmt = cruise.optString("arrival");
				// The pattern has no zone field, so times are read in the device's default time
				// zone.
				SimpleDateFormat tmpFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				if (!CommonUtils.isBlank(departureFmt)) {
					try {
						long val = tmpFmt.parse(departureFmt).getTime();
						// A begin time is set only when the parsed value exceeds 1 ms; otherwise
						// the calendar app chooses its own start.
						if (val > 1) {
							intent.putExtra("beginTime", val);
						}
						JSONObject myDeparture = cruise.optJSONObject("transport_departure_airport");
						if (myDeparture != null) {
							tmp = myDeparture.optString("time_zone_region_name");
							if (!CommonUtils.isBlank(tmp)) {
								intent.putExtra("eventTimezone", tmp);
							}
						}
					} catch (Exception e) {
						AppUtils.logException(e, false);
					}
				}
				// Unlike departure, the arrival string is not blank-checked first; a blank value
				// fails to parse, which is logged and leaves endTime and the end time zone unset.
				try {
					long val = tmpFmt.parse(arriveFmt).getTime();
					if (val > 1) {
						intent.putExtra("endTime", val);
					}
					JSONObject myArrival = cruise.optJSONObject("transport_arrival_airport");
					if (myArrival != null) {
						tmp = myArrival.optString("time_zone_region_name");
						if (!CommonUtils.isBlank(tmp)) {
							intent.putExtra("eventEndTimezone", tmp);
						}
					}
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}

				if ("Plane".equalsIgnoreCase(type)) {
					intent.putExtra("title", owner.getString(R.string.Flight_to) + " " + cruise.optString("arrival_city") + ": " + cruise
							.optString("transport_number"));
				} else if ("cruise_type".equalsIgnoreCase(type)) {
					intent.putExtra("title", cruise.optString("name"));
				} else {
					intent.putExtra("title", owner.getString(R.string.Transportation_to) + " " + cruise.optString("arrival_city") + ": " + cruise
							.optString("transport_number"));
				}
				// The data URI targets the calendar provider's events table, and availability 0 is
				// its busy value.
				intent.setData(CalendarContract.Events.CONTENT_URI).putExtra("description", owner.buildFlightDetails(cruise, true))
						.putExtra("eventLocation", cruise.optString("departure_airport")).putExtra("availability", 0);
				owner.startActivity(intent);
				owner.dismiss();
			}
				break;
			default:
				owner.dismiss();
				break;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}
	
}
