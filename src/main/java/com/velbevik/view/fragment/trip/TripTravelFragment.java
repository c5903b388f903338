/*
 * Turns one trip's day plan into a list. handleMenuAction reads the visits for a sort type and
 * copies them into two in-memory cursors. The first holds a header row per period plus every
 * non-accommodation visit. The second holds accommodation visits, or a placeholder row when a
 * non-template trip has none. ActivityCursorAdapter picks a layout for each list row from its
 * type, period and separator flag, and the footer is bound by AccommodationViewHolder, the holder
 * that recognises the placeholder. Holders keep the bound row's id, day and period, so a click
 * writes that day and period as the trip's current position on a background task and then opens
 * the visit detail dialog on the main thread.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.model.Category;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.GuideType;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.poi.list.TravelRowHolder;
import com.velbevik.view.fragment.trip.TripViewHolders.DayViewHolder;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.trip.dialog.PlaceListDialog;
import com.velbevik.view.trip.dialog.VisitDetailDialog;
import com.velbevik.view.web.WebHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Supplies its own rows through loadCursors and its own adapter through createAdapter. The nested
 * holders read fields and helpers that this class does not declare, such as the column indexes,
 * getTripHost and activityHelper.
 */
public final class TripTravelFragment extends AbstractTripFragment {

    /**
     * Hex form of the light_gray color, set in onCreate and cleared in onDestroy. PoiViewHolder
     * and AccommodationViewHolder wrap the reservation and room-type labels in this color before
     * the text is rendered as HTML.
     */
    private String headerColor;

    /**
     * Returns the pair built by handleMenuAction for the given sort type. Index 0 holds period
     * headers and non-accommodation visits, index 1 holds accommodation visits or the placeholder.
     * Both cursors exist even when building fails, and are then empty or partly filled.
     */
    @Override
    protected final Cursor[] loadCursors(int sortType){
        return handleMenuAction(sortType);
    }

    @Override
    public final void refreshPosition(int dayNumber, int dayPeriod, int position) {
        final TripHost tripHost = getTripHost();
        boolean template = false;
        if(tripHost != null){
            Trip trip = tripHost.getTrip();
            if(trip != null){
                template = trip.template;
            }
        }
        PoiDialogFragment.showPoiSuggestion(getChildFragmentManager(), dayNumber, dayPeriod, position, template);
    }

    @Override
    public final void onItemSelected(final int id, int scrollRequired) {
        if (id == 1040) {
            switch (scrollRequired) {
                case 12111113:
                    // Opens the accommodation guide with flag 900001 straight away, without any
                    // database check.
                    GuideLauncher.openGuideWithFlag(900001, getActivity(), false, GuideType.ACCOMODATION);
                    break;

                case 900000:
                    // Asks the database off the main thread whether any accommodation places
                    // exist, then chooses the screen on the main thread.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(final Void... params) {
                            return Poi.hasAccommodationPois((Database) getDatabase());
                        }

                        @Override
                        protected void onPostExecute(Boolean hasDistance) {
                            super.onPostExecute(hasDistance);
                            // The check can finish after the activity is gone, so nothing is shown
                            // then. When places exist the guide opens with flag 900000. Otherwise
                            // the trip dialog with R.string.Private_Place is shown.
                            if (!isActivityUnavailable()) {
                                if (hasDistance) {
                                    GuideLauncher.openGuideWithFlag(900000, getActivity(), true, GuideType.ACCOMODATION);
                                } else {
                                    AppNavigator.showTripDialog(-1, 102, 900000, R.string.Private_Place, getChildFragmentManager());
                                }
                            }
                        }
                    }.execute();
                    break;

                case 12111112:
                    // A query error is logged and counts as no data. Only a non-null cursor with
                    // at least one row counts as having categories for 900000.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(final Void... params) {
                            Cursor cursorCategories = null;
                            try {
                                cursorCategories = Category.queryCategoriesForCity(getDatabase(), 900000);
                                return cursorCategories != null && cursorCategories.getCount() > 0;
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            } finally {
                                // Closing in finally releases the cursor on every path: a result,
                                // an empty result or an exception.
                                if(cursorCategories != null) {
                                    cursorCategories.close();
                                }
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean hasData) {
                            super.onPostExecute(hasData);
                            // With categories the trip item dialog opens, and without them the
                            // same trip dialog as the 900000 branch is shown. Neither is shown
                            // once the activity is unavailable.
                            if (hasData != null && !isActivityUnavailable()) {
                                if (hasData) {
                                    AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());
                                } else {
                                    AppNavigator.showTripDialog(-1, 102, 900000, R.string.Private_Place, getChildFragmentManager());
                                }
                            }
                        }
                    }.execute();
                    break;
            }
        }
        super.onItemSelected(id, scrollRequired);
    }

    @Override
    protected final TripCursorAdapter createAdapter(Cursor cursor) {
        // Every cursor given to the list is wrapped in ActivityCursorAdapter, whose
        // getItemViewType decides the layout of each row.
        return new ActivityCursorAdapter(cursor);
    }

    /**
     * Copies the current trip's day visits into two MatrixCursors with the
     * PoiQueries.poiColumnsExtended columns. Each addRow array must list its values in that column
     * order and with the same count, because MatrixCursor.addRow rejects an array of any other
     * length. Any exception is logged, including one from a null host or trip, and the cursors are
     * returned with the rows added so far.
     */
    private MatrixCursor[] handleMenuAction(int sortType) {
        MatrixCursor[] matrixCursors = new MatrixCursor[]{new MatrixCursor(PoiQueries.poiColumnsExtended), new MatrixCursor(PoiQueries.poiColumnsExtended)};
        new EmptyHolder();
        Cursor cursor = null;

        SimpleDateFormat friendlyFormat;
        try {
            // Loaded once, before the loop. Its hasReviewActivities flag decides whether each
            // visit row carries its ZA_REVIEWABLE value or 0.
            GroupInfo groupInfo = GroupInfo.loadForCurrentUser(getDatabase());
            // Without an activity there is no context for the locale, so two empty cursors are
            // returned.
            if (getActivity() == null) {
                return matrixCursors;
            }
            Context context = getActivity().getApplicationContext();
            // Parses the stored start times and formats the computed end times as 12-hour text,
            // using AM/PM markers from the app's locale setting. A start time in any other layout
            // fails to parse and gets no end time.
            friendlyFormat = new SimpleDateFormat("hh:mm a", AppSettings.getLocale(context));
            Trip trip = getTripHost().getTrip();
            cursor = Visit.queryDayVisits(sortType, trip.dbId, getDatabase());
            // Period types already seen, so each period gets at most one header row.
            ArrayList<Integer> categories = new ArrayList<Integer>();
            // Running number written into the eighth value of every visit row, across both
            // cursors, starting at 1. The placeholder row takes the next unused value.
            int counter = 1;
            // Stops early once the activity becomes unavailable, which leaves the cursors with the
            // rows built so far.
            while (cursor != null && cursor.moveToNext() && !isActivityUnavailable()) {
                int periodType = cursor.getInt(cursor.getColumnIndex("ZPERIODTYPE_ZIDMTRIP"));
                // The Poi only carries a header row's values. It is built from the negated period
                // type, and hasVideo makes the header's fourteenth value 1, where every visit row
                // writes 0.
                Poi poi = new Poi(-periodType);
                poi.hasVideo = true;
                poi.name = cursor.getString(cursor.getColumnIndex("ZPERIODTYPE_ZNAME"));
                poi.pictureCount = periodType;
                // A header stores the sort type sixth and the period type seventh, the same
                // positions that visit rows use for sortType and periodType.
                poi.startIndex = sortType;
                boolean isAccommodation = cursor.getInt(cursor.getColumnIndex("ZPERIODTYPE_ZISACCOMMODATION")) == 1;
                int visitId = cursor.getInt(cursor.getColumnIndex("_id"));
                // True for accommodation rows and for any row backed by a stored visit (_id > 0).
                poi.isOwned = isAccommodation || visitId > 0;
                // The period is recorded on its first row even when no header is written, so that
                // first row alone decides whether the period gets a header. A header needs a
                // stored visit and a period other than DAY, and accommodation rows never produce
                // one.
                if (!isAccommodation && !categories.contains(periodType)) {
                    categories.add(periodType);
                    // Values the Poi does not hold are filled with fixed -1, "" or 0 entries,
                    // which keeps the header array as long as the visit row below.
                    if (poi.isOwned && periodType != PlaceCategory.DAY.id) {
                        // Period header row
                        matrixCursors[0].addRow(new Object[]{poi.poiId,
                                poi.rating,
                                poi.name,
                                poi.picture,
                                poi.categoryName,
                                poi.startIndex,
                                poi.pictureCount,
                                poi.endIndex,
                                poi.getLatitude(),
                                poi.getLongitude(),
                                poi.sortIndex,
                                poi.mtripId,
                                poi.isFavorite ? 1 : 0,
                                poi.hasVideo ? 1 : 0,
                                poi.isOwned ? 1 : 0,
                                poi.shareCode,
                                -1,
                                "",
                                0,
                                "",
                                poi.startTime,
                                "",
                                poi.description,
                                "",
                                "",
                                -1,
                                "",
                                "",
                                "",
                                "",
                                poi.pictureId,
                                "",
                                "",
                                0,
                                "",
                                "",
                                -1,
                                -1,
                                "",
                                -1,
                                ""
                        });
                    }
                }

                // Only rows with a stored visit become list items. A row without one adds nothing
                // to either cursor, but it has still marked its period as seen.
                if (visitId > 0) {
                    float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                    String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    int duration = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZVISIT_DURATION"));
                    String startTime = cursor.getString(cursor.getColumnIndex("ZVISIT_ZSTART_TIME"));
                    String endTime = "";
                    // The end time is the start time plus the duration in minutes. For example,
                    // 09:30 AM with 90 gives 11:00 AM, and 11:00 PM with 120 wraps to 01:00 AM. A
                    // zero duration, a blank start or a start that does not parse leaves it empty.
                    if (duration > 0 && !CommonUtils.isBlank(startTime)) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(friendlyFormat.parse(startTime));
                            calendar.add(Calendar.MINUTE, duration);
                            endTime = friendlyFormat.format(calendar.getTime());
                        } catch (Exception ignore) {
                        }
                    }
                    String categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    String comments = cursor.getString(cursor.getColumnIndex("ZVISIT_ZCOMMENTS"));
                    // Newlines become <br> because the views render comments and descriptions
                    // through AppUtils.fromHtml.
                    comments = !CommonUtils.isBlank(comments) ? comments.replaceAll("\n", "<br>") : comments;

                    int idmTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    String description = "";
                    // A positive ZA_ZIDMTRIP selects ZDESCRIPTION_POI_ZTEXTHTML, otherwise
                    // ZDESCRIPTION_POISHARE_ZTEXTHTML. The chosen text has its newlines converted
                    // before escapeHashColors, and the result is trimmed.
                    if (idmTrip > 0) {
                        description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POI_ZTEXTHTML"));
                    } else {
                        description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POISHARE_ZTEXTHTML"));
                    }
                    if (!CommonUtils.isBlank(description)) {
                        description = WebHelper.escapeHashColors(description.replaceAll("\n", "<br>")).trim();
                    }
                    // ZGUIDE_TRAVEL_TYPE packs four ###-separated fields. Any other count falls
                    // back to the app name, "", "-1" and "". Since String.split drops trailing
                    // empty parts, a value such as a###b###c### yields three parts and takes the
                    // fallback too.
                    String travelType = CommonUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZGUIDE_TRAVEL_TYPE")));
                    String[] travel = travelType.split("###");
                    if (travel == null || travel.length != 4) {
                        travel = new String[4];
                        AppSession.getInstance(context);
                        travel[0] = AppSession.getAppName();
                        travel[1] = "";
                        travel[2] = "-1";
                        travel[3] = "";
                    }
                    // ZA_ZPICTURE is read as name###id, and only a two-part value sets the name
                    // and id. So name### leaves imageName null and imageId -1. An id that is not a
                    // number throws, and the outer catch then ends the whole build.
                    String picturePath = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                    String imageName = null;
                    int imageId = -1;
                    if (!CommonUtils.isBlank(picturePath)) {
                        String[] splitPath = picturePath.split("###");
                        if (splitPath != null && splitPath.length == 2) {
                            imageName = splitPath[0];
                            if (!CommonUtils.isBlank(splitPath[1])) {
                                imageId = Integer.valueOf(splitPath[1]);
                            }
                        }
                    }

                    // Accommodation rows go to the second cursor with comments, reservation code,
                    // room type, picture list and related-place list blanked. The category symbol
                    // is blanked for the category named Not classified. The query's row position
                    // and the travel fields are stored, with the third travel field passed through
                    // CommonUtils.valueOrMinusOne.
                    matrixCursors[isAccommodation ? 1 : 0].addRow(new Object[]{visitId,
                        rating,
                        name,
                        imageName,
                        categoryName,
                        sortType,
                        periodType,
                        counter++,
                        cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")),// Latitude.
                        cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")),// Longitude.
                        cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD")),
                        idmTrip,
                        0,
                        0,
                        0,
                        cursor.getString(cursor.getColumnIndex("ZCITYAREA_ZNAME")),
                        cursor.getInt(cursor.getColumnIndex("ZIDMTRIP")),
                        cursor.getString(cursor.getColumnIndex("ZSYMBOL")),
                        cursor.getInt(cursor.getColumnIndex("ZPOIVISIT_ZVISITED")),
                        cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY")),
                        startTime,
                        cursor.getString(cursor.getColumnIndex("ZTYPE")),
                        description,
                        endTime,
                        "Not classified".equalsIgnoreCase(categoryName) ? "" : cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZSYMBOL")),
                        cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE")),
                        isAccommodation ? "" : comments,
                        isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE")),
                        isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM")),
                        cursor.getString(cursor.getColumnIndex("ZVISIT_ZTAGS")),
                        imageId,
                        isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZPICTURE_CURSOR")),
                        isAccommodation ? "" : cursor.getString(cursor.getColumnIndex("ZPOI_RELATED_CURSOR")),
                        cursor.getPosition(),
                        travel[0],
                        travel[1],
                        groupInfo != null && groupInfo.hasReviewActivities ? cursor.getInt(cursor.getColumnIndex("ZA_REVIEWABLE")) : 0,
                        cursor.getInt(cursor.getColumnIndex("ZVISIT_ZISOPTIONEL")),
                        cursor.getString(cursor.getColumnIndex("ZVISIT_ZBOOKING_URL")),
                        CommonUtils.valueOrMinusOne(travel[2]),
                        travel[3]
                        });
                }
            }
            // When no accommodation visit was found and the trip is not a template, a placeholder
            // built from Poi(-8) is added. It takes the next counter value and the ACCOMMODATION
            // period, and its thirteenth value is 1 where visit rows write 0.
            // AccommodationViewHolder shows its specify-accommodation layout for id -8.
            if (matrixCursors[1].getCount() <= 0 && !trip.template) {
                // Placeholder row asking the user to specify an accommodation
                Poi poi = new Poi(-8);
                poi.hasVideo = false;
                poi.isFavorite = true;
                poi.pictureCount = PlaceCategory.ACCOMMODATION.id;
                poi.startIndex = sortType;
                poi.endIndex = counter;

                matrixCursors[1].addRow(new Object[]{poi.poiId,
                                        poi.rating,
                                        poi.name,
                                        poi.picture,
                                        poi.categoryName,
                                        poi.startIndex,
                                        poi.pictureCount,
                                        poi.endIndex,
                                        poi.getLatitude(),
                                        poi.getLongitude(),
                                        poi.sortIndex,
                                        poi.mtripId,
                                        poi.isFavorite ? 1 : 0,
                                        poi.hasVideo ? 1 : 0,
                                        poi.isOwned ? 1 : 0,
                                        poi.shareCode,
                                        poi.subjectId,
                                        poi.symbol,
                                        0,
                                        poi.municipality,
                                        "",
                                        poi.kind,
                                        poi.description,
                                        "",
                                        "",
                                        -1,
                                        poi.comments,
                                        poi.reservationCode,
                                        poi.roomType,
                                        poi.websiteUrl,
                                        poi.pictureId,
                                        "",
                                        "",
                                        -1,
                                        "",
                                        "",
                                        0,
                                        0,
                                        "",
                                        -1,
                                        ""
                });
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            // Closes only the query cursor; the two MatrixCursors are returned to the caller.
            AppUtils.closeCursor(cursor);
        }
        return matrixCursors;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the light gray color once per fragment instance, so binding a row does not look
        // it up again. This needs the fragment to be attached to an activity.
        headerColor = AppUtils.toHexColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.light_gray));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the color string resolved in onCreate.
        headerColor = null;
    }

    @Override
    protected final boolean updateFooter(final View footerView, final Cursor cursor) {
        // A fresh AccommodationViewHolder is made on every call, so its column indexes are looked
        // up again from the cursor it is given. bindCursor returns true whenever it finishes, so
        // false here means binding threw, for example on a null cursor.
        try {
            AccommodationViewHolder viewHolder = new AccommodationViewHolder(footerView);
            return viewHolder.bindCursor(cursor);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }

    /**
     * Adapter for the list rows. The extra column indexes below are looked up by name in
     * bindColumns and shared by every holder this adapter creates.
     */
    private final class ActivityCursorAdapter extends TripCursorAdapter {
        int commentsColumn;
        int reservationCodeColumn;
        int roomTypeColumn;
        int tagsColumn;
        int typeColumn;
        int descriptionColumn;
        int durationColumn;
        int categorySymbolColumn;
        int shareIdColumn;
        int skuColumn;
        int travelTypeColumn;
        int optionalColumn;
        int bookingUrlColumn;
        int dsIdColumn;
        int departureIataColumn;


        public ActivityCursorAdapter(final Cursor cursor) {
            super(cursor);
        }

        @Override
        public final void bindColumns(Cursor cursor) {
            super.bindColumns(cursor);

            if (cursor == null || isActivityUnavailable()) {
                return;
            }

            typeColumn = cursor.getColumnIndex("ZTYPE");
            descriptionColumn = cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML");
            durationColumn = cursor.getColumnIndex("ZVISIT_ZVISIT_DURATION");
            categorySymbolColumn = cursor.getColumnIndex("ZCATEGORY_ZSYMBOL");
            shareIdColumn = cursor.getColumnIndex("ZA_ZIDSHARE");
            commentsColumn = cursor.getColumnIndex("ZVISIT_ZCOMMENTS");
            tagsColumn = cursor.getColumnIndex("ZVISIT_ZTAGS");
            reservationCodeColumn = cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE");
            roomTypeColumn = cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM");
            travelTypeColumn = cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE");
            skuColumn = cursor.getColumnIndex("ZGUIDE_SKU");
            optionalColumn = cursor.getColumnIndex("ZVISIT_ZISOPTIONEL");
            bookingUrlColumn = cursor.getColumnIndex("ZVISIT_ZBOOKING_URL");
            dsIdColumn = cursor.getColumnIndex("ZDS_ZIDM");
            departureIataColumn = cursor.getColumnIndex("ZDS_ZDEPARTURE_IATA");
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Types 3 and 10 share ActivityViewHolder but inflate different layouts, and type 0
            // uses the superclass's header holder. No holder is created here for any other value,
            // such as 15 or -1 from getItemViewType.
            if (viewType == 4) {
                return new FreeTextViewHolder(getInflater().inflate(R.layout.trip_travel_activity_free_txt_row, parent, false));
            } else if (viewType == 3 || viewType == 10) {
                return new ActivityViewHolder(getInflater().inflate(viewType == 10 ? R.layout.trip_travel_activity_new_row : R.layout.trip_travel_activity_row, parent, false));
            } else if (viewType == 1) {
                return new PoiViewHolder(getInflater().inflate(R.layout.trip_travel_poi_activity_row, parent, false));
            } else if (viewType == 0) {
                return onCreateHeaderViewHolder(parent);
            }
            return null;
        }

        // View types: 0 header, 1 place, 3 activity, 4 free text, 10 new activity row, 15 accommodation
        @Override
        public final int getItemViewType(final int position) {
            // The checks run in a fixed order and the first match wins. A free_text or activity
            // ZTYPE (any letter case) beats the period, so an activity in the accommodation period
            // is type 3, not 15. The separator flag only counts after those checks. A cursor that
            // is not on a row gives -1, and an exception gives 0.
            try {
                Cursor cursor = (Cursor) getItem2(position);
                if (cursor == null || cursor.getPosition() < 0) {
                    return -1;
                }

                String type = cursor.getString(typeColumn);
                if ("free_text".equalsIgnoreCase(type)) {
                    return 4;
                }

                "activity".equalsIgnoreCase(type);
                if ("activity".equalsIgnoreCase(type)) {
                    return 3;
                }

                if (cursor.getInt(periodTypeColumn) == PlaceCategory.ACCOMMODATION.id) {
                    return 15;
                }

                if (cursor.getInt(separatorColumn) == 1) {
                    return 0;
                }
                return 1;
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            return 0;

        }

        @Override
        public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, final int position) {
            try {
                getClass().getName();
                new EmptyHolder();
                // A closed cursor is not read, so rebinding after the cursor has been closed does
                // nothing.
                if(cursor.isClosed()){
                    return;
                }
                // The type is recomputed from the cursor and the holder is cast to match it. A
                // holder of another class makes the cast throw, which is logged below, and types
                // with no branch, such as 15, bind nothing.
                int itemViewType = getItemViewType(position);
                Integer.valueOf(itemViewType);
                // Comments take precedence over the description. The description is shown only if
                // fromHtml returns a result; otherwise the view stays hidden.
                if (itemViewType == 4) {
                    FreeTextViewHolder freeTextVH = (FreeTextViewHolder) viewHolder;
                    String comments = CommonUtils.nullToEmpty(cursor.getString(commentsColumn));
                    freeTextVH.descriptionView.setVisibility(View.GONE);
                    if (!CommonUtils.isBlank(comments)) {
                        freeTextVH.descriptionView.setVisibility(View.VISIBLE);
                        freeTextVH.descriptionView.setText(AppUtils.fromHtml(comments));
                    } else {
                        freeTextVH.descriptionView.setText("");
                        String description = CommonUtils.nullToEmpty(cursor.getString(descriptionColumn));
                        if (!CommonUtils.isBlank(description)) {
                            Spanned htmlList = AppUtils.fromHtml(description);
                            if (htmlList != null) {
                                freeTextVH.descriptionView.setVisibility(View.VISIBLE);
                                freeTextVH.descriptionView.setText(htmlList);
                            }
                        }
                    }
                    String tags = cursor.getString(tagsColumn);
                    if (CommonUtils.isBlank(tags)) {
                        freeTextVH.tagView.setVisibility(View.GONE);
                    } else {
                        freeTextVH.tagView.setText(tags);
                        freeTextVH.tagView.setVisibility(View.VISIBLE);
                    }
                } else if (itemViewType == 3 || itemViewType == 10) {
                    ((ActivityViewHolder) viewHolder).bindCursor(cursor);
                } else if (itemViewType == 1) {
                    ((PoiViewHolder) viewHolder).bindCursor(cursor);
                } else if (itemViewType == 0) {
                    onBindHeaderViewHolder(viewHolder, position);
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }

        /**
         * Holder for activity rows. bindCursor copies the row's id, day, period and dialog values
         * into fields that onClick reads later, so a click always uses the row bound most
         * recently.
         */
        final class ActivityViewHolder extends DayViewHolder {
            public TextView startTimeView;
            public TextView endTimeView;
            public TextView titleView;
            public TextView descriptionView;
            public LinearListView poiList;
            public LinearListView pictureList;
            public View bannerTimeLayout;
            public View timeSeparatorView;
            public View timeStartSeparatorView;
            public TextView tagView;
            public ImageViewWithCallBack userPic;
            public View pictureLayout;
            public TextView iconView;
            public View rateButton;
            public View optionalLayout;
            public View bookOptionalButton;
            public String bookingUrl;

            public ActivityViewHolder(final View itemView) {
                // Listeners are attached once here and read the holder's fields when clicked. The
                // rate button and picture area start hidden and are shown only by bindCursor or by
                // the image callback.
                super(itemView);

                rateButton = itemView.findViewById(R.id.rateItBtn);
                rateButton.setVisibility(View.GONE);
                rateButton.setOnClickListener(this);
                iconView = (TextView) itemView.findViewById(R.id.iconActivity);
                if(iconView != null){
                    iconView.setTypeface(FontProvider.getMtripSubjectsFont(itemView.getContext().getApplicationContext()));
                }
                startTimeView = (TextView) itemView.findViewById(R.id.startTimeTV);
                endTimeView = (TextView) itemView.findViewById(R.id.endTimeTV);
                titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
                descriptionView = (TextView) itemView.findViewById(R.id.descriptionTV);
                poiList = (LinearListView) itemView.findViewById(R.id.poiLV);
                pictureList = (LinearListView) itemView.findViewById(R.id.pictureLV);
                bannerTimeLayout = itemView.findViewById(R.id.bannerTimeLL);
                timeSeparatorView = itemView.findViewById(R.id.timeSepartorTV);
                timeStartSeparatorView = itemView.findViewById(R.id.timeStartSepartorTV);
                tagView = (TextView) itemView.findViewById(R.id.tagTV);
                pictureLayout = itemView.findViewById(R.id.pictureLL);
                if(pictureLayout != null) {
                    pictureLayout.setVisibility(View.GONE);
                }
                userPic = (ImageViewWithCallBack) itemView.findViewById(R.id.userPic);
                if(userPic != null) {
                    ViewGroup.LayoutParams layoutParams = userPic.getLayoutParams();
                    // The header picture is 35% of the screen height but never shorter than 180
                    // dp, and it spans the screen width. For example, a screen 1,920 px tall gives
                    // 672 px unless 180 dp converts to more.
                    layoutParams.height = Math.max((int) (AppSettings.getInstance(getActivity().getApplicationContext()).screenHeight * 0.35), AppUtils.dpToPx(180, getResources().getDisplayMetrics()));
                    userPic.getLayoutParams().width = activityHelper.screenWidth;
                    userPic.setVisibility(View.GONE);
                    // The picture view appears only after an image has loaded. A failed load hides
                    // the whole picture area again.
                    userPic.setImageCallBack(new ImageCallback() {
                        @Override
                        public void onLoaded() {
                            if(pictureLayout != null){
                                pictureLayout.setVisibility(View.VISIBLE);
                            }
                            if(userPic != null){
                                userPic.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public boolean onFailed() {
                            if(pictureLayout != null){
                                pictureLayout.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    });
                }
                // Clicks on the selectionHackLL area, rather than on the whole item view, open the
                // visit. The book button has its own branch in onClick.
                itemView.findViewById(R.id.selectionHackLL).setOnClickListener(this);
                optionalLayout = itemView.findViewById(R.id.is_optional_ll);
                bookOptionalButton = itemView.findViewById(R.id.book_optional_btn);
                bookOptionalButton.setOnClickListener(this);
            }

            /**
             * Holders are reused between rows, so every view this method can show is set or reset
             * here, starting with the icon, before it is decided again.
             */
            public final void bindCursor(final Cursor cursor) {
                if(iconView != null){
                    iconView.setVisibility(View.GONE);
                }
                // dayCount comes from positionColumn and isPast from tripIdColumn. Both are passed
                // unchanged to VisitDetailDialog on click.
                dayCount = cursor.getInt(positionColumn);
                id = cursor.getInt(idColumn);
                isPast = cursor.getInt(tripIdColumn);
                dayNumber = cursor.getInt(dayNumberColumn);
                dayPeriod = cursor.getInt(periodTypeColumn);
                boolean hasReviewItem = cursor.getInt(reviewableColumn) == 1;
                rateButton.setVisibility(hasReviewItem ? View.VISIBLE : View.GONE);

                titleView.setText(cursor.getString(nameColumn));
                String comments = CommonUtils.nullToEmpty(cursor.getString(commentsColumn));
                descriptionView.setVisibility(View.VISIBLE);
                // Visit comments take precedence over the description, and with neither the
                // description view is hidden.
                if (!CommonUtils.isBlank(comments)) {
                    descriptionView.setText(AppUtils.fromHtml(comments));
                } else {
                    String descriptionText = CommonUtils.nullToEmpty(cursor.getString(descriptionColumn));
                    if (!CommonUtils.isBlank(descriptionText)) {
                        descriptionView.setText(AppUtils.fromHtml(descriptionText));
                    }else {
                        descriptionView.setText("");
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                String startTime = cursor.getString(startTimeColumn);
                // The duration column is read as text and shown as the end time.
                String endTime = cursor.getString(durationColumn);
                String symbol = cursor.getString(categorySymbolColumn);
                boolean hasIcon = !CommonUtils.isBlank(symbol);
                boolean hasEndTime = !CommonUtils.isBlank(endTime);
                boolean hasStartTime = !CommonUtils.isBlank(startTime);
                // The time banner shows when there is an icon, a start or end time, or a review
                // button. It stays hidden on the first row when that row belongs to the DAY
                // period, the row where the header picture may load below.
                if (((hasIcon || hasEndTime || hasStartTime) || hasReviewItem) && !(cursor.getPosition() == 0 && cursor.getInt(periodTypeColumn) == PlaceCategory.DAY.id)) {
                    bannerTimeLayout.setVisibility(View.VISIBLE);
                    if (hasStartTime) {
                        startTimeView.setVisibility(View.VISIBLE);
                        timeStartSeparatorView.setVisibility(View.VISIBLE);
                        startTimeView.setText(startTime);
                    } else {
                        timeStartSeparatorView.setVisibility(View.GONE);
                        startTimeView.setVisibility(View.GONE);
                    }
                    if (hasEndTime) {
                        endTimeView.setText(endTime);
                        timeSeparatorView.setVisibility(View.VISIBLE);
                        endTimeView.setVisibility(View.VISIBLE);
                    } else {
                        timeSeparatorView.setVisibility(View.GONE);
                        endTimeView.setVisibility(View.GONE);
                    }

                    if (hasEndTime) {
                        endTimeView.setText(endTime);
                    }
                    if (iconView != null && !CommonUtils.isBlank(symbol)) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setText(symbol);
                    }
                } else {
                    bannerTimeLayout.setVisibility(View.GONE);
                }

                // Related places are listed only for shared items (ZA_ZIDSHARE > 0). The string is
                // split on ||, so a||b gives two rows in TravelRowAdapter.
                poiList.setAdapter(null);
                poiList.setVisibility(View.GONE);
                int shareId = cursor.getInt(shareIdColumn);
                if(shareId > 0){
                    String relatedPoi = cursor.getString(cursor.getColumnIndex("ZPOI_RELATED_CURSOR"));
                    if(!CommonUtils.isBlank(relatedPoi)){
                        String[] splitRelatedPoi = relatedPoi.split("\\|\\|");
                        if(splitRelatedPoi != null && splitRelatedPoi.length > 0){
                            poiList.setVisibility(View.VISIBLE);
                            TravelRowAdapter travelRowAdapter = new TravelRowAdapter(Arrays.asList(splitRelatedPoi));
                            poiList.setAdapter(travelRowAdapter);
                        }
                    }
                }
                // The picture strip needs both a picture string and a shared item. Without them,
                // the first row of the DAY period loads one header image for the trip instead.
                if(pictureLayout != null) {
                    pictureLayout.setVisibility(View.GONE);
                }
                pictureList.setAdapter(null);
                pictureList.setVisibility(View.GONE);
                boolean load = false;
                String cursorPicture = cursor.getString(cursor.getColumnIndex("ZPICTURE_CURSOR"));
                if(!CommonUtils.isBlank(cursorPicture) && shareId > 0){
                    String[] splitPicture = cursorPicture.split("\\|\\|");
                    if(splitPicture != null && splitPicture.length > 0){
                        pictureList.setVisibility(View.VISIBLE);
                        PictureTravelAdapter pictureTravelAdapter = new PictureTravelAdapter(Arrays.asList(splitPicture));
                        pictureList.setAdapter(pictureTravelAdapter);
                    }else {
                        if(cursor.getInt(periodTypeColumn) == PlaceCategory.DAY.id && cursor.getPosition() == 0) {
                            load = true;
                        }
                    }
                }else {
                    if(cursor.getInt(periodTypeColumn) == PlaceCategory.DAY.id && cursor.getPosition() == 0) {
                        load = true;
                    }
                }
                if(load){
                    Context applicationContext = getActivity().getApplicationContext();
                    AppSession.getInstance(applicationContext);
                    String appName = AppSession.getAppName();
                    // For organized trips, the guide SKU replaces the app name as the image key.
                    if ("organized_trip_2".equalsIgnoreCase(cursor.getString(travelTypeColumn))
                            || "organized_trip".equalsIgnoreCase(cursor.getString(travelTypeColumn))) {
                        appName = cursor.getString(skuColumn);
                    }
                    // For ghost_city, the image key adds the ZDS_ZIDM value and the departure IATA
                    // code is passed to the loader. Without a code nothing loads, and the picture
                    // area stays hidden from the reset above.
                    if("ghost_city".equalsIgnoreCase(appName)){
                        String depIata = cursor.getString(departureIataColumn);
                        if(!CommonUtils.isBlank(depIata)) {
                            if(pictureLayout != null) {
                                pictureLayout.setVisibility(View.VISIBLE);
                            }
                            ImageLoader.loadImageForPath(StoragePaths.getInstance(applicationContext).appendHeaderSuffix(appName + "_" + cursor.getInt(dsIdColumn)),
                                    depIata, userPic, StoragePaths.getInstance(applicationContext).getGraphicsPath());
                        }
                    }else {
                        if(pictureLayout != null) {
                            pictureLayout.setVisibility(View.VISIBLE);
                        }
                        // The picture area is made visible before loading, and the image callback
                        // hides it again if the load fails.
                        ImageLoader.loadImageForPath(StoragePaths.getInstance(applicationContext).appendHeaderSuffix(appName), "graphics", userPic, StoragePaths.getInstance(applicationContext).getGraphicsPath());
                    }
                }
                String tags = cursor.getString(tagsColumn);
                if (CommonUtils.isBlank(tags)) {
                    tagView.setVisibility(View.GONE);
                } else {
                    tagView.setText(tags);
                    tagView.setVisibility(View.VISIBLE);
                }

                // The booking button shows only for an optional visit whose URL is not blank. The
                // URL is kept for onClick.
                if(cursor.getInt(optionalColumn) == 1){
                    optionalLayout.setVisibility(View.VISIBLE);
                    bookingUrl = cursor.getString(bookingUrlColumn);
                    bookOptionalButton.setVisibility(CommonUtils.isBlank(bookingUrl) ? View.GONE : View.VISIBLE);
                }else {
                    optionalLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onClick(final View v) {
                if (v.getId() == R.id.book_optional_btn) {
                    AppUtils.openUrl(bookingUrl, (BaseMtripActivity) getActivity(), -1, true);
                    return;
                }
                if (v.getId() == R.id.rateItBtn) {
                    RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), id);
                    return;
                }
                if(getItemViewType() == 10){
                    return;
                }
                if (id != -2 && id >= 0) {
                    // Updates the trip's current day and period in memory and writes them through
                    // Trip.updateCurrentPosition off the main thread. An unhighlighted row at
                    // position 1 takes the starting point id as poiId, and any other row takes the
                    // id for its position. The dialog opens only after that work finishes, and not
                    // at all if the activity has gone.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            try {
                                Trip trip = getTripHost().getTrip();
                                trip.currentDayNumber = dayNumber;
                                trip.currentPeriod = dayPeriod;
                                Trip.updateCurrentPosition(trip.currentDayNumber,
                                        trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());
                                showGenius = !isHighlighted;
                                if(!isHighlighted && position == 1) {
                                    poiId = getStartingPointId();
                                }else {
                                    poiId = getPositionOfOrder(position);
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            super.onPostExecute(aVoid);
                            if (!isActivityUnavailable()) {
                                VisitDetailDialog.show(getChildFragmentManager(),
                                        isPast, id, "", dayCount);

                            }
                        }
                    }.execute();
                }
            }
        }

        /**
         * Holder for place rows. isToday is set from whether the row's coordinates are valid, and
         * it gates the walking-time estimate.
         */
        final class PoiViewHolder extends DayViewHolder {
            public TextView timeView;
            public TextView titleView;
            public TextView categoryView;
            public TextView cityAreaView;
            public TextView startTimeView;
            public PositionImageView pictureView;
            public View walkIcon;
            public TextView commentView;
            public View startTimeLayout;
            public TextView tagView;
            public ViewGroup thumbLayout;
            public View visitedView;
            public View optionalLayout;
            public View bookOptionalButton;
            public String bookingUrl;

            public PoiViewHolder(final View itemView) {
                super(itemView);
                visitedView = itemView.findViewById(R.id.visitedPoiTV);
                thumbLayout = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
                timeView = (TextView) itemView.findViewById(R.id.poiTimeTV);
                titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
                categoryView = (TextView) itemView.findViewById(R.id.poiCategoryTV);
                cityAreaView = (TextView) itemView.findViewById(R.id.cityAreaTV);
                startTimeView = (TextView) itemView.findViewById(R.id.startTimeTV);
                pictureView = (PositionImageView) itemView.findViewById(R.id.pictureThumbPIV);
                walkIcon = itemView.findViewById(R.id.walkIV);
                commentView = (TextView) itemView.findViewById(R.id.commentTV);
                startTimeLayout = itemView.findViewById(R.id.startTimeLL);
                itemView.setOnClickListener(this);
                commentView.setText(null);
                commentView.setVisibility(View.GONE);
                tagView = (TextView) itemView.findViewById(R.id.tagTV);
                optionalLayout = itemView.findViewById(R.id.is_optional_ll);
                bookOptionalButton = itemView.findViewById(R.id.book_optional_btn);
                bookOptionalButton.setOnClickListener(this);
            }

            @Override
            public final String toString() {
                return titleView != null ? titleView.getText().toString() : super.toString();
            }

            public final void bindCursor(final Cursor cursor) {
                dayCount = cursor.getInt(positionColumn);
                // INVISIBLE keeps the marker's layout space, unlike the GONE used by
                // AccommodationViewHolder.
                visitedView.setVisibility(cursor.getInt(visitedColumn) == 1 ? View.VISIBLE : View.INVISIBLE);
                isPast = cursor.getInt(tripIdColumn);
                isToday = MapUtils.isValidCoordinate(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
                id = cursor.getInt(idColumn);
                dayNumber = cursor.getInt(dayNumberColumn);
                dayPeriod = cursor.getInt(periodTypeColumn);

                thumbLayout.setVisibility(View.VISIBLE);
                PositionImageView pictureThumbPIV = pictureView;
                // A starting point shows the "J" placeholder in the getMtripFont typeface with
                // position -1. Other places show their symbol in the subject font, numbered by
                // orderColumn.
                isHighlighted = cursor.getInt(startingPointColumn) == 1;
                pictureThumbPIV.clipToRound = false;

                int poiPosition = cursor.getInt(orderColumn);
                if (isHighlighted) {
                    pictureThumbPIV.placeholderText = "J";
                    pictureThumbPIV.setTypeface(FontProvider.getMtripFont(getActivity().getApplicationContext()));
                    pictureThumbPIV.setPosition(-1);
                } else {
                    pictureThumbPIV.placeholderText = cursor.getString(symbolColumn);
                    pictureThumbPIV.setTypeface(FontProvider.getMtripSubjectsFont(getActivity().getApplicationContext()));
                    pictureThumbPIV.setPosition(poiPosition);
                }
                ImageLoader.loadImage(pictureThumbPIV, cursor.getString(pictureColumn), cursor.getInt(pictureIdColumn));
                if(cursor.getInt(optionalColumn) == 1){
                    optionalLayout.setVisibility(View.VISIBLE);
                    bookingUrl = cursor.getString(bookingUrlColumn);
                    bookOptionalButton.setVisibility(CommonUtils.isBlank(bookingUrl) ? View.GONE : View.VISIBLE);
                }else {
                    optionalLayout.setVisibility(View.GONE);
                }
                titleView.setText(cursor.getString(nameColumn));

                categoryView.setText(cursor.getString(categoryNameColumn));

                String startTime = cursor.getString(startTimeColumn);
                if (CommonUtils.isBlank(startTime)) {
                    startTimeLayout.setVisibility(View.GONE);
                } else {
                    startTimeLayout.setVisibility(View.VISIBLE);
                    startTimeView.setText(startTime);
                }

                if (isHighlighted) {
                    commentView.setText(null);
                    commentView.setVisibility(View.GONE);
                    tagView.setVisibility(View.GONE);
                } else {
                    // Builds HTML from the colored reservation label and code, then the room type,
                    // then the comments, with <br> between non-empty parts. For example, a code
                    // AB12, no room type and the comment Late gives the label, AB12<br>Late. When
                    // every part is blank the view is hidden.
                    String information = "";
                    String reservationCode = cursor.getString(reservationCodeColumn);
                    if (!CommonUtils.isBlank(reservationCode)) {
                        information = WebHelper.colorText(getString(R.string.Reservation___tow_points_), headerColor) + " " + reservationCode;
                    }

                    String roomType = cursor.getString(roomTypeColumn);
                    if (!CommonUtils.isBlank(roomType)) {
                        if (!CommonUtils.isBlank(information)) {
                            information += "<br>";
                        }
                        information += WebHelper.colorText(getString(R.string.Room_type_tow_points_), headerColor) + " " + roomType;
                    }

                    if (!CommonUtils.isBlank(information)) {
                        information += "<br>";
                    }
                    information += CommonUtils.nullToEmpty(cursor.getString(commentsColumn));

                    if (CommonUtils.isBlank(information)) {
                        commentView.setText(null);
                        commentView.setVisibility(View.GONE);
                    } else {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(AppUtils.fromHtml(information));
                    }
                    String tags = cursor.getString(tagsColumn);
                    if (!CommonUtils.isBlank(tags)) {
                        tagView.setText(tags);
                        tagView.setVisibility(View.VISIBLE);
                    } else {
                        tagView.setVisibility(View.GONE);
                    }
                }
                // municipalityFirst decides which of municipality and city area is tried first.
                // The other one is the fallback, and the view is hidden when both are blank.
                if (municipalityFirst) {
                    String municipality = CommonUtils.nullToEmpty(cursor.getString(municipalityColumn));
                    cityAreaView.setText(municipality);
                    if (CommonUtils.isBlank(municipality)) {
                        String cityArea = CommonUtils.nullToEmpty(cursor.getString(cityAreaColumn));
                        cityAreaView.setText(cityArea);
                        if (CommonUtils.isBlank(cityArea)) {
                            cityAreaView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    String cityArea = CommonUtils.nullToEmpty(cursor.getString(cityAreaColumn));
                    cityAreaView.setText(cityArea);
                    if (CommonUtils.isBlank(cityArea)) {
                        String municipality = CommonUtils.nullToEmpty(cursor.getString(municipalityColumn));
                        cityAreaView.setText(municipality);
                        if (CommonUtils.isBlank(municipality)) {
                            cityAreaView.setVisibility(View.GONE);
                        }
                    }
                }
                // The row's order becomes position, which onClick uses to choose the POI id.
                position = poiPosition;
                timeView.setText("");
                walkIcon.setVisibility(View.INVISIBLE);

                // The estimate is shown only when getPoiLocation returns a location for this
                // order, the row's coordinates are valid, and that location has non-zero latitude
                // and longitude. The MapUtils.metersToDegrees result is truncated to int,
                // formatted by AppUtils.formatDuration and shown as " ~<text>". A blank result
                // keeps the icon hidden.
                org.mapsforge.a.a.a_2 startingPoint = getPoiLocation(poiPosition);
                if(startingPoint != null && isToday) {
                    if(startingPoint.getLatitude() != 0 && startingPoint.getLongitude() != 0) {
                        int minutes = (int) MapUtils.metersToDegrees(startingPoint.b(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn)));

                        String walkTime = AppUtils.formatDuration(minutes, getActivity().getApplicationContext());
                        if (!CommonUtils.isBlank(walkTime)) {
                            timeView.setText(String.format(" ~%s", walkTime));
                            walkIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public final void onClick(final View v) {
                try {
                    if (v.getId() == R.id.book_optional_btn) {
                        AppUtils.openUrl(bookingUrl, (BaseMtripActivity) getActivity(), -1, true);
                        return;
                    }
                    if (id != -2 && id >= 0) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(final Void... params) {
                                try {
                                    Trip trip = getTripHost().getTrip();
                                    trip.currentDayNumber = dayNumber;
                                    trip.currentPeriod = dayPeriod;
                                    Trip.updateCurrentPosition(trip.currentDayNumber,
                                            trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());
                                    showGenius = !isHighlighted;
                                    if(!isHighlighted && position == 1) {
                                        poiId = getStartingPointId();
                                    }else {
                                        poiId = getPositionOfOrder(position);
                                    }
                                } catch (Exception e) {
                                    AppUtils.logException(e, false);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(final Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (!isActivityUnavailable()) {
                                    VisitDetailDialog.show(getChildFragmentManager(),
                                            isPast, id, "", dayCount);

                                }
                            }
                        }.execute();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
        }

        /**
         * Only holds the two text views, which bindViewHolder fills directly.
         */
        final class FreeTextViewHolder extends RecyclerView.ViewHolder {
            public TextView descriptionView;
            public TextView tagView;

            public FreeTextViewHolder(final View itemView) {
                super(itemView);

                descriptionView = (TextView) itemView.findViewById(R.id.descriptionTV);
                tagView = (TextView) itemView.findViewById(R.id.tagTV);
            }

        }
    }

    /**
     * Holder used by updateFooter. It keeps its own column indexes because it reads the cursor
     * directly rather than through ActivityCursorAdapter.
     */
    final class AccommodationViewHolder extends DayViewHolder {
        /**
         * Column indexes looked up by name in bindCursor. They stay 0 until a non-null cursor is
         * bound while the activity is available.
         */
        protected int latitudeColumn;
        protected int longitudeColumn;
        protected int dayNumberColumn;
        protected int orderInViewColumn;
        protected int orderInPeriodColumn;
        protected int categoryNameColumn;
        protected int cityAreaColumn;
        protected int startTimeColumn;
        protected int periodTypeColumn;
        protected int symbolColumn;
        protected int visitedColumn;
        protected int municipalityColumn;
        protected int positionColumn;
        protected int separatorViewColumn;
        protected int hasPoiItemColumn;
        protected int startingPointColumn;
        protected int nameColumn;
        protected int reviewableColumn;
        int commentsColumn;
        int reservationCodeColumn;
        int roomTypeColumn;
        int optionalColumn;
        int bookingUrlColumn;
        int tagsColumn;
        int typeColumn;
        int descriptionColumn;
        int durationColumn;
        int categorySymbolColumn;
        int shareIdColumn;
        int skuColumn;
        int travelTypeColumn;
        int dsIdColumn;
        protected boolean municipalityFirst;
        protected int idColumn;
        protected int tripIdColumn;
        protected int poiIdColumn;
        protected int pictureColumn;
        protected int pictureIdColumn;
        /**
         * One of these two layouts is shown: the specify-accommodation prompt for the placeholder
         * row, and the details for any other row.
         */
        private final View specifyAccoLayout;
        private final View accommodationLayout;
        public View visitedView;
        public ViewGroup thumbLayout;
        public TextView timeView;
        public TextView titleView;
        public TextView categoryView;
        public TextView cityAreaView;
        public TextView startTimeView;
        public PositionImageView pictureView;
        public View walkIcon;
        public TextView commentView;
        public View startTimeLayout;
        public TextView tagView;
        private final View rateButton;

        public AccommodationViewHolder(final View itemView) {
            // This holder shows no walking time, so those views are hidden once here, along with
            // the rate button and the specify prompt.
            super(itemView);

            specifyAccoLayout = itemView.findViewById(R.id.specify_acco_layout);
            accommodationLayout = itemView.findViewById(R.id.accommodation_layout);
            specifyAccoLayout.setVisibility(View.GONE);
            visitedView = itemView.findViewById(R.id.visitedPoiTV);
            thumbLayout = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
            timeView = (TextView) itemView.findViewById(R.id.poiTimeTV);
            titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
            categoryView = (TextView) itemView.findViewById(R.id.poiCategoryTV);
            cityAreaView = (TextView) itemView.findViewById(R.id.cityAreaTV);
            startTimeView = (TextView) itemView.findViewById(R.id.startTimeTV);
            pictureView = (PositionImageView) itemView.findViewById(R.id.pictureThumbPIV);
            walkIcon = itemView.findViewById(R.id.walkIV);
            commentView = (TextView) itemView.findViewById(R.id.commentTV);
            startTimeLayout = itemView.findViewById(R.id.startTimeLL);
            itemView.setOnClickListener(this);
            commentView.setText(null);
            commentView.setVisibility(View.GONE);
            tagView = (TextView) itemView.findViewById(R.id.tagTV);
            rateButton = itemView.findViewById(R.id.rateItBtn);
            rateButton.setVisibility(View.GONE);
            rateButton.setOnClickListener(this);
            timeView.setVisibility(View.GONE);
            walkIcon.setVisibility(View.GONE);
        }

        @Override
        public final String toString() {
            return titleView != null ? titleView.getText().toString() : super.toString();
        }

        /**
         * Reads the row the cursor is already on and never moves it. It returns true for both the
         * placeholder and the detail case. A null cursor skips the lookups and throws at the id
         * read, which updateFooter turns into false.
         */
        public final boolean bindCursor(final Cursor cursor) {
            if(cursor != null && !isActivityUnavailable()) {
                typeColumn = cursor.getColumnIndex("ZTYPE");
                descriptionColumn = cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML");
                durationColumn = cursor.getColumnIndex("ZVISIT_ZVISIT_DURATION");
                categorySymbolColumn = cursor.getColumnIndex("ZCATEGORY_ZSYMBOL");
                shareIdColumn = cursor.getColumnIndex("ZA_ZIDSHARE");
                commentsColumn = cursor.getColumnIndex("ZVISIT_ZCOMMENTS");
                tagsColumn = cursor.getColumnIndex("ZVISIT_ZTAGS");
                reservationCodeColumn = cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE");
                roomTypeColumn = cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM");
                travelTypeColumn = cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE");
                skuColumn = cursor.getColumnIndex("ZGUIDE_SKU");
                idColumn = cursor.getColumnIndex("_id");
                poiIdColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
                nameColumn = cursor.getColumnIndex("ZA_ZNAME");
                pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                categoryNameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
                dayNumberColumn = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
                periodTypeColumn = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
                orderInViewColumn = cursor.getColumnIndex("ZVISIT_ORDER_IN_VIEW");
                latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
                longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
                positionColumn = cursor.getColumnIndex("ZVIS_ZPOSITION");
                orderInPeriodColumn = cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD");
                startingPointColumn = cursor.getColumnIndex("ZPOI_IS_STARTING_POINT");
                separatorViewColumn = cursor.getColumnIndex("ZPOI_IS_SEPARATOR_VIEW");
                hasPoiItemColumn = cursor.getColumnIndex("HAS_POI_ITEM");
                cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
                tripIdColumn = cursor.getColumnIndex("ZIDMTRIP");
                symbolColumn = cursor.getColumnIndex("ZSYMBOL");
                visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
                startTimeColumn = cursor.getColumnIndex("ZVISIT_ZSTART_TIME");
                municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
                pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
                reviewableColumn = cursor.getColumnIndex("ZA_REVIEWABLE");
                optionalColumn = cursor.getColumnIndex("ZVISIT_ZISOPTIONEL");
                bookingUrlColumn = cursor.getColumnIndex("ZVISIT_ZBOOKING_URL");
                dsIdColumn = cursor.getColumnIndex("ZDS_ZIDM");
            }
            id = cursor.getInt(idColumn);
            // Placeholder row: ask the user to specify an accommodation
            if(id == -8){
                specifyAccoLayout.setVisibility(View.VISIBLE);
                accommodationLayout.setVisibility(View.GONE);
                return true;
            }
            specifyAccoLayout.setVisibility(View.GONE);
            accommodationLayout.setVisibility(View.VISIBLE);
            boolean hasReviewItem = cursor.getInt(reviewableColumn) == 1;
            rateButton.setVisibility(hasReviewItem ? View.VISIBLE : View.GONE);
            dayCount = cursor.getInt(positionColumn);
            // GONE here means an unvisited row takes no space for the marker.
            visitedView.setVisibility(cursor.getInt(visitedColumn) == 1 ? View.VISIBLE : View.GONE);
            isPast = cursor.getInt(tripIdColumn);
            isToday = MapUtils.isValidCoordinate(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
            dayNumber = cursor.getInt(dayNumberColumn);
            dayPeriod = cursor.getInt(periodTypeColumn);

            thumbLayout.setVisibility(View.VISIBLE);
            PositionImageView pictureThumbPIV = pictureView;
            isHighlighted = cursor.getInt(startingPointColumn) == 1;
            pictureThumbPIV.clipToRound = false;

            // The order number here comes from ZVISIT_ORDER_IN_VIEW, and that column also sets
            // position at the end.
            int poiPosition = cursor.getInt(orderInViewColumn);
            if (isHighlighted) {
                pictureThumbPIV.placeholderText = "J";
                pictureThumbPIV.setTypeface(FontProvider.getMtripFont(getActivity().getApplicationContext()));
                pictureThumbPIV.setPosition(-1);
            } else {
                pictureThumbPIV.placeholderText = cursor.getString(symbolColumn);
                pictureThumbPIV.setTypeface(FontProvider.getMtripSubjectsFont(getActivity().getApplicationContext()));
                pictureThumbPIV.setPosition(poiPosition);
            }
            ImageLoader.loadImage(pictureThumbPIV, cursor.getString(pictureColumn), cursor.getInt(pictureIdColumn));
            titleView.setText(cursor.getString(nameColumn));

            // The category is shown only for shared items whose ZTYPE is not accommodation;
            // otherwise the view is hidden.
            if (!"accommodation".equalsIgnoreCase(cursor.getString(typeColumn)) && cursor.getInt(shareIdColumn) > 0) {
                categoryView.setText(cursor.getString(categoryNameColumn));
            } else {
                categoryView.setVisibility(View.GONE);
            }
            String startTime = cursor.getString(startTimeColumn);
            if (CommonUtils.isBlank(startTime)) {
                startTimeLayout.setVisibility(View.GONE);
            } else {
                startTimeLayout.setVisibility(View.VISIBLE);
                startTimeView.setText(startTime);
            }

            if (isHighlighted) {
                commentView.setText(null);
                commentView.setVisibility(View.GONE);
                tagView.setVisibility(View.GONE);
            } else {
                // Same reservation, room type and comments markup as PoiViewHolder, built with the
                // same headerColor labels.
                String information = "";
                String reservationCode = cursor.getString(reservationCodeColumn);
                if (!CommonUtils.isBlank(reservationCode)) {
                    information = WebHelper.colorText(getString(R.string.Reservation___tow_points_), headerColor) + " " + reservationCode;
                }

                String roomType = cursor.getString(roomTypeColumn);
                if (!CommonUtils.isBlank(roomType)) {
                    if (!CommonUtils.isBlank(information)) {
                        information += "<br>";
                    }
                    information += WebHelper.colorText(getString(R.string.Room_type_tow_points_), headerColor) + " " + roomType;
                }

                if (!CommonUtils.isBlank(information)) {
                    information += "<br>";
                }
                information += CommonUtils.nullToEmpty(cursor.getString(commentsColumn));

                if (CommonUtils.isBlank(information)) {
                    commentView.setText(null);
                    commentView.setVisibility(View.GONE);
                } else {
                    commentView.setVisibility(View.VISIBLE);
                    commentView.setText(AppUtils.fromHtml(information));
                }
                String tags = cursor.getString(tagsColumn);
                if (!CommonUtils.isBlank(tags)) {
                    tagView.setText(tags);
                    tagView.setVisibility(View.VISIBLE);
                } else {
                    tagView.setVisibility(View.GONE);
                }
            }
            // Shows the first non-blank of municipality and city area, in the order
            // municipalityFirst gives, and hides the view when both are blank.
            if (municipalityFirst) {
                String municipality = CommonUtils.nullToEmpty(cursor.getString(municipalityColumn));
                if (CommonUtils.isBlank(municipality)) {
                    String cityArea = CommonUtils.nullToEmpty(cursor.getString(cityAreaColumn));
                    if (CommonUtils.isBlank(cityArea)) {
                        cityAreaView.setVisibility(View.GONE);
                    } else {
                        cityAreaView.setText(cityArea);
                    }
                } else {
                    cityAreaView.setText(municipality);
                }
            } else {
                String cityArea = CommonUtils.nullToEmpty(cursor.getString(cityAreaColumn));
                if (CommonUtils.isBlank(cityArea)) {
                    String municipality = CommonUtils.nullToEmpty(cursor.getString(municipalityColumn));
                    if (CommonUtils.isBlank(municipality)) {
                        cityAreaView.setVisibility(View.GONE);
                    } else {
                        cityAreaView.setText(municipality);
                    }
                } else {
                    cityAreaView.setText(cityArea);
                }
            }
            position = poiPosition;
            return true;
        }

        @Override
        public final void onClick(final View v) {
            try {
                if (v.getId() == R.id.rateItBtn) {
                    RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), id);
                    return;
                }
                if (id != -2) {
                    if(id == -8){
                        getTripHost().saveSelectedTab();
                        PlaceListDialog.open(getChildFragmentManager());
                    }else if (id >= 0) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(final Void... params) {
                                try {
                                    Trip trip = getTripHost().getTrip();
                                    trip.currentDayNumber = dayNumber;
                                    trip.currentPeriod = dayPeriod;
                                    Trip.updateCurrentPosition(trip.currentDayNumber,
                                            trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());
                                } catch (Exception e) {
                                    AppUtils.logException(e, false);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(final Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (!isActivityUnavailable()) {
                                    VisitDetailDialog.show(getChildFragmentManager(), isPast, id, "", dayCount);
                                }
                            }
                        }.execute();
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
    }

    /**
     * Lists the related-place entries of one activity row inside its LinearListView.
     */
    final class TravelRowAdapter extends ArrayAdapter<String> {

        private TravelRowAdapter(final List<String> list) {
            super(getActivity().getApplicationContext(), R.layout.trip_activity_fragment_travel_row, list);
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            TravelRowHolder.Views views;
            // Views are inflated only when none is reused, and each is tagged with its holder. The
            // click listener is bound to that holder and reads its fields when clicked, so it
            // follows whatever entry was bound last.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.trip_activity_fragment_travel_row, parent, false);
                views = new TravelRowHolder.Views(convertView);
                convertView.setTag(views);
                convertView.setOnClickListener(new TravelRowClickListener(this, views));
            } else {
                views = (TravelRowHolder.Views) convertView.getTag();
            }

            String rowValue = getItem(position);
            // An entry has six ##-separated fields: id at 0, title at 1, subtitle at 2 and sort
            // order at 4. Any other count leaves a reused row showing its previous entry, and
            // since split drops trailing empty fields, an entry ending in ## counts fewer than
            // six. A non-numeric id or sort order throws out of getView.
            String[] split = rowValue.split("##");
            if(split != null && split.length == 6){
                views.itemId = Integer.valueOf(split[0]);
                views.position = position;
                views.sortOrder = Integer.valueOf(split[4]);
                views.subtitleView.setText(split[2]);
                views.titleView.setText(split[1]);
            }
            return convertView;
        }
    }

    /**
     * Shows the pictures of one activity row. Each holder's size depends on the item count at the
     * moment its view is created.
     */
    final class PictureTravelAdapter extends ArrayAdapter<String> {

        private final int typeFirst = 1;
        private final int typeSecond = 2;
        private final int typeThird = 3;
        private final int typeFourth = 4;

        private PictureTravelAdapter(final List<String> list) {
            super(getActivity().getApplicationContext(), R.layout.trip_activity_fragment_picture_travel_row, list);
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            PictureViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.trip_activity_fragment_picture_travel_row, parent, false);
                // getCount() is captured when the view is created, so a reused view keeps the size
                // chosen then.
                viewHolder = new PictureViewHolder(convertView, getCount());
                convertView.setTag(viewHolder);
                convertView.setOnClickListener(new PictureClickListener(this, viewHolder));
            } else {
                viewHolder = (PictureViewHolder) convertView.getTag();
            }

            String rowValue = getItem(position);
            if(rowValue != null){
                // An entry has five ##-separated fields: item type, the image value given to
                // loadImageWithCache, day, a value passed on with null turned into "", and a
                // numeric id. Other counts leave the view unchanged, and numeric fields that do
                // not parse throw.
                String[] split = rowValue.split("##");
                if(split != null && split.length == 5){
                    viewHolder.itemType = Integer.valueOf(split[0]);
                    viewHolder.itemDay = Integer.valueOf(split[2]);
                    viewHolder.itemPosition = position;
                    ImageLoader.loadImageWithCache(viewHolder.userPic, split[1], Integer.valueOf(split[4]), CommonUtils.nullToEmpty(split[3]));
                }
            }
            return convertView;
        }
    }

    /**
     * Holds one picture view plus the type, day and position of its entry, which the click
     * listener reads.
     */
    final class PictureViewHolder extends RecyclerView.ViewHolder {
        private final PositionImageView userPic;
        public int itemType;
        public int itemPosition;
        public int itemDay;

        public PictureViewHolder(final View itemView, final int count) {
            super(itemView);
            userPic = (PositionImageView) itemView.findViewById(R.id.userPic);
            ViewGroup.LayoutParams layoutParams = userPic.getLayoutParams();
            // Height is a third of the screen height. A single picture spans the full width, while
            // several leave a dip_margin_left_nav margin on each side; for example, a 1,080 px
            // width with a 32 px margin gives 1,016 px.
            layoutParams.height = activityHelper.screenHeight / 3;
            if(count == 1){
                layoutParams.width = activityHelper.screenWidth;
            }else {
                layoutParams.width = activityHelper.screenWidth - getResources().getDimensionPixelSize(R.dimen.dip_margin_left_nav) * 2;
            }
        }
    }
}
