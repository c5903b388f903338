/*
 * Shows an alert list offering to email, message or add to calendar a transport booking whose JSON
 * text is passed to show13 and stored under "mess". Taps go to TransportShareClickListener, and
 * once the dialog is shown TransportShowListener styles its buttons. buildFlightDetails renders
 * the JSON as a departure block and an arrival block of carrier, city, airport, terminal, gate and
 * date, as HTML or, when plain, as newline-separated text.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class TransportShareDialog extends AlertDialogFragment {
	
	public static void show13(FragmentManager fragmentManager, String jsonData) {
		dismissByTag(fragmentManager, TransportShareDialog.class.toString());
		TransportShareDialog frag = new TransportShareDialog();
		Bundle args = new Bundle();
		args.putInt("facebook-session", -111);
		args.putString("mess", jsonData);
		frag.setArguments(args);
		frag.show(fragmentManager, TransportShareDialog.class.toString());
	}
	
	@Override
	protected final AlertDialog buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() ,R.style.MtripAlertDialogStyle);
		builder.setItems(new CharSequence[] { getString(R.string.Email) , getString(R.string.Message) , getString(R.string.Add_to_calendar) }, new TransportShareClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new TransportShowListener(this, dialog));
		return dialog;
	}
	
	/**
	 * Package-private so TransportShareClickListener can build message and calendar bodies from
	 * the same JSON.
	 */
	String buildFlightDetails(JSONObject data, boolean plain) {
		String type = data.optString("transport_type");
		String flightInfo = data.optString("airline_company") + " " + data.optString("transport_number");
		@SuppressWarnings("deprecation")
		String flightDetails = flightInfo + "<br>" + ("cruise_type".equalsIgnoreCase(type) ? emphasize(getString(R.string.Embarkation),
				plain) + "<br>" : getString(R.string.From)) + " " + emphasize(data.optString("departure_city").toUpperCase(),
				plain);
		String tmp = data.optString("departure_airport");
		if (!CommonUtils.isBlank(tmp)) {
			flightDetails += "<br>" + tmp;
		}
		tmp = data.optString("departure_terminal");
		// The prefix is computed once from the transport type and reused for the arrival terminal.
		String prefix = GuideUtils.getTerminalPrefix(type, getActivity().getApplicationContext());
		if (!CommonUtils.isBlank(tmp)) {
			flightDetails += " - " + prefix + tmp;
		}
		tmp = data.optString("estimated_departure_gate");
		if (!CommonUtils.isBlank(tmp)) {
			flightDetails += " - " + getString(R.string.Gate) + " " + tmp;
		}

		String departureFmt = data.optString("departure");
		String arriveFmt = data.optString("arrival");
		SimpleDateFormat tmpFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Long date and short time in the default locale; the same two formatters also render the
		// arrival time.
		DateFormat dateDeparture = DateFormat.getDateInstance(DateFormat.LONG);
		DateFormat timeDeparture = DateFormat.getTimeInstance(DateFormat.SHORT);
		if (!CommonUtils.isBlank(departureFmt)) {
			try {
				long val = tmpFmt.parse(departureFmt).getTime();
				if (val > 1) {
					flightDetails += "<br>" + emphasize(dateDeparture.format(val), plain) + " " + getString(R.string.at) + " "
							+ emphasize(timeDeparture.format(val), plain);
				}
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}
		// The blank line separates the departure block from the arrival block, which mirrors it
		// with Disembarkation or To.
		flightDetails += "<br><br>" + ("cruise_type".equalsIgnoreCase(type) ? emphasize(getString(R.string.Disembarkation), plain)
				+ "<br>" : getString(R.string.To))
				+ " " + emphasize(data.optString("arrival_city").toUpperCase(), plain);
		tmp = data.optString("arrival_airport");
		if (!CommonUtils.isBlank(tmp)) {
			flightDetails += "<br>" + tmp;
		}
		tmp = data.optString("arrival_terminal");
		if (!CommonUtils.isBlank(tmp)) {
			flightDetails += " - " + prefix + tmp;
		}
		tmp = data.optString("estimated_arrival_gate");
		if (!CommonUtils.isBlank(tmp)) {
			flightDetails += " - " + getString(R.string.Gate) + " " + tmp;
		}
		try {
			// The arrival string is parsed without a blank check, so a blank or bad value is
			// logged and its date line left out.
			long val = tmpFmt.parse(arriveFmt).getTime();
			if (val > 1) {
				flightDetails += "<br>" + emphasize(dateDeparture.format(val), plain) + " " + getString(R.string.at) + " "
						+ emphasize(timeDeparture.format(val), plain);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		if (!CommonUtils.isBlank("Demo Travel App")) {
			// Appends a signature line after a blank line, naming the app.
			flightDetails += "<br><br>" + getString(R.string.Sent_via) + " Demo Travel App";
		}
		if (!CommonUtils.isBlank("")) {
			flightDetails += "<br>";
		}
		// Plain mode swaps each <br> for a newline, and emphasize has already skipped <strong>, so
		// plain text carries no markup added here.
		return plain ? flightDetails.replaceAll("<br>", "\n") : flightDetails;
	}
	
	private static String emphasize(String source, boolean plain) {
		// Wraps the text in <strong> for HTML output and returns it unchanged in plain mode.
		return plain ? source : "<strong>" + source + "</strong>";
	}
	
}
