/*
 * Shows a full-screen dialog with the details of one cruise booking, built from a JSON string
 * passed in the arguments under "mess". onViewCreated parses that JSON once and fills the views.
 * It then starts a background fetch of ancillary services, and the result decides which ride
 * buttons appear. The departure coordinates are kept in fields so that click handlers,
 * onLocationResult and onRequestPermissionsResult can still open directions or a ride request when
 * a location fix arrives later. Any exception during setup is logged and the dialog is dismissed.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.velbevik.dao.services.LocationService;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.navigation.AirportNavigator;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous AsyncTask created in onViewCreated, which keeps
 * references to this fragment and its views until it finishes.
 */
@SuppressLint("StaticFieldLeak")
public class CruiseDetailDialog extends TravelHeaderFragment {

	/**
	 * Coordinates of transport_departure_airport, set in onViewCreated and read by the map and
	 * ride handlers and by onLocationResult; cleared in onDestroy.
	 */
	Location destination;
	/**
	 * Raw departure_airport text, shown as the departure label and used as the destination address
	 * in openDirections when the coordinates are not valid.
	 */
	String departureAirport;

	/**
	 * The tag joins the class name with dateId, and dismissByTag is called with that tag before
	 * the new instance is shown under the same tag. The "from_edit" argument is always false on
	 * this path.
	 */
	public static void display(FragmentManager fm, String json, int dateId) {
		String name = CruiseDetailDialog.class.toString() + dateId;
		dismissByTag(fm, name);

		CruiseDetailDialog maDlg = new CruiseDetailDialog();
		maDlg.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		args.putString("mess", json);
		args.putBoolean("from_edit", false);
		maDlg.setArguments(args);
		maDlg.show(fm, name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.voyage_transport_cruise_dialog,
				container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final String TAG = getClass().getName();

		EmptyHolder emptyHolder = new EmptyHolder();

		final JSONObject data;
		final JSONObject userInfos;

		String json = getArguments().getString("mess");
		// Everything up to act.execute() sits in this one try. A malformed JSON string ends in
		// logging and dismiss(), and so does a missing "ship" or "supplier" object, because
		// optJSONObject then returns null and the next optString or optInt call throws.
		try {
			final Context ctx = view.getContext();
			data = new JSONObject(json);

			//Edit button
			if (data.has("hk_and_creator_id")
					&& data.optInt("hk_and_creator_id") == AppSettings.getInstance(ctx).getUser(ctx).id) {
				// Shown only when hk_and_creator_id is present and equals the current user's id.
				// The click reopens this booking's JSON through SearchFlightResultDialog with its
				// edit flag set to true.
				editButton.setVisibility(View.VISIBLE);
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SearchFlightResultDialog.showFlightDialog(getChildFragmentManager(), data.toString(), true);
					}
				});
			} else {
				editButton.setVisibility(View.GONE);
			}

			View shareBtn = view.findViewById(R.id.shareBtn);
			shareBtn.setVisibility(View.GONE);

			JSONObject ship = data.optJSONObject("ship");

			TextView tv = (TextView) view.findViewById(R.id.shipNameTV);
			tv.setText(ship.optString("name"));

			final TextView cruiseNameTV = (TextView) view
					.findViewById(R.id.cruiseNameTV);
			cruiseNameTV.setText(data.optString("name"));

			JSONObject supplier = data.optJSONObject("supplier");
			// optInt yields 0 for a missing external_id, which hides the logo. A positive id
			// builds both the logo URL and the cache file name from the id and loads the image at
			// immediate priority into the graphics path.
			int iid = supplier.optInt("external_id");

			StoragePaths storagePaths = StoragePaths.getInstance(ctx);

			if (iid > 0) {
				String path = "https://cdn.app-assets.example/assets/images/manage/cruises-tours/" + iid + ".jpg";
				String fileName = iid + ".jpg";
				ImageView opIm = (ImageView) view.findViewById(R.id.logoIV);
				ImageLoader.loadImageWithPriority("picture_cruise_logo_img_" + fileName + ".png", path, opIm,
						storagePaths.getGraphicsPath(), Priority.IMMEDIATE);
			} else {
				view.findViewById(R.id.logoIV).setVisibility(View.GONE);
			}

			tv = (TextView) view.findViewById(R.id.nightDurationTV);
			// A missing or zero nb_nights leaves the field empty; otherwise the count fills the
			// STRING_nights template.
			int nbNights = data.optInt("nb_nights");
			if (nbNights > 0) {
				tv.setText(getString(R.string.STRING_nights,
						String.valueOf(Math.max(1, nbNights))));
			} else {
				tv.setText("");
			}

			String imageUrl = data.optString("cruise_image_url");
			final ImageViewWithCallBack headerImage = (ImageViewWithCallBack) view
					.findViewById(R.id.travelHeaderIV);
			headerImage.setVisibility(View.VISIBLE);
			// Styles the cruise name to match the header. If the image fails, the header is hidden
			// and the name turns dark grey on white. If it loads, the name becomes white text over
			// the dark shadow drawable.
			headerImage.setImageCallBack(new ImageCallback() {

				@Override
				public boolean onImageFailed() {
					cruiseNameTV.setTextColor(AppUtils.getColor(getActivity()
							.getApplicationContext(), R.color.darkGreyColor));
					cruiseNameTV.setBackgroundColor(Color.WHITE);
					headerImage.setVisibility(View.GONE);
					return false;
				}

				@Override
				public void onImageLoaded() {
					cruiseNameTV.setTextColor(Color.WHITE);
					cruiseNameTV
							.setBackgroundResource(R.drawable._bkg_shadow_dark_to_translucent_2);
				}

			});
			headerImage.getLayoutParams().height = ((BaseMtripActivity) getActivity())
					.getPrefs().screenWidth / AppSettings.getProductId();
			ImageLoader.loadImageWithPriority(CommonUtils.getFileName(imageUrl), imageUrl, headerImage, StoragePaths.getInstance(ctx).getPicturesPath(), Priority.IMMEDIATE);

			tv = (TextView) view
					.findViewById(R.id.embarkationTitleTv);
			// departure_city and arrival_city fall back to "-" when the key is absent.
			tv.setText(CommonUtils.nullToEmpty(data.optString("departure_city", "-")));

			tv = (TextView) view
					.findViewById(R.id.diembarkationTitleTV);
			tv.setText(CommonUtils.nullToEmpty(data.optString("arrival_city", "-")));

			// user_infos may be null; the deck is then an empty string, which is passed to
			// valueOrDefault with "-" as the default.
			userInfos = data.optJSONObject("user_infos");
			String deckNumber = userInfos != null ? userInfos
					.optString("deck") : "";
			tv = (TextView) view.findViewById(R.id.deckNumberTV);
			tv.setText(CommonUtils.valueOrDefault(deckNumber, "-"));

			departureAirport = data.optString("departure_airport");

			String arrival = data.optString("arrival");
			String departure = data.optString("departure");
			String estArrival = data.optString("estimated_arrival");
			String estDeparture = data.optString("estimated_departure");

			// All four timestamps are parsed with this pattern in the device's default time zone.
			// Output uses the app's date format and the locale's short time format.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			DateFormat dateFormat = AppUtils.getDateFormat(ctx);
			DateFormat timeFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);

			boolean hasOneTime = false;
			// hasOneTime only records whether departure_airport is non-blank. When it is, the
			// departure label shows that text with uniform auto-sizing.
			if (!CommonUtils.isBlank(departureAirport)) {
				hasOneTime = true;
			}

			boolean hasEstDep = false;
			if (!CommonUtils.isBlank(estDeparture)) {
				hasEstDep = true;
			}

			TextView departureCityNameTV = (TextView) view.findViewById(R.id.departureCityNameTV);
			if (hasOneTime) {
				TextViewCompat.setAutoSizeTextTypeWithDefaults(departureCityNameTV, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				departureCityNameTV.setText(departureAirport);
			} else {
				departureCityNameTV.setText(data.optString("-"));
			}

			final JSONObject airport2 = data.optJSONObject("transport_departure_airport");
			View depInfoTitle = view.findViewById(R.id.depInfoTitle);
			// The departure-information header is shown only when transport_departure_airport
			// exists and its coordinates pass isValidCoordinate; a missing coordinate reaches the
			// check as -500.
			if (airport2 == null || !MapUtils.isValidCoordinate(airport2.optDouble("latitude", -500D), airport2.optDouble("longitude", -500D))) {
				depInfoTitle.setVisibility(View.GONE);
			} else {
				depInfoTitle.setVisibility(View.VISIBLE);
			}

			// -1 means no departure time. It stays -1 when departure is blank or fails to parse,
			// and later checks test > 1 to tell a parsed value apart.
			long departuretime = -1;
			if (!CommonUtils.isBlank(departure)) {
				try {
					departuretime = (sdf.parse(departure)).getTime();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
			}

			try {
				// The departure time slot prefers estimated_departure, which is replaced by its
				// epoch milliseconds as text and read back with parseLong. Otherwise the scheduled
				// time is shown only if it parsed and departure_has_time is true. In every other
				// case the slot becomes INVISIBLE, so the layout keeps its space.
				if (hasEstDep) {
					estDeparture = sdf.parse(estDeparture).getTime() + "";
					tv = (TextView) view.findViewById(R.id.timeDepartureTV);
					tv.setText(timeFormat.format(Long.parseLong(estDeparture)));
				} else {
					if (departuretime > 1 && data.optBoolean("departure_has_time")) {
						tv = (TextView) view.findViewById(R.id.timeDepartureTV);
						tv.setText(timeFormat.format(departuretime));
					} else {
						view.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
					}
				}
			} catch (ParseException e) {
			}

			TextView departureDateTV = (TextView) view
					.findViewById(R.id.embarkationDateTV);
			// The embarkation date depends only on whether departure parsed; departure_has_time
			// plays no part here.
			if (departuretime > 1) {
				departureDateTV.setText(dateFormat
						.format(departuretime));
				departureDateTV.setVisibility(View.VISIBLE);
			} else
				departureDateTV.setVisibility(View.GONE);

			boolean hasEstArr = false;
			if (!CommonUtils.isBlank(estArrival)) {
				hasEstArr = true;
			}
			String timeArr = "";
			// arrival is parsed only when arrival_has_time is true. Without that flag, both the
			// disembarkation date and the scheduled time stay hidden even if arrival holds a
			// value.
			long arrTime = -1;
			try {
				if (data.optBoolean("arrival_has_time")) {
					arrTime = sdf.parse(arrival).getTime();
					if (arrTime > 1) {
						timeArr = timeFormat.format(arrTime);
					}
				}
			} catch (ParseException e) {
			}
			if (arrTime > 1) {
				tv = (TextView) view
						.findViewById(R.id.disembarkationDateTV);
				tv.setText(dateFormat.format(arrTime));
				tv.setVisibility(View.VISIBLE);
			} else {
				tv = (TextView) view
						.findViewById(R.id.disembarkationDateTV);
				tv.setVisibility(View.INVISIBLE);

			}

			String timeArrEst = "";
			try {
				// The estimated arrival time is formatted only when estimated_arrival is non-blank
				// and arrival_has_time is true.
				if (hasEstArr && hasEstDep && data.optBoolean("arrival_has_time")) {
					timeArrEst = timeFormat
							.format(sdf.parse(estArrival).getTime());
				} else if (hasEstArr && data.optBoolean("arrival_has_time"))
					timeArrEst = timeFormat
							.format(sdf.parse(estArrival).getTime());

			} catch (ParseException e) {

			}

			tv = (TextView) view
					.findViewById(R.id.disembarkationTimeTV);
			// The estimated time wins over the scheduled one. For example, estimated "14:30" with
			// scheduled "13:00" shows 14:30. An empty estimate with scheduled "13:00" shows 13:00.
			// If both are empty, the view is hidden.
			if (CommonUtils.isBlank(timeArrEst) || CommonUtils.isBlank(timeArr)) {
				if (!CommonUtils.isBlank(timeArrEst)) {
					tv.setText(timeArrEst);
				} else if (!CommonUtils.isBlank(timeArr)) {
					tv.setText(timeArr);
				} else {
					tv.setVisibility(View.INVISIBLE);
				}
			} else {
				tv.setText(timeArrEst);
			}

			// A missing or empty user_infos shows "-" in both cabin fields. Otherwise the four
			// English cabin names are matched case-insensitively and replaced by localized
			// strings, and any other value is shown as given.
			if (userInfos != null && userInfos.length() > 0) {
				String cabinText = userInfos.optString("cabin_category");
				if ("Economy".equalsIgnoreCase(cabinText))
					cabinText = ctx.getString(R.string.Economy);
				else if ("Premium Economy".equalsIgnoreCase(cabinText))
					cabinText = ctx.getString(R.string.Premium_Economy);
				else if ("Business Class".equalsIgnoreCase(cabinText))
					cabinText = ctx.getString(R.string.Business_Class);
				else if ("First Class".equalsIgnoreCase(cabinText))
					cabinText = ctx.getString(R.string.First_Class);
				TextView sv = (TextView) view.findViewById(R.id.cruiseCategoryTV);
				sv.setText(CommonUtils.valueOrDefault(cabinText, "-"));

				cabinText = userInfos.optString("cabin_number");
				sv = (TextView) view.findViewById(R.id.cruiseCabinTV);
				sv.setText(CommonUtils.valueOrDefault(cabinText, "-"));
			} else {
				TextView sv = (TextView) view.findViewById(R.id.cruiseCategoryTV);
				sv.setText("-");
				sv = (TextView) view.findViewById(R.id.cruiseCabinTV);
				sv.setText("-");
			}

			String pnr = CheckInAutofill.getReservationReference(data);
			tv = (TextView) view.findViewById(R.id.reservationRefTV);
			tv.setText(CommonUtils.valueOrDefault(pnr, "-"));

			// additional_infos and description are joined with two HTML line breaks only when both
			// are non-blank. The result is rendered as HTML, and the whole section is hidden when
			// both are blank.
			String comments = CommonUtils.nullToEmpty(data
					.optString("additional_infos"));
			String description = data.optString("description");
			if (!CommonUtils.isBlank(description)) {
				comments = comments
						+ (CommonUtils.isBlank(comments) ? "" : "<br><br>")
						+ description;
			}

			if (CommonUtils.isBlank(comments))
				view.findViewById(R.id.comments_ll).setVisibility(View.GONE);
			else {
				((TextView) view
						.findViewById(R.id.commentsTV)).setText(AppUtils.fromHtml(comments));
			}

			// The map button and both ride buttons start hidden. They are revealed below only
			// after the location check and the services result.
			final View mapRouteBtn = view.findViewById(R.id.mapRouteBtn);
			mapRouteBtn.setVisibility(View.GONE);

			final View uberBTN = view.findViewById(R.id.uberRB);
			uberBTN.setVisibility(View.GONE);

			final View lytBTN = view.findViewById(R.id.lyft_l);
			lytBTN.setVisibility(View.GONE);

			// With no airport2, both coordinates are -500. If airport2 exists but lacks a
			// coordinate, optDouble returns NaN instead. isValidLocation on this object gates the
			// map button and both ride buttons.
			destination = new Location(LocationManager.NETWORK_PROVIDER);
			double destLng = airport2 != null ? airport2.optDouble("longitude") : -500;
			double destLat = airport2 != null ? airport2.optDouble("latitude") : -500;
			destination.setLongitude(destLng);
			destination.setLatitude(destLat);

			//check location
			final boolean hasLocation = MapUtils.isValidLocation(destination);
			if (hasLocation) {
				mapRouteBtn.setVisibility(View.VISIBLE);

				mapRouteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A cached fresh location is used when available. Otherwise a fix is
						// requested under mapRouteBtn, and onLocationResult opens the directions
						// once it arrives.
						Location current = LocationCache.getInstance().getFreshLocation();
						if (current != null) {
							openDirections(current, destination, departureAirport);
						} else {
							requestLocation(R.id.mapRouteBtn, true);
						}
					}
				});
			}

			//check services
			AsyncTask<Void, String, HashMap<String, Ancillary>> act = new AsyncTask<Void, String, HashMap<String, Ancillary>>() {

				@Override
				protected HashMap<String, Ancillary> doInBackground(
						Void... params) {
					return fetchServices();
				}

				@Override
				protected void onPostExecute(HashMap<String, Ancillary> result) {
					super.onPostExecute(result);

					// The services result arrives asynchronously and is dropped when
					// the activity is gone or when the result is null or empty.
					if (isActivityGone() || result == null || result.isEmpty())
						return;

					// This branch needs car_service_uber in the result, airport2, a valid
					// destination and the app installed. The ride button itself also needs a
					// non-blank uber_api_key.
					if (result.containsKey("car_service_uber") && airport2 != null) {
						if (hasLocation && AppUtils.isAppInstalled("com.ubercab", getActivity().getApplicationContext())) {

							final String apiKey = getString(R.string.uber_api_key);
							if(!CommonUtils.isBlank(apiKey)) {
								uberBTN.setVisibility(View.VISIBLE);
								uberBTN.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(!CommonUtils.isBlank(apiKey)) {
											// The pickup label is street1, or name when street1 is
											// blank, followed by ", city" when a city exists. For
											// example, a blank street1, name "Terminal A" and city
											// "Northport" give "Terminal A, Northport".
											String address = airport2.optString("street1");
											if (CommonUtils.isBlank(address)) {
												address = CommonUtils.nullToEmpty(airport2.optString("name"));
											}
											String city = airport2.optString("city");
											if (!CommonUtils.isBlank(city)) {
												address = address + ", " + city;
											}
											AirportNavigator.requestRide(destination,
													address, apiKey,
													airport2.optString("name"), ctx);
										}
									}
								});
							}
							// In this branch the map button listener is replaced, so its clicks
							// always request a new location instead of using the cached one.
							mapRouteBtn.setVisibility(View.VISIBLE);
							mapRouteBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									requestLocation(R.id.mapRouteBtn, true);
								}
							});
						}
					}

					if (!isActivityGone() && result.containsKey("car_service_lyft")) {
						if (AppUtils.isAppInstalled("me.lyft.android", getActivity().getApplicationContext()) && hasLocation) {
							lytBTN.setVisibility(View.VISIBLE);
							lytBTN.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Status 1148 or 1140 stops silently, and 1149 shows a dialog
									// pointing to settings. A true return from
									// ensureLocationEnabled also stops. Only after these checks is
									// a cached fresh location used; without one, a fix is
									// requested under lyft_l and finished in onLocationResult.
									int status = requestLocationPermission(52);
									if (status == 1148 || status == 1140) {
										return;
									}
									if (status == 1149) {
										Context c = getActivity().getApplicationContext();
										AppNavigator.showOkDialog(
												getChildFragmentManager(),
												c.getString(R.string.Cancel),
												c.getString(R.string.Settings),
												c.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
														c.getString(R.string.app_icone_name)),
												1445, null);
										return;
									}
									if (((BaseMtripActivity) getActivity()).ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
										return;
									}
									Location currentLocation = LocationCache.getInstance().getFreshLocation();
									if (currentLocation == null) {
										((BaseMtripActivity)
												getActivity())
												.sendEmptyMessage(95);
										LocationService.requestLocation(
												((BaseMtripActivity) getActivity()), true, R.id.lyft_l);
										return;
									}
									// The ride link puts the pickup at the current position and
									// the destination at the departure port coordinates.
									AppNavigator.showWebDialogSimple(
											getActivity().getSupportFragmentManager(),
											"",
											String.format("https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
													currentLocation.getLatitude(), currentLocation.getLongitude(),
													destination.getLatitude(), destination.getLongitude()), false);
								}
							});
						}
					}
				}

				// Runs on the background thread. Any exception is logged and turned into null,
				// which onPostExecute treats like an empty result.
				private HashMap<String, Ancillary> fetchServices() {
					try {
						return AncillaryInfo.getAncillariesByType("", getDaoService());
					} catch (Exception e) {
						AppUtils.logException(e, false);
						return null;
					}
				}
			};
			// The task is started last, after every view its callback touches has been looked up
			// and captured.
			act.execute();
		} catch (Exception e) {
			AppUtils.logException(e, false);
			dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops the references once the fragment is destroyed; the lyft_l path of onLocationResult
		// checks destination for null.
		stateColors = null;
		destination = null;
		departureAirport = null;
	}

	@Override
	protected final boolean isParallaxDisabled() {
		return true;
	}

	/**
	 * With valid destination coordinates, daddr is "lat,lng"; otherwise the departureAirport text
	 * is used as the address. The finished maps directions URL is opened in a browser.
	 */
	private void openDirections(Location current, Location destination,
                                String departureAirport) {
		String url;

		if (MapUtils.isValidLocation(destination))
			url = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
					String.valueOf(current
							.getLatitude()).replace(',', '.'), String.valueOf(
							current.getLongitude()).replace(',', '.'), String
							.valueOf(destination.getLatitude()).replace(',',
									'.'), String
							.valueOf(destination.getLongitude()).replace(',',
									'.'));
		else
			url = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
					String.valueOf(current
							.getLatitude()).replace(',', '.'), String.valueOf(
							current.getLongitude()).replace(',', '.'),
					departureAirport);

		AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
	}

	@Override
	public final void onLocationResult(int reqCode, int id, Location location) {
		if (id == R.id.mapRouteBtn && location != null) {
			openDirections(location, destination, departureAirport);
		}
		if (id == R.id.lyft_l) {
			if (location != null && destination != null) {
				AppNavigator.showWebDialogSimple(getChildFragmentManager(), "", String.format("https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
						location.getLatitude(), location.getLongitude(), destination.getLatitude(), destination.getLongitude()), false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Codes 51 and 5151 are both handled as the map-route permission. An empty grantResults,
		// as after a cancelled request, is ignored, and only a grant of the first permission
		// triggers a location request.
		switch (requestCode) {
			case 51:
			case 5151: {
				if (grantResults != null
						&& grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						requestLocation(R.id.mapRouteBtn, true);
					}
				}
			}
			break;
		}
	}

	@Override
	public final boolean isReceiverEnabled() {
		return true;
	}
}
