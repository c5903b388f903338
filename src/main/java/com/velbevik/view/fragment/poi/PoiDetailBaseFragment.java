/*
 * Turns clicks, handler messages and dialog results of a POI detail screen into actions on the
 * fragment's poi. onClick dispatches by view id to dialogs, navigation and background checks.
 * handleMessage switches the picture, compass circle and text colors between the no-picture and
 * with-picture states, and forwards compass angles to updateCompass. onItemSelected and
 * onMessageSubmitted carry a report kind from ReportPoiErrorDialog, through an optional correction
 * form or text dialog, into one row of ZSUGGESTPOICORRECTION. onDestroy nulls the view fields, so
 * the handlers that can run late check isActivityUnavailable and the views first.
 */
package com.velbevik.view.fragment.poi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.ActivityActions;
import com.velbevik.cursors.VoyageCheckTask;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiSuggestion;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.types.TableCorrectionType;
import com.velbevik.types.ViewMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.dialog2.ReportPoiErrorDialog;
import com.velbevik.view.fragment.nearby.PoiDialogFragment;
import com.velbevik.view.fragment.rating.PoiReviewDialog;
import com.velbevik.view.fragment.rating.ReviewListDialog;
import com.velbevik.view.web.DescriptionDialog;

/**
 * Abstract base class for POI detail fragments that show the compass
 * overlay, the POI picture state and the POI action buttons.
 *
 * <p>Handles view state changes posted to the handler (suggested picture
 * button visibility, colors with and without a picture, compass updates)
 * and click handlers for booking, map navigation, editing, reporting
 * errors, rating and adding the POI to the trip.</p>
 *
 * @see BasePoiFragment
 */
public abstract class PoiDetailBaseFragment extends PoiBaseFragment
        implements ListDialogFragment.ItemSelectionListener, UserMessageDialog.UserMessageListener {

    /** Report kinds that open the correction form of TableCorrectionType, in its order, and the column each fills. */
    private static final int[] TABLE_KINDS = {R.string.Prices, R.string.Address___Contact, R.string.Transport, R.string.Opening_Hours};
    /**
     * Both arrays follow TableCorrectionType's order. TABLE_KINDS is searched by position and
     * mapped through values()[i], while TABLE_COLUMNS is indexed by ordinal. Reordering either
     * array, or adding a matching enum constant past the fourth, would pair kinds with the wrong
     * form or column, or index past the end.
     */
    private static final String[] TABLE_COLUMNS = {"ZPRICINGINFOS", "ZCONTACTINFOS", "ZTRANSPORTINFOS", "ZOPENINGHOURS"};

    /** A report kind picked in ReportPoiErrorDialog (84): Closed is stored at once, the others after the user's text. */
    @Override
    public void onItemSelected(int reqId, int id) {
        // Selections from any other request id, or made while no POI is loaded, are ignored.
        if (reqId != 84 || poi == null) return;
        if (id == R.string.Closed) {
            // Closed needs no text from the user, so it is stored at once with an empty message.
            onMessageSubmitted("", id);
            return;
        }
        // For example, Transport sits at index 2, so it opens the correction form of the third
        // TableCorrectionType constant, titled with the Transport string.
        for (int i = 0; i < TABLE_KINDS.length; i++) {
            if (TABLE_KINDS[i] == id) {
                AppNavigator.showHtmlDialog(null, TableCorrectionType.values()[i], getChildFragmentManager(), getString(id));
                return;
            }
        }
        // Any other kind asks for free text, passing the kind's string id as the last argument.
        // onMessageSubmitted matches its request code against these same string ids.
        UserMessageDialog.showUserMessage(getChildFragmentManager(), getString(id), null, id);
    }

    /** Stores the report in ZSUGGESTPOICORRECTION, the rows PoiSuggestion.getSuggestionsJson reads (no code sends them yet). */
    @Override
    public void onMessageSubmitted(String message, int requestCode) {
        if (poi == null) return;
        ContentValues row = new ContentValues();
        row.put("ZIDMTRIP", poi.poiId);
        // The creation time is stored in whole seconds: 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        row.put("ZCREATEDAT", System.currentTimeMillis() / 1000);
        // A kind whose string id equals a table's labelRes puts the message into that table's
        // column, found by the enum's ordinal.
        for (TableCorrectionType table : TableCorrectionType.values()) {
            if (table.labelRes == requestCode) row.put(TABLE_COLUMNS[table.ordinal()], message);
        }
        // Exactly two keys means no table column was filled. The message then goes to ZINFO with a
        // type: Closed, Location on Map and Description get their own types, and any other kind
        // gets the other type.
        if (row.size() == 2) {
            row.put("ZINFO", message);
            row.put("ZTYPE", requestCode == R.string.Closed ? PoiSuggestion.closedType : requestCode == R.string.Location_on_Map
                    ? PoiSuggestion.locationType : requestCode == R.string.Description ? PoiSuggestion.descriptionType : PoiSuggestion.otherType);
        }
        getDatabase().insert("ZSUGGESTPOICORRECTION", row);
    }

    /**
     * Container of the compass overlay.
     */
    protected RoundedBkgLinearLayout roundedBkgLayout;

    /**
     * Whether location-based actions are available for this POI.
     */
    protected boolean hasLocation;

    /**
     * Compass overlay showing the direction to the POI.
     */
    protected CompassView compassView;

    /**
     * Text view displaying the POI's contact info next to the compass.
     */
    protected TextView infoTextView;

    /**
     * Button that suggests a new picture for the POI.
     */
    protected View suggestedButton;

    /**
     * Text view for a secondary POI attribute.
     */
    protected TextView secondaryTextView;

    /**
     * Text view for a tertiary POI attribute.
     */
    protected TextView tertiaryTextView;

    /**
     * Handles UI updates when a picture import finishes.
     *
     * @param requestCode Request code of the import.
     * @param resultCode  Result code of the import.
     * @param pictureUrl  URL of the imported picture.
     */
    @Override
    public void onImportResult(Integer requestCode, Integer resultCode, String pictureUrl) {
        if (isActivityUnavailable()) {
            return;
        }
        // Imports with request code 248 leave the views untouched. For any other code, result -110
        // shows the suggest button in place of the picture.
        if (requestCode != 248) {
            if (resultCode == -110) {
                suggestedButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
            } else {
                suggestedButton.setVisibility(View.GONE);

                // we display the image
                if (isInternetConnected()) {
                    ImageLoader.loadGraphicImage(pictureUrl, null, imageView);
                } else {
                    ImageLoader.loadImageByMode(pictureUrl, imageView, false);
                }
                poi.picture = pictureUrl;
            }

            ((BaseMtripActivity) getActivity()).postMessage(93);
        }
    }

    /**
     * Applies the view state changes posted to the handler.
     *
     * @param message Handler message.
     */
    @Override
    public final void handleMessage(Message message) {
        try {
            // Messages can arrive after onDestroy has nulled the view fields, which is why most
            // views are null-checked below. Any exception is logged by the catch.
            if (isActivityUnavailable()) {
                return;
            }

            if (message == null) {
                return;
            }
            // What 0 and 1 show or hide the suggest button. 2 applies the no-picture colors; 3 and
            // 5 apply the with-picture colors. 5 also clears the suggest button background and
            // colors the secondary and tertiary text from a color state list. 4 carries a Float
            // angle in obj.
            switch (message.what) {
                case 0:
                    if (suggestedButton != null) {
                        suggestedButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (suggestedButton != null) {
                        suggestedButton.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // no picture
                    if (imageView != null) {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    if (roundedBkgLayout != null) {
                        roundedBkgLayout.setBackgroundColor(colorCompassCircleNoPicture);
                    }
                    compassView.setTextColor(colorDarkGrey);
                    infoTextView.setTextColor(colorDarkGrey);

                    if (suggestedButton != null) {
                        suggestedButton.setBackgroundResource(R.drawable._bkg_button_suggested);
                    }
                    if (secondaryTextView != null) {
                        secondaryTextView.setTextColor(colorLightGrey);
                    }
                    if (tertiaryTextView != null) {
                        tertiaryTextView.setTextColor(colorLightGrey);
                    }
                    break;
                case 3:
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (roundedBkgLayout != null) {
                        roundedBkgLayout.setBackgroundColor(colorCompassCircle);
                    }
                    compassView.setTextColor(defaultColor);
                    infoTextView.setTextColor(defaultColor);
                    break;
                case 5:
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (suggestedButton != null) {
                        suggestedButton.setBackgroundResource(0);
                    }
                    if (roundedBkgLayout != null) {
                        roundedBkgLayout.setBackgroundColor(colorCompassCircle);
                    }
                    ColorStateList colorS = AppUtils.getColorStateList(getContext(), R.drawable._txt_icon_white_color);

                    if (secondaryTextView != null) {
                        secondaryTextView.setTextColor(colorS);
                    }
                    if (tertiaryTextView != null) {
                        tertiaryTextView.setTextColor(colorS);
                    }
                    compassView.setTextColor(defaultColor);
                    infoTextView.setTextColor(defaultColor);
                    break;
                case 4:
                    // compass orientation changed
                    if (poi != null) {
                        // message.obj must be a Float here; any other type throws
                        // ClassCastException, which the catch logs.
                        updateCompass(poi.getLatitude(), poi.getLongitude(), (Float) message.obj);
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Updates the compass rotation angle and visibility.
     *
     * @param lat              POI latitude in decimal degrees.
     * @param lon              POI longitude in decimal degrees.
     * @param northOrientation Rotation angle to the north reference.
     */
    protected final void updateCompass(final double lat, final double lon, final float northOrientation) {
        try {

            // Returns early when the fragment is detached or either compass view is gone.
            // isSuspended also reports true once compassView is null.
            if (isActivityUnavailable() || roundedBkgLayout == null || compassView == null) {
                return;
            }
            if (isSuspended()) {
                return;
            }

            // The compass receives the value computed by getDistance from the coordinates and
            // orientation, not the raw north orientation.
            final float spot = getDistance(lat, lon, northOrientation);
            // The circle shows only for a valid coordinate with contact info that is neither blank
            // nor the placeholder "..." in any case. The compass view itself is made visible
            // either way.
            roundedBkgLayout.setVisibility(MapUtils.isValidCoordinate(lat, lon) && !CommonUtils.isBlank(poi.contactInfo) && !poi.contactInfo.equalsIgnoreCase("...") ? View.VISIBLE : View.GONE);
            compassView.setVisibility(View.VISIBLE);
            compassView.setNorthOrientation(spot);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Also treated as suspended once the compass view is gone.
     */
    @Override
    public boolean isSuspended() {
        return (compassView == null) || super.isSuspended();
    }

    /**
     * Responds to click events on fragment container view.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(final View view) {
        // The whole switch is inside a try, so a null poi or a missing activity in any branch is
        // logged instead of propagating.
        if (view == null) {
            return;
        }

        try {
            switch (view.getId()) {

                case R.id.nearByInc:
                    // nearby places
                    PoiDialogFragment.showDialog(getChildFragmentManager(), poi.poiId, poi.subjectId);
                    break;

                case R.id.descriptionInc:
                case R.id.chevronTV:
                    // Description ...
                    DescriptionDialog.showDescription(getChildFragmentManager(), poi.description != null ? poi.description.replaceAll("\n", "<br/>") : "", poi.code, poi.poiId);
                    break;

                case R.id.routeBtn:
                    // Without a location the route button does nothing.
                    if (!hasLocation) {
                        return;
                    }

                    final Context context = ((BaseMtripActivity) getActivity()).getApplicationContext();

                    // Whether any trip exists is read off the UI thread and passed as the answer
                    // to showDownloadOrBundle; a read error counts as no trips.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected final Boolean doInBackground(Void[] params) {
                            return hasTrips();
                        }

                        @Override
                        protected final void onPostExecute(Boolean answer) {
                            super.onPostExecute(answer);

                            // The fragment may be detached, or its POI cleared, while the query
                            // runs.
                            if (isActivityUnavailable() || poi == null) {
                                return;
                            }

                            AppNavigator.showDownloadOrBundle(poi.poiId, -1, poi.subjectId,
                                    getActivity(), answer, false, ViewMode.POI_DETAIL,
                                    getChildFragmentManager());
                        }

                        private Boolean hasTrips() {
                            try {
                                final MtripDao database = getDatabase();
                                return Trip.hasTrips(database);
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            return false;
                        }
                    }.execute();

                    break;


                case R.id.editPoiBtn:
                    //Edit a custom POI
                    AppNavigator.showTripDialog(poi.poiId, poi.categoryId, poi.subjectId, R.string.Public_Place, getChildFragmentManager());
                    break;


                case R.id.locateOnMapBtn:
                    //locate on map
                    if (!hasLocation) {
                        return;
                    }
                    // When online the map view opens directly. When offline, the POI must first be
                    // found inside the current map's bounding box.
                    if (isInternetConnected()) {
                        AppNavigator.openMapView(getActivity(), true, null);
                    } else {
                        // Locate POI on map...
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected final Boolean doInBackground(Void[] params) {
                                return isLocatable();
                            }

                            @Override
                            protected final void onPostExecute(Boolean answer) {
                                super.onPostExecute(answer);

                                if (isActivityUnavailable() || answer == null) {
                                    return;
                                }

                                try {
                                    if (answer) {
                                        // POI is located in a known map, so
                                        // bring it up...
                                        final FragmentActivity activity = getActivity();
                                        final Poi poi = PoiDetailBaseFragment.this.poi;
                                        ((BaseMtripActivity) getActivity()).getClass();
                                        Context applicationContext = activity.getApplicationContext();
                                        // The POI's coordinates are saved to settings before the
                                        // map dialog opens in LOCATE_POI mode.
                                        AppSettings.setLatitude(poi.getLatitude(), 1, applicationContext);
                                        AppSettings.setLongitude(poi.getLongitude(), 1, applicationContext);
                                        AppNavigator.showMapDialog(activity, poi.poiId, -1, NavigationMode.LOCATE_POI, false, -1);
                                    } else {
                                        String title = getString(R.string.This_location_is_outside_the_map_boundaries);
                                        String message = getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__);
                                        // Inside a PoiDetailHostFragment the confirmation goes to
                                        // this fragment's child manager; otherwise it goes to the
                                        // activity's manager. Both calls pass the question's
                                        // string id.
                                        if (getParentFragment() instanceof PoiDetailHostFragment) {
                                            AppNavigator.showCancelOkDialog(getChildFragmentManager(), title, message, R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, getActivity().getApplicationContext());
                                        } else {
                                            FragmentActivity fragmentActivity = getActivity();
                                            AppNavigator.showCancelOkDialog(fragmentActivity.getSupportFragmentManager(), title, message, R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, fragmentActivity.getApplicationContext());
                                        }
                                    }
                                } catch (Exception e) {
                                    AppUtils.logError(e, false);
                                }
                            }

                            private Boolean isLocatable() {
                                try {
                                    AppSession.getInstance(getActivity().getApplicationContext());
                                    // When the app name is ghost_city, in any case, the bounds
                                    // check is skipped and every POI counts as locatable.
                                    if ("ghost_city".equalsIgnoreCase(AppSession.getAppName())) {
                                        return true;
                                    }
                                    final MtripDao database = getDatabase();
                                    final BoundingBox mapBounds =
                                            BoundingBox.current(database);
                                    // A failed bounds lookup is logged and returns false, which
                                    // leads to the outside-the-map dialog.
                                    return mapBounds.containsPoint(poi.getLatitude(), poi.getLongitude());
                                } catch (Exception e) {
                                    AppUtils.logError(e, false);
                                }
                                return false;
                            }
                        }.execute();
                    }
                    break;

                case R.id.reportErrorBtn:
                    //report POI error
                    ReportPoiErrorDialog.show(getChildFragmentManager());
                    break;

                // Book It Bar button
                case R.id.bookNowBarBtn:
                case R.id.bookNowBarBtn2:
                    CurrencyInfo currency = getPoiDetail();
                    String referer = "";
                    // The host is the POI homepage with its first "www" replaced by "m", or a
                    // fixed mobile host when there is no homepage. aid is empty, hotel_id is
                    // bookingId, lang is the normalized locale language and selected_currency is
                    // the currency name or empty.
                    String url = String.format("%s?aid=%s&hotel_id=%d&stage=0&hostname=www.booking.com&test=0&lang=%s&selected_currency=%s",
                            poi.homepage != null ? poi.homepage.replaceFirst("www", "m") : "m.booking.com",
                            referer,
                            poi.bookingId,
                            AppSettings.normalizeLanguage(AppSettings.getLocale(getActivity().getApplicationContext()).getLanguage()),
                            (currency != null && currency.name != null ? currency.name : ""));
                    // Only a URL that passes isValidUrl is tracked and opened; otherwise the click
                    // does nothing.
                    if (AppUtils.isValidUrl(url)) {
                        ((BaseMtripActivity) getActivity()).matches("Booking", "book", poi.name, true);
                        AppNavigator.openBookingDate((Activity) getActivity(), poi.code, url);
                    }
                    break;

                case R.id.numberOfVotesTV:
                    PoiReviewDialog.showReviewDialog(getChildFragmentManager(), poi.poiId);
                    break;

                case R.id.rateItPoiDetailBtn:
                    ReviewListDialog.showReviewListDialog(getChildFragmentManager(), poi.poiId, true);
                    break;

                case R.id.bookInfoBtn:
                    ActivityActions.openContact(this, poi.mtripId, poi.name, poi.bookingUrl);
                    break;

                case R.id.contactInfo:
                    AppUtils.dialPhone(view.getContext(), poi.getPhoneUri());
                    break;

                case R.id.pictureAttractionDescription:
                case R.id.suggestedBtn:
                    // The picture and the suggest button both start the same check, with the
                    // current picture URL, POI id and database.
                    VoyageCheckTask.runCheck(this, poi.picture, poi.poiId, getDatabase());
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Shows or hides the contact info next to the compass.
     */
    @Override
    final protected void onLocationChanged() {
        // Nothing happens once onDestroy has cleared infoTextView or the fragment is detached.
        if (infoTextView == null || isActivityUnavailable()) {
            return;
        }
        // INVISIBLE rather than GONE keeps the text's space in the layout while it is hidden.
        if (poi.contactInfo == null || !hasLocation) {
            infoTextView.setVisibility(View.INVISIBLE);
        } else {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(poi.contactInfo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views are released after super.onDestroy. From then on the null checks in
        // handleMessage, updateCompass, onLocationChanged and isSuspended keep late callbacks away
        // from them.
        tertiaryTextView = null;
        suggestedButton = null;
        secondaryTextView = null;
        compassView = null;
        infoTextView = null;
        roundedBkgLayout = null;
    }
}
