/*
 * Shows one transport leg as a full-screen dialog built from a JSON string passed in the
 * arguments. showTransport creates the fragment with that JSON under "mess", and onViewCreated
 * hands it to bindTransport. bindTransport fills the header, departure, arrival, seat and class,
 * duration, reservation and comment sections, showing or hiding each one by which JSON fields are
 * present. It also stores departureAirport and departureLocation, which onLocationResult and the
 * ride button read later. Tag lookup, the ride check, deletion, the train update and refresh run
 * off the main thread, then rebind the view or dismiss the dialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.model.AppConstants;
import com.velbevik.model.TagImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.navigation.AirportNavigator;
import com.velbevik.network.http.ApiResult;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.AsyncTaskBase;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.DialogHelper;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Uses editButton, deleteButton, requestLocation, isActivityGone and getDaoService without
 * declaring them, so they come from TravelHeaderFragment or its ancestors.
 */
public class TransportDetailFragment extends TravelHeaderFragment {
  /**
   * Airport name from "departure_airport", overwritten on every bind; onLocationResult uses it as
   * the map destination when departureLocation is not valid.
   */
  private String departureAirport;
  /**
   * Rebuilt by each bindTransport call from the departure airport object or from
   * departure_lat/departure_lng; onLocationResult and the ride button click read it later.
   */
  Location departureLocation;

  /**
   * Any earlier instance is dismissed under the same class-name tag used by show below, so at most
   * one detail dialog from this method is on screen. The JSON goes under "mess", which
   * onViewCreated and refresh read back.
   */
  public static void showTransport(FragmentManager fm, String transportJson) {
    dismissByTag(fm, TransportDetailFragment.class.toString());
    TransportDetailFragment f = new TransportDetailFragment();
    f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    Bundle arguments = new Bundle();
    arguments.putString("mess", transportJson);
    arguments.putBoolean("from_edit", false);
    f.setArguments(arguments);
    f.show(fm, TransportDetailFragment.class.toString());
  }

  @Override
  public final boolean isReceiverEnabled() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout holds every section at once; bindTransport fills them and hides those with no
    // data.
    View view = inflater.inflate(R.layout.voyage_transport_dialog, container);
    return view;
  }

  @Override
  public final void onLocationResult(int requestCode, int viewId, final Location location) {
    if (viewId == R.id.mapRouteBtn && location != null) {
      // Copies the fields into locals so both branches work from one snapshot of the departure
      // state.
      final Location departureLocation = this.departureLocation;
      final String departureAirport = this.departureAirport;
      String urlToNavigateTo = null;

      // Coordinates win when valid; otherwise the airport name is the destination. mapRouteBtn
      // only gets a listener when one of the two is usable, so a click always has a destination as
      // of the last bind.
      if (MapUtils.isValidLocation(departureLocation)) {
        urlToNavigateTo = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
          String.valueOf(location.getLatitude()).replace(',', '.'),
          String.valueOf(location.getLongitude()).replace(',', '.'),
          String.valueOf(departureLocation.getLatitude()).replace(',', '.'),
          String.valueOf(departureLocation.getLongitude()).replace(',', '.'));
      }
      else {
        urlToNavigateTo = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s",
          String.valueOf(location.getLatitude()).replace(',', '.'),
          String.valueOf(location.getLongitude()).replace(',', '.'),
          departureAirport);
      }
      AppNavigator.openUrlInBrowser(urlToNavigateTo, (BaseMtripActivity)getActivity());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 12:
        break;
      case 51:
      case 5151:
        // Only the first grant result is checked; a null or empty array, as from a cancelled
        // prompt, retries nothing.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          requestLocation(R.id.mapRouteBtn, true);
        }
        break;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Needs the "mess" argument that showTransport sets; an instance created any other way has no
    // arguments to bind.
    bindTransport(view, getArguments().getString("mess"));
  }

  /**
   * Hides waitingDeleteBtn right after the base binding; bindTransport shows it again only for the
   * transport's creator.
   */
  @Override final protected void bindViews(View view) {
    super.bindViews(view);
    WaitingButton delBtn = view.findViewById(R.id.waitingDeleteBtn);
    delBtn.setVisibility(View.GONE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    departureLocation = null;
    departureAirport = null;
  }

  /**
   * Can run more than once on the same view: from onViewCreated, from refresh and from the train
   * update button. Any exception, such as bad JSON or a missing view, is logged by the outer catch
   * and stops binding at that point, leaving the later sections as they were.
   */
  private void bindTransport(final View view, String json) {
    try {
      final Context ctx = view.getContext();
      final JSONObject data = new JSONObject(json);
      String logoUrl = data.optString("company_logo_small");
      ImageView logoIv = view.findViewById(R.id.hearderTransportLogoIV);
      // The cache key is built from the hash of the logo URL, so the same URL maps to the same
      // stored file across binds.
      if (!CommonUtils.isEmpty(logoUrl)) {
        logoIv.setVisibility(View.VISIBLE);
        ImageLoader.loadImage("picture_company_logo_img_" + CommonUtils.hashOf(logoUrl).toLowerCase(), logoUrl, logoIv, StoragePaths.getInstance(ctx).getImagesDir());
      }
      else {
        logoIv.setVisibility(View.GONE);
      }

      // An IATA code is shown only when its airport object has a non-empty "iata"; the later font
      // block can hide it again.
      JSONObject arrivalAirportData = data.optJSONObject("transport_arrival_airport");
      TextView arrivalIataTV = view.findViewById(R.id.codeArrivalTitleTV);
      arrivalIataTV.setVisibility(View.GONE);
      boolean hasArrivalAirport = false;
      if (arrivalAirportData != null) {
        String arrivalIata = arrivalAirportData.optString("iata");
        if (!CommonUtils.isEmpty(arrivalIata)) {
          hasArrivalAirport = true;
          arrivalIataTV.setVisibility(View.VISIBLE);
          arrivalIataTV.setText(arrivalIata);
        }
      }
      JSONObject departureAirportData = data.optJSONObject("transport_departure_airport");
      TextView departureIataTV = view.findViewById(R.id.codeDepartureTitleTV);
      departureIataTV.setVisibility(View.GONE);
      boolean hasDepartureAirport = false;
      if (departureAirportData !=  null) {
        String departureIata = departureAirportData.optString("iata");
        if (!CommonUtils.isEmpty(departureIata)) {
          departureIataTV.setVisibility(View.VISIBLE);
          departureIataTV.setText(departureIata);
          hasDepartureAirport = true;
        }
      }

      // One transport_type value picks the header drawable and the icon-font glyph; the "Train"
      // test below reuses it.
      String icon = data.optString("transport_type");
      ((ImageView)view.findViewById(R.id.travelHeaderIV)).setImageResource(GuideUtils.getTransportDrawable(icon));

      TextView transportModeTV = view.findViewById(R.id.iconTransportMode);
      transportModeTV.setText(GuideUtils.getTransportIconCode(icon));
      transportModeTV.setTypeface(FontProvider.getMtripFont(ctx));
      transportModeTV.setBackgroundColor(AppUtils.getColor(ctx, R.color.darkGreyColor_pressed));

      final String departureCity = data.optString("departure_city");
      final String arrivalCity = data.optString("arrival_city");
      boolean hasDepartureCity = !CommonUtils.isEmpty(departureCity);
      boolean hasArrivalCity = !CommonUtils.isEmpty(arrivalCity);

      TextView departureCityTV = view.findViewById(R.id.departureTitleTV);
      TextView arrivalCityTV = view.findViewById(R.id.arrivalTitleTV);

      // A missing city gets an empty label instead of a hidden one, so both city views stay in the
      // layout in every branch.
      if (hasDepartureCity && hasArrivalCity) {
        departureCityTV.setText(departureCity);
        arrivalCityTV.setText(arrivalCity);
      }
      else if (hasDepartureCity) {
        departureCityTV.setText(departureCity);
        arrivalCityTV.setText("");
      }
      else if (hasArrivalCity) {
        departureCityTV.setText("");
        arrivalCityTV.setText(arrivalCity);
      }
      else {
        departureCityTV.setText("");
        arrivalCityTV.setText("");
      }

      Typeface lightFont = FontProvider.getLightFont(ctx);
      Typeface regularFont = FontProvider.getRegularFont(ctx);
      // Codes are emphasised only when both exist: regular font for the codes, light font for the
      // cities. If only one code is present, both codes are hidden and the cities switch to the
      // regular font, so a single code is never shown alone.
      if (hasArrivalAirport && hasDepartureAirport) {
        departureCityTV.setTypeface(lightFont);
        arrivalCityTV.setTypeface(lightFont);
        arrivalIataTV.setVisibility(View.VISIBLE);
        departureIataTV.setVisibility(View.VISIBLE);
        arrivalIataTV.setTypeface(regularFont);
        departureIataTV.setTypeface(regularFont);
      }
      else {
        departureCityTV.setTypeface(regularFont);
        arrivalCityTV.setTypeface(regularFont);
        arrivalIataTV.setVisibility(View.GONE);
        departureIataTV.setVisibility(View.GONE);
        arrivalIataTV.setTypeface(lightFont);
        departureIataTV.setTypeface(lightFont);
      }

      String airlineCompany = data.optString("airline_company");
      boolean hasCompany = !CommonUtils.isEmpty(airlineCompany);
      String number = data.optString("transport_number");
      boolean hasNumber = !CommonUtils.isEmpty(number);
      TextView numberTitleTV = view.findViewById(R.id.transporNumberValueTV);
      numberTitleTV.setVisibility(View.VISIBLE);
      TextView companyTitleTV = view.findViewById(R.id.companyValueTV);
      companyTitleTV.setVisibility(View.VISIBLE);
      View numberCompanyContainer = view.findViewById(R.id.compNumberTL);
      numberCompanyContainer.setVisibility(View.VISIBLE);

      // Both present shows both. Neither hides the whole row. One alone hides the other's view.
      // Views are made visible first so a rebind can undo an earlier hide.
      if (hasCompany && hasNumber) {
        numberTitleTV.setText(number);
        companyTitleTV.setText(airlineCompany);
      }
      else if (CommonUtils.isEmpty(airlineCompany) && CommonUtils.isEmpty(number)) {
        numberCompanyContainer.setVisibility(View.GONE);
      }
      else if (hasCompany) {
        numberTitleTV.setVisibility(View.GONE);
        companyTitleTV.setText(airlineCompany);
      }
      else if (hasNumber) {
        companyTitleTV.setVisibility(View.GONE);
        numberTitleTV.setText(number);
      }

      departureAirport = data.optString("departure_airport");
      boolean hasDepAirport = !CommonUtils.isEmpty(departureAirport);
      String departureAddress = data.optString("departure_address");
      // Counts as having an address when either the terminal or the address is non-empty, although
      // only the address text is displayed below.
      boolean hasDepAddress = !(CommonUtils.isEmpty(data.optString("departure_terminal")) && CommonUtils.isEmpty(departureAddress));

      String departureStr = data.optString("departure");
      boolean hasDepartureInfo = !CommonUtils.isEmpty(departureStr);
      String estimatedDepartureStr = data.optString("estimated_departure");
      boolean hasEstimatedDepartureInfo = !CommonUtils.isEmpty(estimatedDepartureStr);

      // The match ignores case, so "train" and "TRAIN" both count; this flag gates estimated
      // times, the update button and the disclaimer.
      final boolean isTrainVoyage = "Train".equalsIgnoreCase(icon);

      // The long date and short time formats follow the device's default locale.
      DateFormat dfd = DateFormat.getDateInstance(DateFormat.LONG);
      DateFormat dft = DateFormat.getTimeInstance(DateFormat.SHORT);
      // -1 means "not parsed"; the arrival day-offset code only uses values above zero.
      long depDateT = -1, estDepDateT = -1;
      boolean departureTimeDisplayed = false;
      SimpleDateFormat databaseDateF = null;
      try {

        // Parses in the device's default time zone. parse reads only the leading text that
        // matches, so trailing characters after the seconds are ignored. An empty or malformed
        // departure throws, which skips the date and time views below and goes straight to the
        // catch.
        databaseDateF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        depDateT = databaseDateF.parse(departureStr).getTime();

        ((TextView) view.findViewById(R.id.dateDepartureTV)).setText(dfd.format(depDateT));

        //estimated departure infos
        TextView departureTimeTV = view.findViewById(R.id.timeDepartureTV);
        TextView scheduledtimeTimeTV = view.findViewById(R.id.scheduledTimeDepartureTV);
        // Both time views start hidden so that a rebind, for example after a train update, does
        // not leave stale times showing.
        departureTimeTV.setVisibility(View.GONE);
        scheduledtimeTimeTV.setVisibility(View.GONE);
        boolean departureHasTime = data.optBoolean("departure_has_time");

        //display estimated departures if train and has estimated dates
        boolean displayDepartureTime = departureHasTime && depDateT > 0 && isTrainVoyage;
        // With an estimate, the estimated time is the main time and the scheduled one goes into
        // the "was" string; estDepDateT is set only here, so the estimated arrival offset later
        // needs a train with an estimated departure.
        if (displayDepartureTime && hasEstimatedDepartureInfo) {
          try {
            departureTimeTV.setVisibility(View.VISIBLE);
            scheduledtimeTimeTV.setVisibility(View.VISIBLE);
            estDepDateT = databaseDateF.parse(estimatedDepartureStr).getTime();
            departureTimeTV.setText(dft.format(estDepDateT));
            scheduledtimeTimeTV.setText(getString(R.string.was_STRING,dft.format(depDateT)));

            departureTimeDisplayed = true;
          }
          catch (ParseException pe) {
            AppUtils.logException(pe, false);
            departureTimeDisplayed = true;
          }
        }
        else if (displayDepartureTime) {
          departureTimeTV.setVisibility(View.VISIBLE);
          departureTimeTV.setText(dft.format(depDateT));
          departureTimeDisplayed = true;
        }
      } catch (ParseException pe) {
          AppUtils.logException(pe, false);
      }
      //departure location, -500 marks a missing coordinate
      departureLocation = new Location("network");

      double latitude, longitude;
      // When the airport object exists, its coordinates are used even if it lacks them. For
      // example, an object with no "latitude" gives -500 although departure_lat may be set.
      if (departureAirportData != null) {
        latitude = departureAirportData.optDouble("latitude", -500);
        longitude = departureAirportData.optDouble("longitude", -500);
      }
      else {
        latitude = data.optDouble("departure_lat", -500);
        longitude = data.optDouble("departure_lng", -500);
      }
      departureLocation.setLongitude(longitude);
      departureLocation.setLatitude(latitude);
      // Decides, with departureAirport, whether the directions section appears.
      boolean validDepartureCoordinates = MapUtils.isValidLocation(departureLocation);

      TextView departureTerminalTV = view.findViewById(R.id.departureTerminalNumberTV);
      departureTerminalTV.setVisibility(View.VISIBLE);
      View depInfosLL = view.findViewById(R.id.depInfoLL);
      View departureInfosTittle = view.findViewById(R.id.depInfoTitle);
      depInfosLL.setVisibility(View.VISIBLE);
      departureInfosTittle.setVisibility(View.VISIBLE);
      // Shows the departure block when there is an airport name, an address or a displayed time.
      // Otherwise it falls back to the city name, and with no city either the whole block and its
      // title are hidden.
      if (hasDepAirport || hasDepAddress || departureTimeDisplayed) {
        if (hasDepAirport) {
          ((TextView)view.findViewById(R.id.departureCityNameTV)).setText(departureAirport);
        }
        else {
          view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
        }
        // The address is skipped when it equals the airport name ignoring case, so a value like
        // "Central Station" in both fields appears once.
        if (hasDepAddress && (!hasDepAirport || !departureAirport.equalsIgnoreCase(departureAddress))) {
          departureTerminalTV.setText(departureAddress);
        }
        else {
          departureTerminalTV.setVisibility(View.GONE);
        }
      }
      else if (CommonUtils.isEmpty(departureCity)) {
        depInfosLL.setVisibility(View.GONE);
        departureInfosTittle.setVisibility(View.GONE);
      }
      else {
        ((TextView)view.findViewById(R.id.departureCityNameTV)).setText(departureCity);
        departureTerminalTV.setVisibility(View.GONE);
      }

      //arrival infos
      boolean arrivalDateIsDisplayed;
      long arrDate = -1;

      boolean hasArrivalInfo = !CommonUtils.isEmpty(data.optString("arrival"));
      boolean hasEstimatedArrivalInfo = !CommonUtils.isEmpty(data.optString("estimated_arrival"));
      try {
        TextView arrivalCityIB = view.findViewById(R.id.timeArrivalDayNumberTV);
        TextView arrivalTimeTV = view.findViewById(R.id.timeArrivalTV);
        TextView scheduledAraivalTimeTV = view.findViewById(R.id.scheduledTimeArrivalTV);
        TextView scheduledArriavlDayNumberTV = view.findViewById(R.id.scheduledTimeArrivalDayNumberTV);
        arrivalTimeTV.setVisibility(View.GONE);
        arrivalCityIB.setVisibility(View.GONE);
        scheduledAraivalTimeTV.setVisibility(View.GONE);
        scheduledArriavlDayNumberTV.setVisibility(View.GONE);
        // Parses when "arrival" is non-empty or the has-time flag is set. A set flag with an empty
        // arrival throws ParseException, which the catch below turns into "not displayed".
        if (hasArrivalInfo || data.optBoolean("arrival_has_time")) {
          if (databaseDateF == null) {
            databaseDateF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
          }
          arrDate = databaseDateF.parse(data.optString("arrival")).getTime();
        }
        // Arrival times appear only when the flag is set and the arrival parsed to a positive
        // time.
        if (data.optBoolean("arrival_has_time") && arrDate > 0) {
          if (hasEstimatedArrivalInfo) {
            long estArrDateT = databaseDateF.parse(data.optString("estimated_arrival")).getTime();
            arrivalTimeTV.setVisibility(View.VISIBLE);
            arrivalTimeTV.setText(dft.format(estArrDateT));

            //estimated arrival infos
            int delta_day_EST = 0;
            // Day offset between estimated departure and estimated arrival, compared by calendar
            // day. For example, leaving late on day 1 and arriving just after midnight gives toDay
            // values one day apart, so daysBetween is 1 and the label reads "(+1)". A negative
            // offset keeps its own minus sign, as in "(-1)".
            if (estDepDateT > 0 && estArrDateT > 0) {
              delta_day_EST = (int)CommonUtils.daysBetween(CommonUtils.toDay(estDepDateT), CommonUtils.toDay(estArrDateT));
            }
            if (delta_day_EST != 0) {
              arrivalCityIB.setVisibility(View.VISIBLE);
              arrivalCityIB.setText(delta_day_EST > 0 ? ("(+"+delta_day_EST+")") : ("("+delta_day_EST+")"));
            }

            // The scheduled arrival line changes with the offset: a non-zero offset puts "(+n)"
            // into the "was" string and shows the plain time, while zero puts the time itself into
            // the "was" string.
            scheduledAraivalTimeTV.setVisibility(View.VISIBLE);
            int delta_day_scheduled = 0;
            if (depDateT > 0 && arrDate > 0) {
              delta_day_scheduled = (int)CommonUtils.daysBetween(CommonUtils.toDay(depDateT), CommonUtils.toDay(arrDate));
            }
            if (delta_day_scheduled != 0) {
              scheduledArriavlDayNumberTV.setVisibility(View.VISIBLE);
              scheduledArriavlDayNumberTV.setText(getString(R.string.was_STRING,delta_day_scheduled > 0 ? ("(+"+delta_day_scheduled+")") : ("("+delta_day_scheduled+")")));
              scheduledAraivalTimeTV.setText(dft.format(arrDate));
            }
            else {
              scheduledAraivalTimeTV.setText(getString(R.string.was_STRING,dft.format(arrDate)));
            }
          }
          else {
            // Without an estimate, the scheduled arrival time is shown, with a day offset against
            // the scheduled departure when the departure parsed.
            arrivalTimeTV.setVisibility(View.VISIBLE);
            arrivalTimeTV.setText(dft.format(arrDate));
            if (depDateT > 0) {
              int delta_day = (int)CommonUtils.daysBetween(CommonUtils.toDay(depDateT), CommonUtils.toDay(arrDate));
              if (delta_day != 0) {
                arrivalCityIB.setVisibility(View.VISIBLE);
                arrivalCityIB.setText(delta_day > 0 ? ("(+"+delta_day+")") : ("("+delta_day+")"));
              }
            }
          }

          arrivalDateIsDisplayed = true;
        }
        else {
          arrivalDateIsDisplayed = false;
        }
      }
      catch (ParseException pe) {
        arrivalDateIsDisplayed = false;
      }

      // Same rules as the departure block: airport name, address or displayed date first, then the
      // arrival city, then hide the block.
      String arrivalAirportStr = data.optString("arrival_airport");
      String arrivalPortAddress = data.optString("arrival_address");
      boolean hasArrAirport = !CommonUtils.isEmpty(arrivalAirportStr);
      boolean hasArrPortAddress = !(CommonUtils.isEmpty(data.optString("arrival_terminal")) && CommonUtils.isEmpty(arrivalPortAddress));
      TextView arrivalAirport = view.findViewById(R.id.arrivalCityNameTV);
      TextView arrivalTerminal = view.findViewById(R.id.arrivalTerminalNumberTV);
      arrivalAirport.setVisibility(View.VISIBLE);
      arrivalTerminal.setVisibility(View.VISIBLE);
      View arrInfosLL = view.findViewById(R.id.arrInfoLL);
      View arrivalInfosTitle = view.findViewById(R.id.arrivalInfoTitle);
      arrInfosLL.setVisibility(View.VISIBLE);
      arrivalInfosTitle.setVisibility(View.VISIBLE);
      if (hasArrAirport || hasArrPortAddress || arrivalDateIsDisplayed) {
        if (hasArrAirport) {
          arrivalAirport.setText(arrivalAirportStr);
        }
        else {
          arrivalAirport.setVisibility(View.GONE);
        }
        // As for departure, an address equal to the airport name ignoring case is not repeated.
        if (hasArrPortAddress && (!hasArrAirport || !arrivalAirportStr.equalsIgnoreCase(arrivalPortAddress))) {
          arrivalTerminal.setText(arrivalPortAddress);
        }
        else {
          arrivalTerminal.setVisibility(View.GONE);
        }
      }
      else if (CommonUtils.isEmpty(arrivalCity)) {
        arrInfosLL.setVisibility(View.GONE);
        arrivalInfosTitle.setVisibility(View.GONE);
      }
      else {
        arrivalAirport.setText(arrivalCity);
        arrivalTerminal.setVisibility(View.GONE);
      }

      View classLL = view.findViewById(R.id.classLL);
      View seatLL = view.findViewById(R.id.seatLL);
      classLL.setVisibility(View.GONE);
      seatLL.setVisibility(View.GONE);
      boolean hasSeat = false;
      boolean hasTransportClass = false;
      // Seat and class rows start hidden and appear only for non-empty values inside a non-empty
      // user_infos object.
      if (data.has("user_infos")) {
        JSONObject jSonUserInfos = data.optJSONObject("user_infos");
        if (jSonUserInfos != null && jSonUserInfos.length() > 0) {
          String classNumber = jSonUserInfos.optString("transport_class");
          String seatNumber = jSonUserInfos.optString("seat_number");

          hasTransportClass = !CommonUtils.isEmpty(classNumber);
          hasSeat = !CommonUtils.isEmpty(seatNumber);

          if (hasSeat) {
            seatLL.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.seatRefTV)).setText(seatNumber);
          }

          if (hasTransportClass) {
            classLL.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.classRefTV)).setText(classNumber);
          }
        }
      }

      View durationLL = view.findViewById(R.id.flightDurationLL);
      durationLL.setVisibility(View.GONE);
      boolean hasDuration = false;
      // transport_duration is multiplied by 1000 before formatting, so 5400 is passed as 5400000.
      // It is shown when both has-time flags are set or neither is; with exactly one flag set, the
      // row stays hidden.
      long duration = data.optLong("transport_duration");
      if (duration > 0) {
        if (data.optBoolean("departure_has_time") && data.optBoolean("arrival_has_time") ) {
          ((TextView)view.findViewById(R.id.flightDurationRefTV)).setText(AppUtils.formatDuration(ctx, duration*1000));
          durationLL.setVisibility(View.VISIBLE);
          hasDuration = true;
        }
        else if (data.optBoolean("departure_has_time")) {

        }
        else if (data.optBoolean("arrival_has_time")) {

        }
        else {
          ((TextView)view.findViewById(R.id.flightDurationRefTV)).setText(AppUtils.formatDuration(ctx, duration*1000));
          durationLL.setVisibility(View.VISIBLE);
          hasDuration = true;
        }
      }

      // Final copies let the anonymous tasks and listeners below capture these values.
      final boolean fHasDurayion = hasDuration;
      final String comments = data.optString("comments");
      String reservationReference = data.optString("reservation_reference");
      // A non-empty reservation reference in user_infos replaces the top-level one.
      if (data.has("user_infos")) {
        JSONObject jSonUserInfos = data.optJSONObject("user_infos");
        if (jSonUserInfos != null && jSonUserInfos.length() > 0) {
          String reserv = jSonUserInfos.optString("reservation_reference");
          if (!CommonUtils.isEmpty(reserv)) {
            reservationReference = reserv;
          }
        }
      }

      final boolean hasReservationReference = !CommonUtils.isEmpty(reservationReference);
      View reservationRefLL = view.findViewById(R.id.reservationLL);
      if (hasReservationReference) {
        reservationRefLL.setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.reservationRefTV)).setText(reservationReference);
      }
      else {
        reservationRefLL.setVisibility(View.GONE);
      }

      String craft = data.optString("transport_craft");
      boolean hasCraft = !CommonUtils.isEmpty(craft);
      View transportCraftLL = view.findViewById(R.id.transportCraftLL);
      if (hasCraft) {
        transportCraftLL.setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.transportCraftRefTV)).setText(craft);
      }
      else {
        transportCraftLL.setVisibility(View.GONE);
      }

      final boolean fTrainVoyage = isTrainVoyage;
      final boolean fHasCraft = hasCraft;
      final boolean fHasReservationRef = hasReservationReference;
      final boolean isHasTransportClass = hasTransportClass;
      final boolean isHasSeat = hasSeat;
      final JSONObject departureAirportDataFinal = departureAirportData;

      // Tag names are looked up off the main thread. The comment text and the visibility of the
      // whole additional info section are only settled when this task finishes, since they depend
      // on whether tags exist.
      AsyncTaskBase<Void, String> loadTagsAsync = new AsyncTaskBase<Void, String>() {
        @Override
        protected String doInBackground() {
          String tagsFormatted = null;
          try {
            // Any lookup failure is logged and treated as "no tags", so the comments still show.
            tagsFormatted = TagImporter.queryTagNamesBySku(getDaoService(), data.optJSONArray("tags"));
          }
          catch (Exception info) {
            AppUtils.logException(info, false);
            tagsFormatted = null;
          }
          return tagsFormatted;
        }

        @Override
        protected void onPostExecute(String tagsFormatted) {
          super.onPostExecute(tagsFormatted);
          // Once the activity is gone the views are not touched.
          if (isActivityGone()) {
            return;
          }
          boolean hasTags = !CommonUtils.isEmpty(tagsFormatted);
          boolean hasComments = !CommonUtils.isEmpty(comments);
          String formatedComment = "";
          // Comments first, then tags on a new line; either one alone is used as is.
          if (hasTags && hasComments) {
            formatedComment = String.format("%s\n%s", comments, tagsFormatted);
          }
          else if (hasTags) {
            formatedComment = tagsFormatted;
          }
          else if (hasComments) {
            formatedComment = comments;
          }

          if (!CommonUtils.isEmpty(formatedComment)) {
            view.findViewById(R.id.commentsTV).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.commentsTV)).setText(formatedComment);
          }
          else {
            view.findViewById(R.id.commentsTV).setVisibility(View.GONE);
          }
          // The separator follows the comments only, not the tags.
          view.findViewById(R.id.additionalInfoSeparator).setVisibility(hasComments ? View.VISIBLE : View.GONE);
          // The section stays visible if any of its rows has content, including rows settled
          // earlier in bindTransport.
          if (fHasReservationRef || hasTags || hasComments || fHasDurayion || fHasCraft || isHasTransportClass || isHasSeat) {
            view.findViewById(R.id.additionalInfoLL).setVisibility(View.VISIBLE);
          }
          else {
            view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
          }
        }
      };
      loadTagsAsync.execute(new Void[0]);

      WaitingButton delBtn = view.findViewById(R.id.waitingDeleteBtn);
      delBtn.setVisibility(View.GONE);
      // Edit and delete appear only when hk_and_creator_id equals the current user's id; with the
      // key absent, all three buttons keep their earlier visibility or hidden state.
      if (data.has("hk_and_creator_id")) {
        int creatorId = data.optInt("hk_and_creator_id");
        if (creatorId == AppSettings.getInstance(ctx).getUser(ctx).id) {
          editButton.setVisibility(View.VISIBLE);
          deleteButton.setVisibility(View.VISIBLE);
          delBtn.setVisibility(View.VISIBLE);

          // Passes the transport type and the whole JSON, with mode 1, to the edit dialog.
          editButton.setOnClickListener(v -> DialogHelper.showEditDialog(getChildFragmentManager(), 1, icon, data.toString()));

          // onStart disables deleteButton, compute runs the delete off the main thread, and
          // isSuccess updates the UI with compute's result.
          delBtn.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public Object compute() {
              try {
                int voyageId = data.optInt("voyage_id");
                // Only a delete the server accepted refreshes the voyage and is returned; no
                // response, a refused request or an exception returns null, a failure.
                ApiResult<String> deleted = TransportApi.deleteTransport(ctx, voyageId, data.optInt("id"));
                if (deleted != null && deleted.isSuccess()) {
                  VoyageSyncHelper.refreshVoyage(voyageId, (BaseMtripActivity)getActivity());
                  return deleted;
                }
              }
              catch (Exception info) {
                AppUtils.logException(info, true);
              }
              return null;
            }

            @Override
            public boolean isSuccess(Object result) {
              if (isActivityGone()) {
                return false;
              }
              // A null result re-enables deleteButton and shows the connection error dialog.
              if (result == null) {
                deleteButton.setEnabled(true);
                AppNavigator.showErrorDialogOnly(getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));
                return false;
              }
              // On success, deleteButton stays disabled and the listener is told: the parent
              // fragment first, the activity only if the parent does not implement it. Then the
              // dialog closes.
              deleteButton.setEnabled(false);

              //notify the listener
              if (getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                ((TransportFormFragment.TransportFormListener)getParentFragment()).onTransportDeleted();
              }
              else if (getActivity() instanceof TransportFormFragment.TransportFormListener) {
                ((TransportFormFragment.TransportFormListener)getActivity()).onTransportDeleted();
              }
              dismiss();

              return false;
            }

            @Override
            public void onStart() {
              // Disabling at start keeps the user from starting a second delete while one is
              // running.
              deleteButton.setEnabled(false);
            }

            @Override
            public boolean shouldRun() {
              return true;
            }
          });
        }
      }
      // The ride button stays hidden unless the async check below reports it available.
      View uberRB = view.findViewById(R.id.uberRB);
      uberRB.setVisibility(View.GONE);
      // Same condition onLocationResult relies on: valid departure coordinates or a non-empty
      // airport name.
      if (validDepartureCoordinates || !CommonUtils.isEmpty(departureAirport)) {
        view.findViewById(R.id.directionLL).setVisibility(View.VISIBLE);
        final String passKey = getString(R.string.uber_api_key);
        if (!CommonUtils.isEmpty(passKey)) {
          new AsyncTaskBase<Void, Boolean>() {
            @Override
            protected Boolean doInBackground() {
              Boolean hasCustomUber = null;
              try {
                // A failed query gives false, so the button stays hidden; a null result is also
                // ignored.
                hasCustomUber  = VoyageQueries.hasUber(getDaoService());
              }
              catch (Exception x) {
                hasCustomUber = false;
              }
              return hasCustomUber;
            }

            @Override
            protected void onPostExecute(Boolean hasCustomUber) {
              super.onPostExecute(hasCustomUber);
              if (hasCustomUber == null || isActivityGone()) {
                return;
              }
              if (hasCustomUber) {
                uberRB.setVisibility(View.VISIBLE);
                uberRB.setOnClickListener(v -> {
                  String address = "";
                  // The pickup address is street1, or the normalized name when street1 is empty,
                  // plus ", city" when a city exists. For example, an empty street1, name "Main
                  // Station" and city "Bergen" give "Main Station, Bergen".
                  if (!CommonUtils.isEmpty(passKey) && !isActivityGone()) {
                    if (departureAirportDataFinal != null) {
                      address = departureAirportDataFinal.optString("street1");
                      if (CommonUtils.isEmpty(address)) {
                        address = CommonUtils.normalize(departureAirportDataFinal.optString("name"));
                      }
                      String city = departureAirportDataFinal.optString("city");
                      if (!CommonUtils.isEmpty(city)) {
                        address = address + ", " + city;
                      }
                    }
                    AirportNavigator.requestRide(departureLocation, address, passKey,
                      departureAirportDataFinal != null ? departureAirportDataFinal.optString("name") : "",
                      getActivity().getApplicationContext());
                  }
                });
              }
            }
          }.execute(new Void[0]);
        }

        // The location result comes back through onLocationResult; if permission is asked first,
        // onRequestPermissionsResult repeats this request.
        view.findViewById(R.id.mapRouteBtn).setOnClickListener(v -> requestLocation(R.id.mapRouteBtn, true));
      }
      else {
        view.findViewById(R.id.directionLL).setVisibility(View.GONE);
      }

      // The weather child is found by its class-name tag, so a rebind updates the existing
      // fragment instead of adding a second one.
      FragmentManager fmii = getChildFragmentManager();
      FragmentTransaction fragmentTransaction = fmii.beginTransaction();
      try {
        double lat, lng;
        if (arrivalAirportData != null) {
          // Same precedence as departure: the airport object's coordinates over
          // arrival_lat/arrival_lng, with -500 for missing values.
          lat = arrivalAirportData.optDouble("latitude", -500);
          lng = arrivalAirportData.optDouble("longitude", -500);
        }
        else {
          lat = data.optDouble("arrival_lat", -500);
          lng = data.optDouble("arrival_lng", -500);
        }
        boolean validCoordinates = MapUtils.isValidCoordinate(lat, lng);

        TransportWeatherFragment currentWeatherFragment = (TransportWeatherFragment)fmii.findFragmentByTag(TransportWeatherFragment.class.toString());

        // Weather needs either valid arrival coordinates or an arrival city; when neither exists,
        // an existing weather fragment is removed.
        boolean weatherDisplayable = validCoordinates || !CommonUtils.isEmpty(arrivalCity);
        if (currentWeatherFragment == null && weatherDisplayable) {
          currentWeatherFragment = TransportWeatherFragment.newInstance(arrivalCity, lat, lng);
          fragmentTransaction.add(R.id.fragment_container_weather, currentWeatherFragment, TransportWeatherFragment.class.toString());
          fragmentTransaction.commit();
        }
        else if (currentWeatherFragment != null) {
          if (weatherDisplayable) {
            currentWeatherFragment.update(arrivalCity, lat, lng);
          }
          else {
            fragmentTransaction.remove(currentWeatherFragment);
            fragmentTransaction.commit();
          }
        }
      }
      catch (Exception info) {
        AppUtils.logException(info, false);
      }

      view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
      WaitingButton cancelBtn = view.findViewById(R.id.waitingUpdateBtn);
      // Only trains get waitingUpdateBtn. Its task refreshes the voyage, reads the transport
      // again, rebinds the whole view and tells the listener.
      if (fTrainVoyage) {
        cancelBtn.setVisibility(View.VISIBLE);
        final View updateBtn = view.findViewById(R.id.updateBtn);
        cancelBtn.setWaitingTask(new WaitingButton.WaitingTask() {
          @Override
          public void onStart() {
            // updateBtn stays disabled while the refresh runs.
            updateBtn.setEnabled(false);
          }

          @Override
          public Object compute() {
            String u = null;
            try {
              VoyageSyncHelper.refreshVoyage(data.optInt("voyage_id"), (BaseMtripActivity)getActivity());
              // getVisitsByVoyage is called with the transport's own id and is expected to return
              // its JSON, which isSuccess rebinds.
              u = AppConstants.getVisitsByVoyage(getDaoService(), data.optInt("id"));
            }
            catch (Exception info) {
              AppUtils.logException(info, true);
              u = null;
            }
            return u;
          }

          @Override
          public boolean isSuccess(Object result) {
            if (isActivityGone()) {
              return false;
            }
            String updatedTransport = (String)result;
            // Only a non-empty result re-enables updateBtn, rebinds and notifies the listener.
            if (!CommonUtils.isEmpty(updatedTransport)) {
              updateBtn.setEnabled(true);
              // Rebinding on getView() reruns every section, including this button setup, on the
              // same root view.
              bindTransport(getView(), updatedTransport);
              if (!isActivityGone()) {
                // The activity is checked again because bindTransport starts new async work before
                // this point.
                if (getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                  ((TransportFormFragment.TransportFormListener)getParentFragment()).onTransportCancelled();
                }
                else if (getActivity() instanceof TransportFormFragment.TransportFormListener) {
                  ((TransportFormFragment.TransportFormListener)getActivity()).onTransportCancelled();
                }
              }
            }
            return false;
          }

          @Override
          public boolean shouldRun() {
            return true;
          }
        });
      }
      else {
        cancelBtn.setVisibility(View.GONE);
      }

      // The disclaimer follows the same case-insensitive "Train" check.
      view.findViewById(R.id.disclamerTV).setVisibility(isTrainVoyage ? View.VISIBLE : View.GONE);
    }
    catch (Exception x) {
      AppUtils.logException(x, false);
    }
  }


  /** Told of a click on an autofill item: the check-in page URL and the transport JSON. */
  interface AutofillHost {
    void onAutofillRequested(String url, JSONObject json);
  }

  /**
   * Opens the check-in page in the web dialog with the script that fills in the passenger and
   * reservation fields from the transport JSON.
   */
  void openCheckIn(String url, JSONObject json) {
    // Does nothing when the activity is gone or the URL is empty; json must not be null, since its
    // id and script are read.
    if (isActivityGone() || CommonUtils.isEmpty(url)) {
      return;
    }
    AppNavigator.openWebUrlDialog(-1, getActivity(), url,
      CheckInAutofill.getAutofillScript(json, getActivity().getApplicationContext()), json.optInt("id"), false);
  }

  /**
   * Reads the stored JSON of the shown transport again and binds it; an empty result keeps the
   * current data on screen.
   */
  void refresh() {
    final int transportId;
    try {
      // The id always comes from the original arguments, so refresh reloads the transport the
      // dialog was opened with, even after a train update has rebound new data.
      transportId = new JSONObject(getArguments().getString("mess")).optInt("id");
    }
    catch (Exception info) {
      AppUtils.logException(info, false);
      return;
    }
    new AsyncTaskBase<Void, String>() {
      @Override
      protected String doInBackground() {
        // Runs the stored read off the main thread.
        return AppConstants.getVisitsByVoyage(getDaoService(), transportId);
      }

      @Override
      protected void onPostExecute(String updatedTransport) {
        super.onPostExecute(updatedTransport);
        // Skips rebinding when the activity is gone or nothing was found.
        if (isActivityGone() || CommonUtils.isEmpty(updatedTransport)) {
          return;
        }
        bindTransport(getView(), updatedTransport);
      }
    }.execute(new Void[0]);
  }
}
