/*
 * Shows one transport booking, passed in as a JSON string argument, in a full-screen dialog built
 * on TravelHeaderFragment. onViewCreated parses that JSON once and fills the header, departure,
 * arrival and additional-info sections, hiding whatever is blank. Two background tasks later fill
 * the comments/tags text and may reveal the ride button. Edit and delete controls appear only for
 * the booking's creator, and delete runs through a WaitingButton task that refreshes the voyage
 * and notifies a listener. departureLocation and departureAirport are set here and read later by
 * the click listeners and by onLocationResult when the map-route location request returns.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.velbevik.cursors.StoragePaths;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.model.TagImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class TransportDetailDialog extends TravelHeaderFragment {

    /**
     * Built near the end of onViewCreated; package-private so DirectionsClickListener can read it
     * at click time. Latitude and longitude stay at -500 when the JSON lacks either coordinate
     * key.
     */
    Location departureLocation;
    /**
     * Decides, together with departureLocation, whether directions are offered, and becomes the
     * text destination of the maps URL when departureLocation is not valid.
     */
    private String departureAirport;

    /**
     * Before adding the new dialog, dismissByTag is called with the class-name tag, which is the
     * same tag the new dialog is shown under. The transport JSON travels as a string under "mess",
     * which onViewCreated parses; from_edit is always false from this entry point.
     */
    public static TransportDetailDialog showTransport(FragmentManager manager, String message) {
        dismissByTag(manager, TransportDetailDialog.class.toString());
        TransportDetailDialog dialog = new TransportDetailDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("mess", message);
        bundle.putBoolean("from_edit", false);
        dialog.setArguments(bundle);
        dialog.show(manager, TransportDetailDialog.class.toString());
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_car_dialog, container);
    }

    /**
     * Any exception escaping the steps below, including a JSONException from malformed "mess"
     * text, is reported and stops the remaining setup, so the views keep whatever had been filled
     * up to that point.
     */
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            final JSONObject transport = new JSONObject(this.getArguments().getString("mess"));
            String logoUrl = transport.optString("company_logo_small");
            final Context context = view.getContext();
            if(!CommonUtils.isBlank(logoUrl)) {
                ImageLoader.loadImageForPath("picture_company_logo_img_".concat(String.valueOf(CommonUtils.getFileName(logoUrl).toLowerCase())), logoUrl, (ImageView)view.findViewById(R.id.hearderTransportLogoIV), StoragePaths.getInstance(context).getGraphicsPath());
            }
            else {
                view.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
            }

            String transportType = transport.optString("transport_type");
            ((TextView)view.findViewById(R.id.departureTitleHeaderTV)).setText(R.string.Pick_up);
            ((TextView)view.findViewById(R.id.arrivalTitleHeaderTV)).setText(R.string.Drop_off);
            ((ImageView)view.findViewById(R.id.travelHeaderIV)).setImageResource(GuideUtils.getTransportDrawable(transportType));
            TextView transportIconView = (TextView)view.findViewById(R.id.iconTransportMode);
            transportIconView.setText(GuideUtils.getTransportIconCode(transportType));
            transportIconView.setTypeface(FontProvider.getMtripFont(context));
            transportIconView.setBackgroundColor(AppUtils.getColor(context, R.color.darkGreyColor_pressed));
            String departureCity = transport.optString("departure_city");
            String arrivalCity = transport.optString("arrival_city");
            boolean hasDepartureCity = !CommonUtils.isBlank(departureCity);
            boolean hasArrivalCity = !CommonUtils.isBlank(arrivalCity);
            TextView departureTitleView = (TextView)view.findViewById(R.id.departureTitleTV);
            TextView arrivalTitleView = (TextView)view.findViewById(R.id.arrivalTitleTV);
            // With both cities, the titles carry them and the arrival info row and mode icon are
            // hidden. With one city, the other title is cleared and the icon stays. With neither,
            // both titles are cleared and the same two views are hidden.
            if(hasDepartureCity && hasArrivalCity) {
                departureTitleView.setText(departureCity);
                arrivalTitleView.setText(arrivalCity);
                view.findViewById(R.id.arrivalInfoLL).setVisibility(View.GONE);
                transportIconView.setVisibility(View.GONE);
            }
            else if(hasDepartureCity) {
                departureTitleView.setText(departureCity);
                arrivalTitleView.setText("");
            }
            else if(hasArrivalCity) {
                departureTitleView.setText("");
                arrivalTitleView.setText(arrivalCity);
            }
            else {
                arrivalTitleView.setText("");
                departureTitleView.setText("");
                view.findViewById(R.id.arrivalInfoLL).setVisibility(View.GONE);
                transportIconView.setVisibility(View.GONE);
            }

            // The same Arabic typeface is applied to both city titles, whichever case above filled
            // them.
            Typeface titleTypeface = FontProvider.getPrimaryArabicFont(context);
            departureTitleView.setTypeface(titleTypeface);
            arrivalTitleView.setTypeface(titleTypeface);
            String company = transport.optString("airline_company");
            boolean hasCompany = !CommonUtils.isBlank(company);
            String transportNumber = transport.optString("transport_number");
            boolean hasTransportNumber = !CommonUtils.isBlank(transportNumber);

            TextView transportNumberView = (TextView)view.findViewById(R.id.transporNumberValueTV);
            // Company and number share one row: both present fill both views, both blank hide the
            // whole row, and when only one is present the other's view is hidden.
            if(hasCompany && hasTransportNumber) {
                transportNumberView.setText(transportNumber);
                ((TextView)view.findViewById(R.id.companyValueTV)).setText(company);
            }
            else if((CommonUtils.isBlank(company)) && (CommonUtils.isBlank(transportNumber))) {
                view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
            }
            else if(hasCompany) {
                transportNumberView.setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.companyValueTV)).setText(company);
            }
            else if(hasTransportNumber) {
                view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
                transportNumberView.setText(transportNumber);
            }

            this.departureAirport = transport.optString("departure_airport");
            boolean hasDepartureAirport = !CommonUtils.isBlank(this.departureAirport);

            String departureAddress = transport.optString("departure_address");
            // Counts as present when either the terminal or the address is non-blank, but only the
            // address string is ever written to the view below.
            boolean hasDepartureAddress = !(CommonUtils.isBlank(transport.optString("departure_terminal")) && CommonUtils.isBlank(departureAddress));

            boolean hasDeparture = !CommonUtils.isBlank(transport.optString("departure"));
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            // -1 means no parsed time; later checks require at least 1 before treating a time as
            // usable.
            long departureTime = -1L;
            long arrivalTime = -1L;
            SimpleDateFormat format = null;
            // org.json's optString returns an empty string for a missing key, which parse rejects
            // with a ParseException. A missing departure therefore lands in the catch, which
            // clears hasDeparture while departureTime stays -1.
            try {
                // The pattern has no zone, so a value such as yyyy-MM-ddT14:30:00 becomes the
                // epoch milliseconds of 14:30 in the device's default time zone.
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                departureTime = format.parse(transport.optString("departure")).getTime();
                ((TextView)view.findViewById(R.id.dateDepartureTV)).setText(dateFormat.format(Long.valueOf(departureTime)));
                TextView departureTimeView = (TextView)view.findViewById(R.id.timeDepartureTV);
                // Without departure_has_time only the date is shown, and the time view is
                // explicitly cleared.
                if(transport.optBoolean("departure_has_time")) {
                    departureTimeView.setText(timeFormat.format(Long.valueOf(departureTime)));
                }
                else {
                    departureTimeView.setText("");
                }
            }
            catch(ParseException e) {
                hasDeparture = false;
            }

            // The departure block stays visible if any one of airport, address/terminal or a
            // usable departure time is present; its body and title are hidden only when all three
            // are missing.
            if(!hasDepartureAirport && !hasDepartureAddress && !(hasDeparture && departureTime >= 1L)) {
                view.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
                view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
            }
            else {
                if(hasDepartureAirport) {
                    ((TextView)view.findViewById(R.id.departureCityNameTV)).setText(this.departureAirport);
                }
                else {
                    view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
                }

                if(hasDepartureAddress) {
                    // An address equal to the airport text, ignoring case, would repeat the line
                    // above it, so that view is hidden instead.
                    if(hasDepartureAirport && this.departureAirport.equalsIgnoreCase(departureAddress)) {
                        view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView)view.findViewById(R.id.departureTerminalNumberTV)).setText(departureAddress);
                    }
                }
                else {
                    view.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
                }
            }

            boolean hasArrival = !CommonUtils.isBlank(transport.optString("arrival"));
            try {
                TextView dayOffsetView = (TextView)view.findViewById(R.id.timeArrivalDayNumberTV);
                TextView arrivalTimeView = (TextView)view.findViewById(R.id.timeArrivalTV);
                // Both arrival time views are cleared first, so that a parse failure below leaves
                // them empty.
                arrivalTimeView.setText("");
                dayOffsetView.setText("");
                // Parsing is also attempted when arrival is blank but arrival_has_time is set; the
                // empty string then throws, and the catch clears hasArrival.
                if(hasArrival || transport.optBoolean("arrival_has_time")) {
                    arrivalTime = (format == null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") : format).parse(transport.optString("arrival")).getTime();
                }

                if(hasArrival) {
                    // The lookup result is null-checked before the cast, so a layout without this
                    // view simply skips the date.
                    View arrivalDateView = view.findViewById(R.id.dateArrivalTV);
                    if(arrivalDateView != null) {
                        ((TextView)arrivalDateView).setText(dateFormat.format(Long.valueOf(arrivalTime)));
                    }
                }

                if(transport.optBoolean("arrival_has_time")) {
                    arrivalTimeView.setText(timeFormat.format(Long.valueOf(arrivalTime)));
                    // Number of calendar days between departure and arrival
                    int dayOffset = ((int)CommonUtils.rawDaysBetween(CommonUtils.startOfDayMillis(departureTime), CommonUtils.startOfDayMillis(arrivalTime)));
                    // Offsets compare start-of-day values. A departure late one evening with an
                    // arrival early the next morning gives 1, shown as "(+1)". Arriving a calendar
                    // day earlier gives -1, shown as "(-1)" because the minus sign comes from the
                    // number itself. Same-day arrivals show nothing.
                    if(dayOffset != 0) {
                        Object[] args = new Object[]{Integer.valueOf(dayOffset)};
                        dayOffsetView.setText(dayOffset > 0 ? String.format("(+%s)", args) : String.format("(%s)", args));
                    }
                }
            }
            catch(ParseException e) {
                hasArrival = false;
            }

            // A parse that succeeded but produced a time below 1 is treated the same as no arrival
            // when deciding whether the arrival block shows.
            if(hasArrival) {
                if(arrivalTime < 1L) {
                    hasArrival = false;
                }
            }

            String arrivalAirport = transport.optString("arrival_airport");
            String arrivalAddress = transport.optString("arrival_address");
            boolean hasArrivalAirport = !CommonUtils.isBlank(arrivalAirport);
            boolean hasArrivalAddress = !(CommonUtils.isBlank(transport.optString("arrival_terminal")) && CommonUtils.isBlank(arrivalAddress));

            // The arrival block hides only when airport, address/terminal and arrival time are all
            // missing; unlike the departure block, no separate title view is hidden with it.
            if(!hasArrivalAirport && !hasArrivalAddress && !hasArrival) {
                view.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
            }
            else {
                if(hasArrivalAirport) {
                    ((TextView)view.findViewById(R.id.arrivalCityNameTV)).setText(arrivalAirport);
                }
                else {
                    view.findViewById(R.id.arrivalCityNameTV).setVisibility(View.GONE);
                }

                if(hasArrivalAddress) {
                    // Same rule as for departure: a case-insensitive match with the airport text
                    // hides the address view.
                    if(hasArrivalAirport && arrivalAirport.equalsIgnoreCase(arrivalAddress)) {
                        view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView)view.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalAddress);
                    }
                }
                else {
                    view.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
                }
            }

            // The class row starts hidden, and only a non-blank user_infos.transport_class reveals
            // it; hasClass later feeds the additional-info check in the tags task.
            View classLayout = view.findViewById(R.id.classLL);
            classLayout.setVisibility(View.GONE);
            JSONObject userInfos;
            final boolean hasClass;
            if(transport.has("user_infos") && (userInfos = transport.optJSONObject("user_infos")) != null && userInfos.length() > 0) {
                String transportClass = userInfos.optString("transport_class");
                hasClass = !CommonUtils.isBlank(transportClass);
                if(hasClass) {
                    classLayout.setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.classRefTV)).setText(transportClass);
                }
            }
            else {
                hasClass = false;
            }

            View durationLayout = view.findViewById(R.id.flightDurationLL);
            durationLayout.setVisibility(View.GONE);
            long duration = transport.optLong("transport_duration");
            final boolean hasDuration;
            // The duration shows only when it is positive and both has_time flags agree (both true
            // or both false); a mixed pair hides it. The value is multiplied by 1000 before
            // formatting, e.g. 5400 becomes 5400000, and is passed along with the departure and
            // arrival times, which may still be -1.
            if(duration > 0L && ((transport.optBoolean("departure_has_time") && transport.optBoolean("arrival_has_time"))
                    || (!transport.optBoolean("departure_has_time") && !transport.optBoolean("arrival_has_time")))) {
                ((TextView)view.findViewById(R.id.flightDurationRefTV)).setText(AppUtils.formatDuration(context, duration * 1000L, departureTime, arrivalTime));
                durationLayout.setVisibility(View.VISIBLE);
                hasDuration = true;
            }
            else {
                hasDuration = false;
            }

            // Final so the tags task below can read it after onViewCreated returns.
            final String comments = transport.optString("comments");
            String reservationReference = transport.optString("reservation_reference");
            // A non-blank reservation_reference inside user_infos overrides the top-level one; a
            // blank user value keeps the top-level reference.
            if(transport.has("user_infos")) {
                JSONObject reservationInfos = transport.optJSONObject("user_infos");
                if((reservationInfos != null) && (reservationInfos.length() > 0)) {
                    String userReference = reservationInfos.optString("reservation_reference");
                    if(!CommonUtils.isBlank(userReference)) {
                        reservationReference = userReference;
                    }
                }
            }

            final boolean hasReservation = !CommonUtils.isBlank(reservationReference);
            if(hasReservation) {
                ((TextView)view.findViewById(R.id.reservationRefTV)).setText(reservationReference);
            }
            else {
                view.findViewById(R.id.reservationLL).setVisibility(View.GONE);
            }

            String transportCraft = transport.optString("transport_craft");
            final boolean hasCraft = !CommonUtils.isBlank(transportCraft);
            if(hasCraft) {
                ((TextView)view.findViewById(R.id.transportCraftRefTV)).setText(transportCraft);
            }
            else {
                view.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
            }

            (new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void[] params) {
                    try {
                        return TagImporter.queryTagNamesBySku(TransportDetailDialog.this.getDaoService(), transport.optJSONArray("tags"));
                    }
                    catch(Exception e) {
                        AppUtils.reportException(e, false);
                        return null;
                    }
                }
                protected void onPostExecute(String tags) {
                    super.onPostExecute(tags);
                    // Runs on the main thread; once the activity is gone it returns before
                    // touching any view.
                    if(TransportDetailDialog.this.isActivityGone()) {
                        return;
                    }

                    // Comments and tags are joined by a newline when both exist; otherwise tags
                    // alone, comments alone, or an empty string is used. For example, comments
                    // "Gate B" and tags "Work" give "Gate B\nWork".
                    String text = tags;
                    boolean hasTags = !CommonUtils.isBlank(text);
                    boolean hasComments = !CommonUtils.isBlank(comments);
                    if(hasTags && hasComments) {
                        text = comments + "\n" + text;
                    }
                    else if(!hasTags) {
                        if(hasComments) {
                            text = comments;
                        }
                        else {
                            text = "";
                        }
                    }

                    if(!CommonUtils.isBlank(text)) {
                        ((TextView)view.findViewById(R.id.commentsTV)).setText(text);
                    }
                    else {
                        view.findViewById(R.id.commentsTV).setVisibility(View.GONE);
                    }

                    // 8 and 0 are View.GONE and View.VISIBLE; the separator shows only when there
                    // are comments, not for tags alone.
                    int separatorVisibility = 8;
                    View separator = view.findViewById(R.id.additionalInfoSeparator);
                    if(hasComments) {
                        separatorVisibility = 0;
                    }

                    separator.setVisibility(separatorVisibility);
                    // The whole additional-info section hides only when none of reservation,
                    // comments, tags, duration, craft or class is present, which is why those
                    // flags were made final for this callback.
                    if(!hasReservation && !hasComments && !hasTags && !hasDuration && !hasCraft && !hasClass) {
                        view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                    }
                }
            }).execute(new Void[0]);
            // Edit and delete controls start hidden for every booking and are revealed only below.
            view.findViewById(R.id.editBtn).setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            WaitingButton waitingDeleteButton = (WaitingButton)view.findViewById(R.id.waitingDeleteBtn);
            waitingDeleteButton.setVisibility(View.GONE);
            // Revealed only when hk_and_creator_id is present and equals the id of the user held
            // by AppSettings; a missing key keeps them hidden.
            if((transport.has("hk_and_creator_id")) && (transport.optInt("hk_and_creator_id") == AppSettings.getInstance(context).getUser(context).id)) {
                this.editButton.setVisibility(View.VISIBLE);
                this.deleteButton.setVisibility(View.VISIBLE);
                waitingDeleteButton.setVisibility(View.VISIBLE);
                // Edit hands the same transport JSON and its type to the edit dialog.
                this.editButton.setOnClickListener(new ClassDetailClickListener(this, transportType, transport));
                waitingDeleteButton.setWaitingTask(new WaitingButton.WaitingTask() {
                    public void onStart() {
                        // Blocks a second delete while one is running; isSuccess re-enables the
                        // button only on failure.
                        TransportDetailDialog.this.deleteButton.setEnabled(false);
                    }

                    // Runs the delete request, refreshing the voyage and returning the response
                    // only when the server accepted it; failures return null and are never rethrown.
                    public Object compute() {
                        try {
                            int voyageId = transport.optInt("voyage_id");
                            ApiResult<String> deleted = TransportApi.deleteTransport(context, voyageId, transport.optInt("id"));
                            if(deleted != null && deleted.isSuccess()) {
                                VoyageSyncHelper.refreshVoyage(voyageId, ((BaseMtripActivity)TransportDetailDialog.this.getActivity()));
                                return deleted;
                            }
                        }
                        catch(Exception e) {
                            AppUtils.reportException(e, true);
                        }

                        return null;
                    }

                    // A failed delete shows an error and gives the delete button back. Otherwise an
                    // active dialog notifies the parent fragment or, failing that, the activity,
                    // then dismisses itself; returning false hands nothing further to the button.
                    public boolean isSuccess(Object result) {
                        if(TransportDetailDialog.this.isActivityGone()) {
                            return false;
                        }
                        if(result == null) {
                            TransportDetailDialog.this.deleteButton.setEnabled(true);
                            AppNavigator.showErrorDialogOnly(TransportDetailDialog.this.getActivity(), TransportDetailDialog.this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@app.example"));
                            return false;
                        }

                        // After a successful delete the button stays disabled, since the dialog is
                        // about to close.
                        TransportDetailDialog.this.deleteButton.setEnabled(false);
                        // With neither the parent fragment nor the activity acting as a
                        // TransportFormListener, nobody is notified, but the dialog still
                        // dismisses.
                        if((TransportDetailDialog.this.getParentFragment() instanceof TransportFormFragment.TransportFormListener)) {
                            TransportFormFragment.TransportFormListener listener = (TransportFormFragment.TransportFormListener)TransportDetailDialog.this.getParentFragment();
                            transport.optString("transport_type");
                            listener.onTransportDeleted();
                        }
                        else if((TransportDetailDialog.this.getActivity() instanceof TransportFormFragment.TransportFormListener)) {
                            TransportFormFragment.TransportFormListener listener = (TransportFormFragment.TransportFormListener)TransportDetailDialog.this.getActivity();
                            transport.optString("transport_type");
                            listener.onTransportDeleted();
                        }

                        TransportDetailDialog.this.dismiss();
                        return false;
                    }

                    public boolean shouldRun() {
                        return true;
                    }
                });
            }

            // The provider string "network" only labels this hand-built Location; its coordinates
            // come from the JSON below.
            this.departureLocation = new Location("network");
            // -500 marks a missing coordinate
            double departureLat = -500;
            double departureLng = -500;
            // Both keys must exist; with either one missing, both coordinates stay -500, which
            // lies outside the -90..90 latitude range.
            if((transport.has("departure_lat")) && (transport.has("departure_lng"))) {
                departureLat = transport.optDouble("departure_lat");
                departureLng = transport.optDouble("departure_lng");
            }

            this.departureLocation.setLongitude(departureLng);
            this.departureLocation.setLatitude(departureLat);
            boolean hasDepartureLocation = MapUtils.isValidLocation(this.departureLocation);
            final View uberButton = view.findViewById(R.id.uberRB);
            uberButton.setVisibility(View.GONE);
            // Directions are offered when either a valid departure location or an airport name
            // exists, since onLocationResult can route to either one.
            if(!hasDepartureLocation && (CommonUtils.isBlank(this.departureAirport))) {
                view.findViewById(R.id.directionLL).setVisibility(View.GONE);
            }
            else {
                // The ride button gets its listener only when the string resource holds a
                // non-blank key, and it stays hidden until the background check reports
                // availability.
                String uberApiKey = this.getString(R.string.uber_api_key);
                if(!CommonUtils.isBlank(uberApiKey)) {
                    uberButton.setOnClickListener(new DirectionsClickListener(this, transport, uberApiKey));
                    new AsyncTask<Void, Void, Boolean>() {
                        protected Boolean doInBackground(Void[] params) {
                            return this.checkUberAvailable();
                        }

                        protected void onPostExecute(Boolean available) {
                            super.onPostExecute(available);
                            // A null result or a gone activity leaves the button hidden, and false
                            // likewise keeps it hidden.
                            if((available == null) || (TransportDetailDialog.this.isActivityGone())) {
                                return;
                            }

                            if(available.booleanValue()) {
                                uberButton.setVisibility(View.VISIBLE);
                            }
                        }

                        private Boolean checkUberAvailable() {
                            try {
                                return VoyageQueries.hasUber(TransportDetailDialog.this.getDaoService());
                            }
                            catch(Exception e) {
                                // Any exception from the query counts as unavailable and is not
                                // reported.
                                return Boolean.FALSE;
                            }
                        }
                    }.execute(new Void[0]);
                }

                // The map-route listener calls requestLocation with this button's id, which is the
                // same actionId that onLocationResult acts on.
                view.findViewById(R.id.mapRouteBtn).setOnClickListener(new MapRouteClickListener(this));
            }

            // The weather fragment is added and committed only when the arrival coordinates are
            // valid or an arrival city exists; otherwise the begun transaction is never committed.
            // Failures here are reported separately, so they don't skip the share-button step
            // below.
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            try {
                double arrivalLat = -500;
                double arrivalLng = -500;
                if((transport.has("arrival_lat")) && (transport.has("arrival_lng"))) {
                    arrivalLat = transport.optDouble("arrival_lat");
                    arrivalLng = transport.optDouble("arrival_lng");
                }

                if((MapUtils.isValidCoordinate(arrivalLat, arrivalLng)) || (!CommonUtils.isBlank(arrivalCity))) {
                    transaction.add(R.id.fragment_container_weather, TransportWeatherFragment.newInstance(arrivalCity, arrivalLat, arrivalLng));
                    transaction.commit();
                }
            }
            catch(Exception e) {
                AppUtils.reportException(e, false);
            }

            // Share is hidden for every transport.
            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
        }
        catch(Exception e) {
            AppUtils.reportException(e, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the departure values once the fragment is destroyed.
        this.departureLocation = null;
        this.departureAirport = null;
    }

    @Override
    public final boolean isReceiverEnabled() {
        return true;
    }

    @Override
    public final void onLocationResult(int requestCode, int actionId, Location location) {
        // Only the map-route request is handled, and only when a location came back.
        if(actionId == R.id.mapRouteBtn && location != null) {
            Location destination = this.departureLocation;
            String airport = this.departureAirport;
            String url;
            // With a valid departure location, the URL routes between two coordinate pairs, e.g.
            // current 36.8,13.1 and departure 32.9,13.2 give saddr=36.8,13.1&daddr=32.9,13.2;
            // otherwise the airport text is inserted as daddr as-is.
            if(MapUtils.isValidLocation(destination)) {
                url = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), String.valueOf(destination.getLatitude()).replace(',', '.'), String.valueOf(destination.getLongitude()).replace(',', '.'));
            }
            else {
                url = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s", String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), airport);
            }

            AppNavigator.openUrlInBrowser(url, (BaseMtripActivity)this.getActivity());
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 12 is ignored. For 51 and 5151, a first grant result of 0
        // (PackageManager.PERMISSION_GRANTED) repeats the map-route location request, and a denial
        // or empty result does nothing.
        switch(requestCode) {
            case 12: {
                return;
            }
            case 51:
            case 5151: {
                if((grantResults != null) && (grantResults.length > 0) && grantResults[0] == 0) {
                    this.requestLocation(R.id.mapRouteBtn, true);
                }

                break;
            }
        }
    }
}
