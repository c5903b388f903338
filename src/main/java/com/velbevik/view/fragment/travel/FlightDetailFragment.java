/*
 * Renders one flight, supplied as a JSON string in the "mess" argument, as a full-screen dialog.
 * It covers status, airports, times, gates, terminals, baggage, class, amenities, airport map
 * images and actions for guides, check-in, flight management, ancillary services and rides.
 * bindFlightDetails binds everything it can synchronously and starts several background jobs:
 * tags, AirportServicesTask, guide availability, check-in and manage flags, and AirportInfoTask.
 * Each job's UI callback returns early if the activity is gone. airportLocation and
 * departureAirport are kept as fields because route and ride requests may finish later in
 * onLocationResult. The static helpers take the fragment explicitly so that AirportServicesTask
 * can drive its navigation.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.AppConstants;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.TagImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.AsyncTaskBase;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.airport.AmenitiesDetailFragment;
import com.velbevik.view.fragment.airport.FlightMapFragment;
import com.velbevik.view.fragment.flight.FlightListFragment;
import com.velbevik.view.fragment.flight.FlightSearchDialog;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;
import com.velbevik.view.fragment.dialog.TransportShareDialog;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;
import com.velbevik.view.travel.TravelTasks;
import com.velbevik.view.web.WebHelper;
import com.velbevik.view.web.WebViewDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class FlightDetailFragment extends TravelHeaderFragment implements FlightSearchDialog.FlightDialogListener, FlightListFragment.FlightPickerListener {

	/**
	 * Built in bindFlightDetails from the departure airport's coordinates. It is read by route and
	 * ride actions after an asynchronous location request, and nulled in onDestroy.
	 */
	Location airportLocation;
	/**
	 * The flight's "departure_airport" text. openRoute uses it as the destination label when
	 * airportLocation is not a valid location.
	 */
	String departureAirport;

	@Override
	public void onCancelRequested() {
	}

	@Override
	public void onPickerCancelled() {
	}

	@Override
	protected boolean isParallaxDisabled() {
		return true;
	}

	@Override
	public boolean isReceiverEnabled() {
		return true;
	}

	/**
	 * The tag combines the class name with reqCode, so each request code keeps its own instance.
	 * Any dialog already shown under that tag is dismissed before the new one with the flight JSON
	 * is shown.
	 */
	public static void show43(FragmentManager fragmentManager, String mess, int reqCode) {
		String tag = FlightDetailFragment.class.toString() + reqCode;
		dismissByTag(fragmentManager, tag);
		FlightDetailFragment dialogFragment = new FlightDetailFragment();
		dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle arguments = new Bundle();
		arguments.putString("mess", mess);
		arguments.putBoolean("from_edit", false);
		dialogFragment.setArguments(arguments);
		dialogFragment.show(fragmentManager, tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voyage_transport_flight_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getClass().getName();
		new EmptyHolder();
		// The "mess" argument must hold the flight JSON. If parsing or binding throws,
		// bindFlightDetails dismisses the dialog.
		bindFlightDetails(view, getArguments().getString("mess"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fields are cleared here, and the weather child added by bindFlightDetails is removed
		// by the same class-name tag it was added under.
		stateColors = null;
		airportLocation = null;
		departureAirport = null;
		Fragment frag = getChildFragmentManager().findFragmentByTag(TransportWeatherFragment.class.toString());
		if (frag != null) {
			getChildFragmentManager().beginTransaction().remove(frag).commit();
		}
	}

	/**
	 * Binds the whole flight onto view. onFlightUpdated calls this again with the current root
	 * view and a reloaded message. Any exception that reaches the outer catch dismisses the
	 * dialog.
	 */
	private void bindFlightDetails(final View view, final String message) {
		try {
			final Context appCtx = view.getContext();
			final JSONObject flight = new JSONObject(message);
			// No time zone is set, so times are read and shown in the device's default zone.
			// setupCheckActions uses its own parser pinned to the airport's zone.
			final SimpleDateFormat dateFormat4D = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			final String estimatedDeparture = flight.optString("estimated_departure");
			final String departure = flight.optString("departure");
			final int previousFlightId = flight.optInt("previous_flight_id");
			final int nextFlightId = flight.optInt("next_flight_id");
			// A layover view requires both the flag and a positive next_flight_id. It replaces the
			// arrival section with a connection block and skips the arrival map image.
			final boolean fromLayover = flight.optBoolean("from_layover") && nextFlightId > 0;
			String transportNumber = flight.optString("airline_code");
			final String flightNumber = flight.optString("flight_number");
			// With both parts present they are joined with a space, e.g. "AB" and "123" give "AB
			// 123". If either is blank, the separate transport_number field is used.
			if (!CommonUtils.isBlank(transportNumber) && !CommonUtils.isBlank(flightNumber)) {
				transportNumber += " " + flightNumber;
			} else {
				transportNumber = flight.optString("transport_number");
			}
			// Status
			final TextView statusTV = (TextView) view.findViewById(R.id.cancelledTV);
			statusTV.setVisibility(View.GONE);

			String strStatus = "";
			final boolean isTracked = flight.optBoolean("is_tracked");
			// A status label appears only for tracked flights. Cancelled wins. A blank estimate,
			// or one textually equal to the scheduled time (ignoring case), counts as on time.
			// Otherwise the two parsed times decide between early and delayed.
			if (isTracked) {
				if (flight.optBoolean("cancelled")) {
					statusTV.setText(getString(R.string.Cancelled));
					statusTV.setBackgroundColor(AppUtils.getColor(appCtx, R.color.closedTodayColor));
					statusTV.setVisibility(View.VISIBLE);
					strStatus = getString(R.string.Cancelled);
				} else {
					if (CommonUtils.isBlank(estimatedDeparture) || estimatedDeparture.equalsIgnoreCase(departure)) {
						statusTV.setText(getString(R.string.On_Time));
						statusTV.setBackgroundColor(AppUtils.getColor(appCtx, R.color.green));
						statusTV.setVisibility(View.VISIBLE);
						strStatus = getString(R.string.On_Time);
					} else if (!CommonUtils.isBlank(estimatedDeparture) //
							&& !CommonUtils.isBlank(departure) //
							&& !estimatedDeparture.equalsIgnoreCase(departure)) {
						// The scheduled time being later means early, e.g. scheduled 10:00 and
						// estimated 09:40. A parse failure here propagates to the outer catch and
						// dismisses the dialog.
						if (dateFormat4D.parse(departure).after(dateFormat4D.parse(estimatedDeparture))) {
							// early
							statusTV.setText(getString(R.string.Early_departure));
							strStatus = getString(R.string.Early_departure);
						} else {
							statusTV.setText(getString(R.string.Delayed));
							strStatus = getString(R.string.Delayed);
						}
						statusTV.setBackgroundColor(AppUtils.getColor(appCtx, R.color.closedTomorrowColor));
						statusTV.setVisibility(View.VISIBLE);
					}
				}
			}

			// Airline logo
			final String companyLogo = flight.optString("company_logo_small");
			final StoragePaths storagePaths = StoragePaths.getInstance(appCtx);
			if (!CommonUtils.isBlank(companyLogo)) {
				final StringBuilder sb = new StringBuilder();
				// The logo is cached under "picture_company_logo_img_" plus the lowercased file
				// key of its URL, so each distinct logo URL gets its own cached file.
				sb.append("picture_company_logo_img_");
				final String airecode = CommonUtils.toFileKey(companyLogo).toLowerCase();
				sb.append(airecode);
				ImageLoader.loadImageWithPriority(sb.toString(), companyLogo, (ImageView) view.findViewById(R.id.hearderTransportLogoIV),
						storagePaths.getLogoDir(), Priority.IMMEDIATE);
			} else {
				view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
			}
			final DateFormat dateFormat = AppUtils.getDateFormat(appCtx);
			final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			String arrivalTerminal = flight.optString("estimated_arrival_terminal");
			String departureTerminal = flight.optString("estimated_departure_terminal");

			// Estimated terminals take precedence, and the scheduled terminal fields are read only
			// when the estimates are blank.
			if (CommonUtils.isBlank(arrivalTerminal)) {
				arrivalTerminal = flight.optString("arrival_terminal");
			}
			if (CommonUtils.isBlank(departureTerminal)) {
				departureTerminal = flight.optString("departure_terminal");
			}

			final JSONObject arrivalAirportObj = flight.optJSONObject("transport_arrival_airport");
			final JSONObject departureAirportObj = flight.optJSONObject("transport_departure_airport");
			String airportDBNam = "";
			String airportDBCodeArr = "";
			if (departureAirportObj != null) {
				// Guide database names use the lowercased IATA code plus "_airport", e.g. "ABC"
				// gives "abc_airport". An import is started for each airport object that yields a
				// non-blank name.
				airportDBNam = departureAirportObj.optString("iata").toLowerCase() + "_airport";
			}
			if (arrivalAirportObj != null) {
				airportDBCodeArr = arrivalAirportObj.optString("iata").toLowerCase() + "_airport";
			}
			if (!CommonUtils.isBlank(airportDBNam)) {
				SyncLauncher.startImport(getActivity(), false, true, true, airportDBNam);
			}
			if (!CommonUtils.isBlank(airportDBCodeArr)) {
				SyncLauncher.startImport(getActivity(), false, true, true, airportDBCodeArr);
			}

			// Header
			final TextView codeArrivalTitleTV = (TextView) view.findViewById(R.id.codeArrivalTitleTV);
			codeArrivalTitleTV.setVisibility(View.GONE);
			boolean arrivalIATA = false;
			if (arrivalAirportObj != null) {
				final String arrivalAirport = arrivalAirportObj.optString("iata");
				if (!CommonUtils.isBlank(arrivalAirport)) {
					codeArrivalTitleTV.setVisibility(View.VISIBLE);
					codeArrivalTitleTV.setText(arrivalAirport);
					arrivalIATA = true;
				}
			}
			final TextView codeDepartureTitleTV = (TextView) view.findViewById(R.id.codeDepartureTitleTV);
			codeDepartureTitleTV.setVisibility(View.GONE);

			final View departureLoungeLL = view.findViewById(R.id.departureLoungeLL);
			departureLoungeLL.setVisibility(View.GONE);
			boolean departureIATA = false;
			String timeZone = null;
			if (departureAirportObj != null) {
				timeZone = departureAirportObj.optString("time_zone_region_name");
				final String departAirport = departureAirportObj.optString("iata");
				if (!CommonUtils.isBlank(departAirport)) {
					codeDepartureTitleTV.setVisibility(View.VISIBLE);
					codeDepartureTitleTV.setText(departAirport);
					departureIATA = true;
				}
			}

			final String departureCity = CommonUtils.clean(flight.optString("departure_city"));
			final String arrivalCity = CommonUtils.clean(flight.optString("arrival_city"));
			final TextView departureTitleTV = (TextView) view.findViewById(R.id.departureTitleTV);
			final TextView arrivalTitleTV = (TextView) view.findViewById(R.id.arrivalTitleTV);

			departureTitleTV.setText(departureCity);
			arrivalTitleTV.setText(arrivalCity);
			//
			final Typeface fontBoldPro = FontProvider.getBoldPro(appCtx);
			final Typeface fontLight = FontProvider.getLightFont(appCtx);
			// With both codes known, city names are bold and codes light. If either code is
			// missing, the styles swap, and the next lines hide both codes, so codes show only as
			// a pair.
			if (!arrivalIATA || !departureIATA) {
				departureTitleTV.setTypeface(fontLight);
				arrivalTitleTV.setTypeface(fontLight);
				codeArrivalTitleTV.setTypeface(fontBoldPro);
				codeDepartureTitleTV.setTypeface(fontBoldPro);
			} else {
				departureTitleTV.setTypeface(fontBoldPro);
				arrivalTitleTV.setTypeface(fontBoldPro);
				codeArrivalTitleTV.setTypeface(fontLight);
				codeDepartureTitleTV.setTypeface(fontLight);
			}

			codeArrivalTitleTV.setVisibility(arrivalIATA && departureIATA ? View.VISIBLE : View.GONE);
			codeDepartureTitleTV.setVisibility(arrivalIATA && departureIATA ? View.VISIBLE : View.GONE);
			// Company and number
			final String airlineCompany = flight.optString("airline_company");
			final boolean airlineCompanyOK = !CommonUtils.isBlank(airlineCompany);

			final View compNumberTV = view.findViewById(R.id.compNumberTL);
			compNumberTV.setVisibility(View.VISIBLE);
			final boolean transportNumberOK = !CommonUtils.isBlank(transportNumber);
			final TextView numValTV = (TextView) view.findViewById(R.id.transporNumberValueTV);
			numValTV.setVisibility(View.VISIBLE);
			final TextView compValTV = (TextView) view.findViewById(R.id.companyValueTV);
			compValTV.setVisibility(View.VISIBLE);

			// Both values fill both fields. Neither value hides the whole row. With only one
			// value, the other field is hidden.
			if (airlineCompanyOK && transportNumberOK) {
				numValTV.setText(transportNumber);
				compValTV.setText(airlineCompany);
			} else if (CommonUtils.isBlank(airlineCompany) && CommonUtils.isBlank(transportNumber)) {
				compNumberTV.setVisibility(View.GONE);
			} else {
				if (airlineCompanyOK) {
					numValTV.setVisibility(View.GONE);
					compValTV.setText(airlineCompany);
				} else if (transportNumberOK) {
					compValTV.setVisibility(View.GONE);
					numValTV.setText(transportNumber);
				}
			}
			// Departure date
			long departureMillis = -1;
			if (!CommonUtils.isBlank(departure)) {
				try {
					final Date dateD = dateFormat4D.parse(departure);
					departureMillis = dateD.getTime();
					if (departureMillis > 1) {
						((TextView) view.findViewById(R.id.dateDepartureTV)).setText(dateFormat.format(departureMillis));
					}
				} catch (final Exception ex) {
					AppUtils.logException(ex, false);
				}
			}

			departureAirport = flight.optString("departure_airport");
			final String depatDidi = flight.optString("estimated_departure_gate");
			final boolean departAirportOK = !CommonUtils.isBlank(departureAirport);
			final boolean departTerminalOK = !CommonUtils.isBlank(departureTerminal);
			final boolean depatcherMSG = !CommonUtils.isBlank(estimatedDeparture);
			final boolean departDidiOK = !CommonUtils.isBlank(depatDidi);

			final TextView departText = (TextView) view.findViewById(R.id.departureCityNameTV);
			if (departAirportOK) {
				TextViewCompat.setAutoSizeTextTypeWithDefaults(departText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				departText.setText(departureAirport);
			} else {
				departText.setText("-");
			}

			if (departTerminalOK) {
				((TextView) view.findViewById(R.id.departureTerminalNumberTV)).setText(departureTerminal);
			} else {
				((TextView) view.findViewById(R.id.departureTerminalNumberTV)).setText("-");
			}

			// With an estimate, the estimated time is the main time, and the scheduled time
			// appears as "was ..." only when departure_has_time is set. A parse error hides the
			// "was" line and leaves the main time untouched.
			if (depatcherMSG) {
				try {
					((TextView) view.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(dateFormat4D.parse(estimatedDeparture).getTime()));
					if (departureMillis > 1 && flight.optBoolean("departure_has_time")) {
						((TextView) view.findViewById(R.id.departureEstimatedTV)).setText(getString(R.string.was_STRING, timeFormat.format(departureMillis)));
					} else {
						view.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
					}
				} catch (ParseException e) {
					view.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
				}
			} else {
				view.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
				// Without an estimate, the scheduled time fills the main field. If it is missing
				// or has no time part, both time lines are hidden.
				if (departureMillis > 1 && flight.optBoolean("departure_has_time")) {
					((TextView) view.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(departureMillis));
				} else {
					view.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
				}
			}
			if (departDidiOK) {
				((TextView) view.findViewById(R.id.gateDepartureNumberTV)).setText(depatDidi);
			} else {
				((TextView) view.findViewById(R.id.gateDepartureNumberTV)).setText("-");
			}

			// Departure airport info
			final View depInfoTitle = view.findViewById(R.id.depInfoTitle);
			// Missing coordinates default to -500.0, a value outside the latitude range, before
			// isValidCoordinate decides whether the departure info title is shown.
			final boolean depDepInfoTitle = (departureAirportObj != null && (MapUtils.isValidCoordinate(departureAirportObj.optDouble("latitude", -500.0), departureAirportObj.optDouble("longitude", -500.0))));
			if (depDepInfoTitle) {
				depInfoTitle.setVisibility(View.VISIBLE);
			} else {
				depInfoTitle.setVisibility(View.GONE);
			}

			// Arrival
			final String arrivalIATAStr = flight.optString("arrival_airport");
			final String arrivalDidi = flight.optString("estimated_arrival_gate");
			final String AtAStr = flight.optString("arrival");
			final String ATAStr = flight.optString("estimated_arrival");
			final boolean arrival_IATAOK = !CommonUtils.isBlank(arrivalIATAStr);
			final boolean arrival_TerminalOK = !CommonUtils.isBlank(arrivalTerminal);
			final boolean arrivalDepatcherMSG = !CommonUtils.isBlank(arrivalDidi);
			final boolean arrivalDepatcherMSG3 = !CommonUtils.isBlank(ATAStr);
			CommonUtils.isBlank(AtAStr);
			final TextView arrivalText = (TextView) view.findViewById(R.id.arrivalCityNameTV);
			if (arrival_IATAOK) {
				TextViewCompat.setAutoSizeTextTypeWithDefaults(arrivalText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				arrivalText.setText(arrivalIATAStr);
			} else {
				arrivalText.setText("-");
			}

			if (arrival_TerminalOK) {
				((TextView) view.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalTerminal);
			} else {
				((TextView) view.findViewById(R.id.arrivalTerminalNumberTV)).setText("-");
			}
			// Scheduled arrival time and its day offset from departure
			String strDifrDay = "";
			String strAAT = "";
			try {
				// A blank arrival string fails to parse, and the catch leaves both the time and
				// the offset empty.
				if (flight.optBoolean("arrival_has_time")) {
					final Date ATAtDate = dateFormat4D.parse(AtAStr);
					final long l = ATAtDate.getTime();
					final int differenceDay = (int) CommonUtils.daysBetween(CommonUtils.toDay(departureMillis), CommonUtils.toDay(l));
					if (differenceDay != 0) {
						strDifrDay = differenceDay > 0 ? "(+" + differenceDay + ") " : "(" + differenceDay + ") ";
					}
					if (l > 1) {
						strAAT = timeFormat.format(l);
					}
				}
			} catch (final ParseException e) {
				strAAT = "";
				strDifrDay = "";
			}
			// Estimated arrival time and its day offset
			String strATA = "";
			String strATADifrDay = "";
			try {
				// When an estimated departure exists, the estimated arrival's offset is measured
				// from it. Otherwise it is measured from the scheduled departureMillis.
				if (arrivalDepatcherMSG3 && depatcherMSG && flight.optBoolean("arrival_has_time")) {
					final Date ATAAtaDate = dateFormat4D.parse(ATAStr);
					final long l = ATAAtaDate.getTime();
					strATA = timeFormat.format(l);
					final Date dp = dateFormat4D.parse(estimatedDeparture);
					final int differenceDay = (int) CommonUtils.daysBetween(CommonUtils.toDay(dp.getTime()), CommonUtils.toDay(l));
					if (differenceDay != 0) {
						strATADifrDay = differenceDay > 0 ? "(+" + differenceDay + ") " : "(" + differenceDay + ") ";
					}
				} else {
					if (arrivalDepatcherMSG3 && flight.optBoolean("arrival_has_time")) {
						final Date ATAAtaDate = dateFormat4D.parse(ATAStr);
						final long l = ATAAtaDate.getTime();
						strATA = timeFormat.format(l);
						final int differenceDay = (int) CommonUtils.daysBetween(CommonUtils.toDay(departureMillis), CommonUtils.toDay(l));
						if (differenceDay != 0) {
							strATADifrDay = differenceDay > 0 ? "(+" + differenceDay + ") " : "(" + differenceDay + ") ";
						}
					}
				}
			} catch (final ParseException ex) {
				strATADifrDay = "";
				strATA = "";
			}
			final TextView fromText = (TextView) view.findViewById(R.id.arrivalEstimatedDayNumberTV);
			final TextView toText = (TextView) view.findViewById(R.id.arrivalEstimatedTV);
			final TextView wastext = (TextView) view.findViewById(R.id.was_tv);
			// Estimated arrival wins the main field, and the scheduled arrival moves to the "was"
			// line with its own offset. For example, strATA "11:05", strAAT "10:50" and strDifrDay
			// "(+1) " show "11:05" and a "was" text built from "(+1) 10:50". With neither time,
			// the whole row is hidden.
			if (!CommonUtils.isBlank(strATA) && !CommonUtils.isBlank(strAAT)) {
				toText.setText(strATA);
				fromText.setText(strATADifrDay);
				wastext.setText(getString(R.string.was_STRING, strDifrDay + strAAT));
			} else if (!CommonUtils.isBlank(strATA)) {
				toText.setText(strATA);
				fromText.setText(strATADifrDay);
				wastext.setText("");
			} else if (!CommonUtils.isBlank(strAAT)) {
				toText.setText(strAAT);
				fromText.setText(strDifrDay);
				wastext.setText("");
			} else {
				final View arrTimeLL = view.findViewById(R.id.arrival_time_ll);
				arrTimeLL.setVisibility(View.INVISIBLE);
				wastext.setVisibility(View.GONE);
			}
			if (arrivalDepatcherMSG) {
				((TextView) view.findViewById(R.id.gateArrivalNumberTV)).setText(arrivalDidi);
			} else {
				((TextView) view.findViewById(R.id.gateArrivalNumberTV)).setText("-");
			}

			// Arrival airport info
			final boolean arrovalAirportObjNotNull = arrivalAirportObj != null
					&& MapUtils.isValidCoordinate(arrivalAirportObj.optDouble("latitude", -500.0), arrivalAirportObj.optDouble("longitude", -500.0));
			if (arrovalAirportObjNotNull) {
				view.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
				view.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
				view.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
			}

			final TextView baggageClaimTV = (TextView) view.findViewById(R.id.baggageClaimTV);
			baggageClaimTV.setVisibility(View.VISIBLE);

			final TextView baggageClaimTitleTV = (TextView) view.findViewById(R.id.baggageClaimTitleTV);

			baggageClaimTitleTV.setText(String.format("%s:", getString(R.string.Baggage_claim)));
			baggageClaimTitleTV.setVisibility(View.VISIBLE);
			final String baggageClaim = flight.optString("baggage_claim");
			final String estimatedBaggageClaim = flight.optString("estimated_baggage_claim");
			// The estimated baggage claim is preferred over the scheduled one; with neither, both
			// label and value are hidden.
			if (!CommonUtils.isBlank(estimatedBaggageClaim)) {
				baggageClaimTV.setText(estimatedBaggageClaim);
			} else if (!CommonUtils.isBlank(baggageClaim)) {
				baggageClaimTV.setText(baggageClaim);
			} else {
				baggageClaimTV.setVisibility(View.GONE);
				baggageClaimTitleTV.setVisibility(View.GONE);
			}

			// Aircraft and operator
			final String operatorName = flight.optString("operator_name");
			final String operator_number = flight.optString("operator_number");
			final boolean operatorNameOK = !CommonUtils.isBlank(operatorName);
			final boolean operator_numOK = !CommonUtils.isBlank(operator_number);
			String comp = CommonUtils.clean(flight.optString("transport_craft"));
			final boolean operatorCraft = !CommonUtils.isBlank(comp);

			// The line is HTML passed to fromHtml, with "Operated by" in light gray. For example,
			// craft "A320", operator "X" and number "12" give "A320 Operated by X (12)". Without
			// operator data, the airline company and transport number take their place.
			if (operatorNameOK && operator_numOK) {
				final String OperatedByref = WebHelper.colorText(appCtx.getString(R.string.Operated_by), AppUtils.toHexColor(AppUtils.getColor(getActivity()
						.getApplicationContext(), R.color.light_gray)));
				comp = comp + " " + OperatedByref + " ";
				comp = comp + operatorName + " (" + operator_number + ")";
			} else {
				if (airlineCompanyOK &&
						(!CommonUtils.isBlank(airlineCompany) && !CommonUtils.isBlank(transportNumber))) {
					final String OperatedByref = WebHelper.colorText(appCtx.getString(R.string.Operated_by), AppUtils.toHexColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.light_gray)));
					comp = comp + " " + OperatedByref + " ";
					comp = comp + airlineCompany + " (" + transportNumber + ")";
				}
			}
			if (!CommonUtils.isBlank(comp)) {
				((TextView) view.findViewById(R.id.transportCraftRefTV)).setText(AppUtils.fromHtml(comp));
				final View fromTV = view.findViewById(R.id.transportCraftLL);
				fromTV.setVisibility(View.VISIBLE);
			} else {
				final View fromTV = view.findViewById(R.id.transportCraftLL);
				fromTV.setVisibility(View.GONE);
			}

			final View baggageLayout = view.findViewById(R.id.baggage_policy);
			baggageLayout.setVisibility(View.GONE);

			if (flight.has("transport_airline_baggage_allowance_links")) {
				final JSONObject baggageLink = flight.optJSONObject("transport_airline_baggage_allowance_links");
				// The lookup order is device language, then the key held in defaultLanguage, then
				// "en"; the first non-blank URL wins.
				String url = baggageLink.optString(AppSettings.getInstance(appCtx).locale.getLanguage());
				if (CommonUtils.isBlank(url)) {
					url = baggageLink.optString(GuideCache.getInstance(appCtx).defaultLanguage);
				}
				if (CommonUtils.isBlank(url)) {
					url = baggageLink.optString("en");
				}
				if (!CommonUtils.isBlank(url)) {
					baggageLayout.setVisibility(View.VISIBLE);
					baggageLayout.setOnClickListener(new ServiceClickListener(this, url, flight, appCtx));
				}
			}
			// Class and seat
			((TextView) view.findViewById(R.id.class_title_tv)).setText(String.format("%s:", getString(R.string.Class)));
			final View classBloc = view.findViewById(R.id.class_info);
			classBloc.setVisibility(View.GONE);
			// The four known class names arriving in English are replaced by localized strings,
			// and any other value is shown as received. The class block becomes visible only with
			// a non-blank class.
			if (flight.has("user_infos")) {
				final JSONObject userInfos = flight.optJSONObject("user_infos");
				if (userInfos != null && userInfos.length() > 0) {
					String transportClass = userInfos.optString("transport_class");
					if ("Economy".equalsIgnoreCase(transportClass)) {
						transportClass = appCtx.getString(R.string.Economy);
					} else if ("Premium Economy".equalsIgnoreCase(transportClass)) {
						transportClass = appCtx.getString(R.string.Premium_Economy);
					} else if ("Business Class".equalsIgnoreCase(transportClass)) {
						transportClass = appCtx.getString(R.string.Business_Class);
					} else if ("First Class".equalsIgnoreCase(transportClass)) {
						transportClass = appCtx.getString(R.string.First_Class);
					}
					final String seatNumber = userInfos.optString("seat_number");
					final boolean transportClassOK = !CommonUtils.isBlank(transportClass);
					final boolean seatNumberOK = !CommonUtils.isBlank(seatNumber);
					if (transportClassOK) {
						classBloc.setVisibility(View.VISIBLE);
						if (transportClassOK) {
							((TextView) view.findViewById(R.id.classRefTV)).setText(transportClass);
						} else {
							((TextView) view.findViewById(R.id.classRefTV)).setText("-");
						}

					}
					if (seatNumberOK) {
						((TextView) view.findViewById(R.id.seatRefTV)).setText(seatNumber);
					} else {
						((TextView) view.findViewById(R.id.seatRefTV)).setText("-");
					}
				}
			}
			// Duration
			final TextView durationRefTV = (TextView) view.findViewById(R.id.flightDurationRefTV);
			durationRefTV.setText("-");
			final boolean hasDurationValue;
			final long duration = flight.optLong("transport_duration");
			// The value is multiplied by 1000 before formatting, e.g. 5400 becomes 5400000. A zero
			// or absent value leaves "-" in place.
			if (duration > 0) {
				durationRefTV.setText(AppUtils.formatDuration(appCtx, duration * 1000));
				hasDurationValue = true;
			} else {
				hasDurationValue = false;
			}

			final String comments = flight.optString("comments");

			// Reservation reference
			final String ref = FlightFormatter.getReservationRef(flight);
			final boolean refOk = !CommonUtils.isBlank(ref);
			if (refOk) {
				((TextView) view.findViewById(R.id.reservationRefTV)).setText(ref);
			} else {
				((TextView) view.findViewById(R.id.reservationRefTV)).setText("-");
			}
			// These final copies let the anonymous tasks and listeners below read values whose
			// locals were reassigned earlier.
			final String flightStatus = strStatus;
			final String departureTerminalRef = departureTerminal;
			final String craftText = comp;
			// Comments merged with the flight tags
			new AsyncTaskBase() {
				@Override
				protected Object runInBackground() {
					return loadTags();
				}

				private String loadTags() {
					try {
						// The flight's "tags" array is resolved to tag names off the UI thread. A
						// failure yields null, which is treated like no tags.
						return TagImporter.queryTagNamesBySku(FlightDetailFragment.this.getDaoService(), flight.optJSONArray("tags"));
					} catch (final Exception ex) {
						AppUtils.logException(ex, false);
						return null;
					}
				}

				@Override
				protected void onResult(Object result) {
					String tags = (String) result;
					super.onResult(tags);
					if (FlightDetailFragment.this.isActivityGone()) {
						return;
					}
					final boolean hasTags = !CommonUtils.isBlank(tags);
					final boolean hasComments = !CommonUtils.isBlank(comments);
					// Comments come first, then a newline, then the tags. Only comments gives the
					// comments alone, and only tags gives the tags alone. When both are empty the
					// comments block is hidden.
					if (hasTags && hasComments) {
						tags = comments + "\n" + tags;
					} else if (!hasTags) {
						tags = hasComments ? comments : "";
					}
					if (!CommonUtils.isBlank(tags)) {
						((TextView) view.findViewById(R.id.commentsTV)).setText(tags);
					} else {
						view.findViewById(R.id.comments_ll).setVisibility(View.GONE);
					}
					// The additional-info block is hidden only when duration, reservation
					// reference, aircraft text and comments are all absent; tags alone do not keep
					// it visible.
					if (!hasDurationValue && !refOk && !operatorCraft && !hasComments && CommonUtils.isBlank(craftText)) {
						view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
						return;
					}
					// With no airport objects at all, the block's top margin is zeroed. Its other
					// margins are copied unchanged from the current layout params.
					if (arrivalAirportObj == null && departureAirportObj == null) {
						final View llTitle = view.findViewById(R.id.additionalInfoLL);
						final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) llTitle
								.getLayoutParams();
						layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
						llTitle.setLayoutParams(layoutParams);
						llTitle.requestLayout();
					}
				}
			}.start(new Void[0]);

			// On board amenities
			final View onBoardLayout = view.findViewById(R.id.on_board_layout);
			onBoardLayout.setVisibility(View.GONE);
			if (flight.has("user_transport_amenities")) {
				final JSONObject amenities = flight.optJSONObject("user_transport_amenities");
				// Each amenity is drawn as one glyph letter in the amenities font. Its color is
				// dark grey when available and light grey otherwise, for example has_wifi false
				// shows a light grey "f".
				if (amenities != null && amenities.length() > 0) {
					onBoardLayout.setVisibility(View.VISIBLE);
					setAmenityText(R.id.amenities_wifi_tv, "f", amenities.optBoolean("has_wifi"));
					setAmenityText(R.id.amenities_food_tv, "e", amenities.optBoolean("has_fresh_food"));
					setAmenityText(R.id.amenities_power_tv, "h", amenities.optBoolean("has_power"));
					setAmenityText(R.id.amenities_entertainment_tv, "c", amenities.optBoolean("has_entertainment"));
					view.findViewById(R.id.see_detail_amenities_tv).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AmenitiesDetailFragment.show(getChildFragmentManager(), flight);
						}
					});
				}
			}
			// Route map
			final View mapRouteBtn = view.findViewById(R.id.mapRouteBtn);
			mapRouteBtn.setVisibility(View.GONE);
			final View airportTransfertTx = view.findViewById(R.id.airport_tranfer_link_tv);
			airportTransfertTx.setVisibility(View.GONE);
			final View purchaseBaggageProtection = view.findViewById(R.id.purchase_baggage_protection);
			purchaseBaggageProtection.setVisibility(View.GONE);

			final View uberBtn = view.findViewById(R.id.uberRB);
			uberBtn.setVisibility(View.GONE);
			final View lyftBtn = view.findViewById(R.id.lyft_l);
			lyftBtn.setVisibility(View.GONE);
			// Coordinates start at -500.0. An existing airport object overwrites them with
			// optDouble, which returns NaN for a missing key. Either way isValidLocation decides
			// whether the route button appears.
			airportLocation = new Location("network");
			double latitude = -500.0;
			double longitude = -500.0;
			if (departureAirportObj != null) {
				latitude = departureAirportObj.optDouble("latitude");
				longitude = departureAirportObj.optDouble("longitude");
			}
			airportLocation.setLongitude(longitude);
			airportLocation.setLatitude(latitude);
			final boolean letAirportLocation = MapUtils.isValidLocation(airportLocation);
			if (letAirportLocation) {
				mapRouteBtn.setVisibility(View.VISIBLE);
				// AirportServicesTask may later attach a different listener to this same button
				// when its ride-service branch runs.
				mapRouteBtn.setOnClickListener(new MapRouteClickListener(this));
			}
			new AirportServicesTask(this, departureCity, estimatedDeparture, departure, departureAirportObj, flight,
					airportTransfertTx, view, transportNumber, ref, purchaseBaggageProtection, departureLoungeLL,
					letAirportLocation, uberBtn, appCtx, mapRouteBtn, lyftBtn).execute();
			// Check-in and manage flight
			setupCheckActions(view, appCtx, flight, departure, timeZone);

			shareButton.setVisibility(View.GONE);
			// The share button appears only when hk_and_creator_id equals the current user's id. A
			// missing key keeps it hidden.
			if (flight.has("hk_and_creator_id")) {
				final int creatorId = flight.optInt("hk_and_creator_id");
				final int selfId = AppSettings.getInstance(appCtx).getUser(appCtx).id;
				if (creatorId == selfId) {
					shareButton.setVisibility(View.VISIBLE);
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SearchFlightResultDialog.showFlightDialog(getChildFragmentManager(), flight.toString(), true);
						}
					});
				}
			}

			// This listener is shared by the departure guide row and the departure map image. It
			// passes the estimated departure when present, otherwise the scheduled one, and the
			// estimated gate when present, otherwise departure_gate.
			final View.OnClickListener guideClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (departureAirportObj == null) return;
					openAirportGuide(departureAirportObj.optString("iata"), flightStatus, depatDidi,
							CommonUtils.isBlank(estimatedDeparture) ? departure : estimatedDeparture,
							departDidiOK ? depatDidi : flight.optString("departure_gate"),
							departureTerminalRef, false, new org.mapsforge.a.a.a_2(departureAirportObj.optDouble("latitude"), departureAirportObj.optDouble("longitude")),
							departureAirportObj.optString("name"), previousFlightId);
				}
			};
			final View depAirportGuideLL = view.findViewById(R.id.dep_airport_guide_ll);
			final View arrAirportGuideLL = view.findViewById(R.id.arr_airport_guide_ll);
			depAirportGuideLL.setVisibility(View.GONE);
			arrAirportGuideLL.setVisibility(View.GONE);
			// Check which airport guides are available
			new AsyncTask<Void, Void, Boolean[]>() {

				@Override
				protected Boolean[] doInBackground(final Void... args) {
					return checkAirportGuide();
				}

				@Override
				protected void onPostExecute(final Boolean[] availables) {
					super.onPostExecute(availables);
					// A null array means the guide check threw. Both guide rows then stay GONE, as
					// they were set before this task started.
					if (isActivityGone() || availables == null) {
						return;
					}
					depAirportGuideLL.setVisibility(availables[0] ? View.VISIBLE : View.GONE);
					arrAirportGuideLL.setVisibility(availables[1] ? View.VISIBLE : View.GONE);
				}

				/**
				 * @return Item0 - airport for departure; Item1 - airport for destination
				 */
				private Boolean[] checkAirportGuide() {
					try {
						return new Boolean[]{
								departureAirportObj != null && GuideDataAccess.checkAllFlagsSet(getDaoService(), departureAirportObj.optString("iata").toLowerCase() + "_airport", false, true, false),
								arrivalAirportObj != null && GuideDataAccess.checkAllFlagsSet(getDaoService(), arrivalAirportObj.optString("iata").toLowerCase() + "_airport", false, true, false)
						};
					} catch (final Exception ex) {
						AppUtils.logException(ex, false);
					}
					return null;
				}
			}.execute();
			depAirportGuideLL.setOnClickListener(guideClickListener);
			final View.OnClickListener arrivalClickListener = new ArrivalAirportClickListener(this, arrivalAirportObj,
					flightStatus, arrivalDidi, ATAStr, AtAStr, arrivalDepatcherMSG, flight, arrivalTerminal, previousFlightId);
			arrAirportGuideLL.setOnClickListener(arrivalClickListener);

			// Airport photos
			final int expectedPhoteHeight = AppSettings.getInstance(view.getContext()).screenWidth / 5;
			// Departure
			if (departureAirportObj != null && !CommonUtils.isBlank(departureAirportObj.optString("iata"))) {
				final ImageViewWithCallBack guideIV = (ImageViewWithCallBack) view.findViewById(R.id.photo_airport_iv);
				guideIV.setOnClickListener(guideClickListener);
				guideIV.getLayoutParams().height = expectedPhoteHeight;
				// shown only once the image has loaded
				guideIV.setVisibility(View.GONE);
				guideIV.setImageCallBack(new ImageCallback() {
					@Override
					public void onImageLoaded() {
						guideIV.setVisibility(View.VISIBLE);
					}

					@Override
					public boolean onImageFailed() {
						guideIV.setVisibility(View.GONE);
						return false;
					}
				});
				// The static map is centered on "lat,lng" built from the airport's coordinates. It
				// is cached under a per-IATA map path, so each airport is fetched once into the
				// map directory.
				String imgUrl = departureAirportObj.optDouble("latitude") + "," + departureAirportObj.optDouble("longitude");
				ImageLoader.loadImageWithPriority(storagePaths.getAirportMapPath(departureAirportObj.optString("iata").toLowerCase()),
						String.format("https://maps.googleapis.com/maps/api/staticmap?center=" + imgUrl +
								"&zoom=14&size=640x640&key=%s", appCtx.getString(R.string.map_key)), guideIV, storagePaths.getMapDir(), Priority.IMMEDIATE);
			} else {
				view.findViewById(R.id.photo_airport_iv).setVisibility(View.GONE);
			}

			// Arrival
			if (!fromLayover //
					&& arrivalAirportObj != null && !CommonUtils.isBlank(arrivalAirportObj.optString("iata"))) {
				final ImageViewWithCallBack guideIV = (ImageViewWithCallBack) view.findViewById(R.id.photo_airport_arr_iv);
				guideIV.setOnClickListener(arrivalClickListener);
				guideIV.getLayoutParams().height = expectedPhoteHeight;
				// shown only once the image has loaded
				guideIV.setVisibility(View.GONE);
				guideIV.setImageCallBack(new ImageCallback() {
					@Override
					public void onImageLoaded() {
						guideIV.setVisibility(View.VISIBLE);
					}

					@Override
					public boolean onImageFailed() {
						guideIV.setVisibility(View.GONE);
						return false;
					}
				});
				String imgUrl = arrivalAirportObj.optDouble("latitude") + "," + arrivalAirportObj.optDouble("longitude");
				ImageLoader.loadImageWithPriority(storagePaths.getAirportMapPath(arrivalAirportObj.optString("iata").toLowerCase()),
						String.format("https://maps.googleapis.com/maps/api/staticmap?center=" + imgUrl +
								"&zoom=14&size=640x640&key=%s", appCtx.getString(R.string.map_key)), guideIV, storagePaths.getMapDir(), Priority.IMMEDIATE);
			} else {
				view.findViewById(R.id.photo_airport_arr_iv).setVisibility(View.GONE);
			}
			// Ground transportation
			final View groundTransportView = view.findViewById(R.id.ground_transportation_ll);
			groundTransportView.setVisibility(View.GONE);
			// Ground transport is looked up for the arrival airport. The view was set to GONE just
			// before, so a failed or empty lookup leaves it hidden.
			new AirportInfoTask(this, arrivalAirportObj, groundTransportView).execute();
			final View depAirportGrabLL = view.findViewById(R.id.dep_airport_grab_ll);
			depAirportGrabLL.setVisibility(View.GONE);
			if (fromLayover) {
				final int leftTimeToDepar = flight.optInt("to_layover_remaining_time");
				final TextView connection_time_tvTV = (TextView) view.findViewById(R.id.connexion_time_tv);
				// The connection time line appears only for a positive remaining time; the
				// next-flight row opens the flight with nextFlightId.
				if (leftTimeToDepar > 0) {
					connection_time_tvTV.setVisibility(View.VISIBLE);
					connection_time_tvTV.setText(getString(R.string.Your_connection_time_is_STRING__, AppUtils.formatConnectionTime(getActivity().getApplicationContext(), (long) leftTimeToDepar)));
				} else {
					connection_time_tvTV.setVisibility(View.GONE);
				}
				view.findViewById(R.id.layover_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.arrival_layout).setVisibility(View.GONE);
				view.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new ServiceItemClickListener(this, nextFlightId));
			} else {
				view.findViewById(R.id.layover_layout).setVisibility(View.GONE);
				view.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);
				// Weather
				final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				try {
					double destinationLat = -500.0;
					double destinationLon = -500.0;
					if (arrivalAirportObj != null) {
						destinationLat = arrivalAirportObj.optDouble("latitude");
						destinationLon = arrivalAirportObj.optDouble("longitude");
					}
					// Weather is added if the arrival coordinates are valid or an arrival city is
					// known. It is committed under the class-name tag that onDestroy uses to
					// remove it. Failures here are only logged and do not dismiss the dialog.
					if (MapUtils.isValidCoordinate(destinationLat, destinationLon)
							|| !CommonUtils.isBlank(arrivalCity)) {
						transaction.add(R.id.fragment_container_weather, TransportWeatherFragment.newInstance(arrivalCity, destinationLat, destinationLon),
								TransportWeatherFragment.class.toString());
						transaction.commit();
					}
				} catch (final Exception ex) {
					AppUtils.logException(ex, false);
				}
			}
			final View shareBtnLL = view.findViewById(R.id.shareBtn);
			shareBtnLL.setOnClickListener(new ServiceInfoClickListener(this, flight));
		} catch (final Exception ex) {
			AppUtils.logException(ex, false);
			dismiss();
		}
	}

	private void setAmenityText(final int textViewId, String text, boolean available) {
		final View view = getView();
		// getView() can be null when the view is not yet or no longer attached; the amenity is
		// then skipped.
		if (view == null) {
			return;
		}
		final TextView textView = (TextView) view.findViewById(textViewId);
		final Typeface fontBoldPro = FontProvider.getFlightAmenitiesFont(getActivity().getApplicationContext());
		textView.setTypeface(fontBoldPro);
		textView.setText(text);
		textView.setTextColor(available ? darkGreyColor : lightGreyColor);
	}

	private void openRoute(final Location originLocation, final Location destinationLocation, final String voyageTitle) {
		// Latitude and longitude text gets any comma replaced with a dot. With a valid destination
		// both ends are coordinates; otherwise voyageTitle is used as the destination text.
		final String uri = MapUtils.isValidLocation(destinationLocation) ? String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
				String.valueOf(originLocation.getLatitude()).replace(',', '.'), String.valueOf(originLocation.getLongitude()).replace(',', '.'),
				String.valueOf(destinationLocation.getLatitude()).replace(',', '.'), String.valueOf(destinationLocation.getLongitude()).replace(',',
						'.')) : String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s", String.valueOf(originLocation.getLatitude()).replace(',',
								'.'), String.valueOf(originLocation.getLongitude()).replace(',', '.'), voyageTitle);
		AppNavigator.openUrlInBrowser(uri, (BaseMtripActivity) getActivity());
	}

	@Override
	public void onSearchRequested2() {
	}

	/**
	 * The result depends only on the second argument. It returns that value's yyyy-MM-dd date when
	 * it is non-blank and parses, and null otherwise, with parse errors logged.
	 */
	static String toDateString(String departure, String estimatedDeparture) {
		String dateString = null;
		try {
			if (CommonUtils.isBlank(departure)) {
				departure = "";
			}
			if (!CommonUtils.isBlank(estimatedDeparture)) {
				departure = estimatedDeparture;
			}
			if (!CommonUtils.isBlank(estimatedDeparture)) {
				final SimpleDateFormat dateFormat4WS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				final SimpleDateFormat dateFormat4D = new SimpleDateFormat("yyyy-MM-dd");
				final Date dateD = dateFormat4WS.parse(departure);
				dateString = dateFormat4D.format(dateD);
			}
		} catch (final ParseException ex) {
			AppUtils.logException(ex, false);
		}
		return dateString;
	}

	/**
	 * Both action rows start hidden. With a blank airport time zone, nothing else happens.
	 * Otherwise the flags are loaded in the background and each row is shown on the UI thread only
	 * when its conditions hold.
	 */
	private void setupCheckActions(final View parentView, final Context context, final JSONObject flight, final String departure,
			final String timeZone) {
		final View checkingLayout = parentView.findViewById(R.id.filghtCheckingLL);
		checkingLayout.setVisibility(View.GONE);
		final View manageLayout = parentView.findViewById(R.id.manadgeFlightLL);
		manageLayout.setVisibility(View.GONE);
		if (!CommonUtils.isBlank(timeZone)) {
			new AsyncTask<Void, Void, Boolean[]>() {
				@Override
				protected Boolean[] doInBackground(final Void... args) {
					return checkFlightActions();
				}

				@Override
				protected void onPostExecute(final Boolean[] actions) {
					super.onPostExecute(actions);
					if (isActivityGone() || actions == null) {
						return;
					}
					try {
						final SimpleDateFormat dateFormat4WS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						// Check-in
						if (actions[0]) {
							final String checkInLink = AirlineCheckInLinks.getCheckInLink(context, flight);
							if (!CommonUtils.isBlank(checkInLink)) {
								// The departure string is read in the airport's own time zone. A
								// parse failure uses -1 as the departure time.
								dateFormat4WS.setTimeZone(TimeZone.getTimeZone(timeZone));
								long departureTime;
								try {
									final Date dateD = dateFormat4WS.parse(departure);
									departureTime = dateD.getTime();
								} catch (final ParseException ex) {
									AppUtils.logException(ex, false);
									departureTime = -1L;
								}
								final long diffTime2DepartInS = EventIntentService.secondsFromNow(departureTime);
								// Truncating division keeps the row for up to almost an hour after
								// departure. For example, -1800 seconds gives -30 minutes, which
								// divides to 0 hours and still passes the >= 0 test.
								final long hour2Depart = diffTime2DepartInS / 60 / 60;
								if (hour2Depart >= 0) {
									checkingLayout.setVisibility(View.VISIBLE);
									parentView.findViewById(R.id.flightCheckBtn).setOnClickListener(new ServiceDateClickListener(FlightDetailFragment.this, departureTime, checkInLink, flight, context));
								}
							}
						}
						// Manage flight
						if (actions[1]) {
							// The manage URL uses the same language fallback as the baggage link,
							// and the same hour test as check-in before the button is shown.
							if (flight.has("transport_airline_manage_flight_url")) {
								final String lang = AppSettings.getInstance(context).locale.getLanguage();
								final JSONObject manageALLuttons = flight.optJSONObject("transport_airline_manage_flight_url");
								String url = manageALLuttons.optString(lang);
								if (CommonUtils.isBlank(url)) {
									url = manageALLuttons.optString(GuideCache.getInstance(context).defaultLanguage);
								}
								if (CommonUtils.isBlank(url)) {
									url = manageALLuttons.optString("en");
								}
								if (!CommonUtils.isBlank(url)) {
									dateFormat4WS.setTimeZone(TimeZone.getTimeZone(timeZone));
									long diffTime2DepartInS = -1;
									try {
										final Date dateD = dateFormat4WS.parse(departure);
										diffTime2DepartInS = dateD.getTime();
									} catch (final ParseException ex) {
										AppUtils.logException(ex, false);
									}
									diffTime2DepartInS = EventIntentService.secondsFromNow(diffTime2DepartInS);
									final long hour2DepartBeforeCapturerephoto = diffTime2DepartInS / 60 / 60;
									if (hour2DepartBeforeCapturerephoto >= 0) {
										manageLayout.setVisibility(View.VISIBLE);
										final TextView manadgeFlightBtn = (TextView) parentView.findViewById(R.id.manadgeFlightBtn);
										TextViewCompat.setAutoSizeTextTypeWithDefaults(manadgeFlightBtn, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
										manadgeFlightBtn.setOnClickListener(new ServiceLinkClickListener(FlightDetailFragment.this, url, flight, context));
									}
								}
							}
						}
					} catch (final Exception ex) {
						AppUtils.logException(ex, false);
					}
				}

				private Boolean[] checkFlightActions() {
					Boolean actions[] = null;
					try {
						// getMainFlags answers {manage flight, online check-in}; actions is read as
						// {check-in, manage flight}.
						final Boolean[] flags = VoyageQueries.getMainFlags(getDaoService());
						actions = new Boolean[]{flags[1], flags[0]};
					} catch (final Exception ex) {
						AppUtils.logException(ex, false);
					}
					return actions;
				}
			}.execute();
		}
	}

	/**
	 * Opens the airport guide when it is available, otherwise the airport location in maps.
	 */
	public void openAirportGuide(final String iata, final String status, final String estimatedGate, final String departureTime,
			final String gate, final String terminal, final boolean arrivalAirport, final org.mapsforge.a.a.a_2 geoPoint,
			final String title, final int flightId) {
		// Availability is checked off the UI thread. An available guide is also marked as selected
		// before the map fragment opens.
		new AsyncTask() {
			@Override
			protected Object doInBackground(final Object... args) {
				return checkAirportAvailable();
			}

			@Override
			protected void onPostExecute(final Object result) {
				final Boolean airportGuide = (Boolean) result;
				super.onPostExecute(airportGuide);
				if (isActivityGone() || airportGuide == null) {
					return;
				}
				// The guide fragment is preferred. Without a guide, maps opens at the coordinates,
				// and only without coordinates is the title used as the search text.
				if (airportGuide) {
					FlightMapFragment.show(getChildFragmentManager(), iata, status, estimatedGate, departureTime, gate, terminal,
							arrivalAirport, flightId);
				} else if (geoPoint != null) {
					final String uri = String.format("https://maps.google.com/maps?q=%s,%s", String.valueOf(geoPoint.getLatitude()).replace(',', '.'),
							String.valueOf(geoPoint.getLongitude()).replace(',', '.'));
					AppNavigator.openUriExternal(uri, getActivity());
				} else {
					if (!CommonUtils.isBlank(title)) {
						final String uri = String.format("https://maps.google.com/maps?q=%s", title);
						AppNavigator.openUriExternal(uri, getActivity());
					}
				}
			}

			private Boolean checkAirportAvailable() {
				// A blank IATA code is reported as no guide without querying. Exceptions are
				// logged and also count as no guide.
				if (CommonUtils.isBlank(iata)) {
					return Boolean.FALSE;
				}
				try {
					final String airportGuidePATH = iata.toLowerCase() + "_airport";
					if (GuideDataAccess.checkAllFlagsSet(getDaoService(), airportGuidePATH, false, true, false)) {
						GuideDataAccess.updateSelectedGuideFlag(airportGuidePATH, getDaoService());
						return Boolean.TRUE;
					}
				} catch (final Exception ex) {
					AppUtils.logException(ex, false);
				}
				return Boolean.FALSE;
			}
		}.execute();
	}

	public void onFlightChosen(String idTxt) {
	}

	public void onFlightUpdated() {
		// reload the flight from the database and bind it again
		new AsyncTask() {
			@Override
			protected Object doInBackground(final Object... args) {
				return loadFlightMessage();
			}

			@Override
			protected void onPostExecute(final Object result) {
				final String message = (String) result;
				super.onPostExecute(message);
				if (isActivityGone() || CommonUtils.isBlank(message)) {
					return;
				}
				bindFlightDetails(getView(), message);
			}

			private String loadFlightMessage() {
				String message = null;
				try {
					// The flight id comes from the original "mess" argument. The reloaded message
					// replaces the display only when it is non-blank.
					final JSONObject flight = new JSONObject(getArguments().getString("mess"));
					message = AppConstants.getVisitsByVoyage(getDaoService(), flight.optInt("id"));
				} catch (final Exception ex) {
					AppUtils.logException(ex, false);
				}
				return message;
			}
		}.execute();
	}

	@Override
	public void onRequestPermissionsResult(final int reqCode, final String[] permissions, final int[] grResults) {
		super.onRequestPermissionsResult(reqCode, permissions, grResults);
		switch (reqCode) {
			case 51:
			case 5151:
				// Only a granted first result continues the route request; a denial or empty
				// results do nothing.
				if (grResults != null && grResults.length > 0 && grResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestLocation(R.id.mapRouteBtn, true);
				}
				break;
		}
	}

	@Override
	public void onLocationResult(final int mode, final int requestCode, final Location location) {
		// requestCode is the id of the button that asked for the location, so the route button and
		// the ride button each get their own follow-up.
		if (requestCode == R.id.mapRouteBtn && location != null) {
			openRoute(location, airportLocation, departureAirport);
		}
		if (requestCode == R.id.lyft_l && location != null && airportLocation != null) {
			// The ride web page receives the current position as pickup and airportLocation as
			// destination, each formatted with %f.
			WebViewDialog.showWebView(getChildFragmentManager(), -1, //
					String.format("https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination" +
							"[longitude]=%f",
							location.getLatitude(), location.getLongitude(), airportLocation.getLatitude(), airportLocation.getLongitude()),
					true, false);
		}
	}

	/**
	 * Returns the cleaned ICAO code of transport_airline, or a cleaned "" when that object is
	 * absent.
	 */
	static String getAirlineIcao(JSONObject flight) {
		JSONObject airline = flight.optJSONObject("transport_airline");
		return CommonUtils.clean(airline != null ? airline.optString("icao", "") : "");
	}

	static void openLyft(FlightDetailFragment fragment) {
		int permissionState = fragment.requestLocationPermission(52);
		// The permission state is compared against fixed return values. One of them shows a dialog
		// that points to the app's permission settings and stops.
		if (permissionState != 1140 && permissionState != 1148) {
			if (permissionState == 1149) {
				Context applicationContext = fragment.getActivity().getApplicationContext();
				AppNavigator.showOkDialog(fragment.getChildFragmentManager(), applicationContext.getString(R.string.Cancel),
						applicationContext.getString(R.string.Settings),
						applicationContext.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
								applicationContext.getString(R.string.app_icone_name)), 1445, null);
				return;
			}
			// The code continues only when ensureLocationEnabled returns false. A fresh cached
			// location opens the ride page at once. Without one, a location request tagged
			// R.id.lyft_l is sent, and onLocationResult completes it later.
			if (!((BaseMtripActivity) fragment.getActivity())
					.ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
				Location location = LocationCache.getInstance().getFreshLocation();
				if (location == null) {
					((BaseMtripActivity) fragment.getActivity()).sendEmptyMessage(95);
					LocationService.requestLocation((BaseMtripActivity) fragment.getActivity(), true, R.id.lyft_l);
					return;
				}
				WebViewDialog.showWebView(fragment.getChildFragmentManager(), -1,
						String.format("https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
								location.getLatitude(), location.getLongitude(),
								fragment.airportLocation.getLatitude(), fragment.airportLocation.getLongitude()), true, false);
			}
		}
	}

	static void requestRouteLocation(FlightDetailFragment fragment) {
		fragment.requestLocation(R.id.mapRouteBtn, true);
	}

	static void openAncillary(FlightDetailFragment fragment, Context context, Ancillary ancillary, String departureIata,
			String flightNumber, String departureDate, String passengerName, String airline) {
		// The argument order matches the ShareLinkTask constructor: passenger name, departure
		// IATA, airline, flight number, then date.
		new ShareLinkTask(fragment, context, ancillary, passengerName, departureIata, airline, flightNumber, departureDate).execute();
	}

	static void openBaggagePolicy(FlightDetailFragment fragment, String url, JSONObject flight, Context context) {
		AppNavigator.openWebLink(-1, (BaseMtripActivity) fragment.getActivity(), url, FlightFormatter.getTitle(flight, context),
				flight.optInt("id"), false);
	}

	static void openMapRoute(FlightDetailFragment fragment) {
		// A fresh cached location opens the route immediately; otherwise onLocationResult finishes
		// the request.
		Location location = LocationCache.getInstance().getFreshLocation();
		if (location != null) {
			fragment.openRoute(location, fragment.airportLocation, fragment.departureAirport);
			return;
		}
		fragment.requestLocation(R.id.mapRouteBtn, true);
	}

	static void openArrivalAirportGuide(FlightDetailFragment fragment, JSONObject airport, String status, String gate,
			String estimatedArrival, String arrival, boolean hasGate, JSONObject flight, String terminal, int flightId) {
		// The estimated arrival is preferred over the scheduled one, and hasGate picks the
		// estimated gate over arrival_gate. A null airport does nothing.
		if (airport != null) {
			fragment.openAirportGuide(airport.optString("iata"), status, gate, CommonUtils.isBlank(estimatedArrival) ? arrival : estimatedArrival,
					hasGate ? gate : flight.optString("arrival_gate"), terminal, true,
					new org.mapsforge.a.a.a_2(airport.optDouble("latitude"), airport.optDouble("longitude")),
					airport.optString("name"), flightId);
		}
	}

	static void openNextFlight(FlightDetailFragment fragment, int flightId) {
		TravelTasks.showTransportDetail((BaseMtripActivity) fragment.getActivity(), fragment.getChildFragmentManager(), null, flightId);
	}

	static void shareFlight(FlightDetailFragment fragment, JSONObject flight) {
		try {
			TransportShareDialog.show13(fragment.getActivity().getSupportFragmentManager(), flight.toString());
		} catch (Exception ex) {
			AppUtils.logException(ex, false);
		}
	}

	static void openCheckIn(FlightDetailFragment fragment, long departureTime, String url, JSONObject flight, Context context) {
		// more than 24 hours before departure: show the information dialog instead of the link
		if (EventIntentService.secondsFromNow(departureTime) / 60L / 60L > 24L) {
			FragmentManager supportFragmentManager = fragment.getActivity().getSupportFragmentManager();
			try {
				FragmentTransaction transaction = supportFragmentManager.beginTransaction();
				// Any earlier dialog under the same tag is removed first so that only one instance
				// is shown. Failures during the removal are ignored.
				Fragment previous = supportFragmentManager.findFragmentByTag("vtwocd");
				if (previous != null) {
					transaction.remove(previous);
				}
				transaction.commit();
			} catch (Exception ignored) {
			}
			CheckInInfoDialog dialog = new CheckInInfoDialog();
			dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
			dialog.show(supportFragmentManager, "vtwocd");
			return;
		}
		AppNavigator.openWebLink(-1, (BaseMtripActivity) fragment.getActivity(), url, FlightFormatter.getTitle(flight, context),
				flight.optInt("id"), true);
	}

	static void openManageFlight(FlightDetailFragment fragment, String url, JSONObject flight, Context context) {
		AppNavigator.openWebLink(-1, (BaseMtripActivity) fragment.getActivity(), url, FlightFormatter.getTitle(flight, context),
				flight.optInt("id"), true);
	}
}
