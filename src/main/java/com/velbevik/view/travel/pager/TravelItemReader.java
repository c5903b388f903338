/*
 * RecyclerView adapter that binds each row of a destinations cursor to one row layout. All values
 * a row's click handlers need are read into finals while the cursor is still on that row, because
 * the cursor is shared and moves on to other rows. The adapter owns its cursor: swapCursor closes
 * the one it replaces, and release drops the cursor, menu, context and listener together. Clicks
 * resolve the listener field at click time, so after release they do nothing.
 */
package com.velbevik.view.travel.pager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.AppConstants;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.travel.AccommodationDialog;
import com.velbevik.view.loader.AsyncCursorResultLoader.LoaderResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voyage timeline of GuideVoyageActivity: one row per destination of the main voyage, read from
 * AppConstants.queryDestinations (name, arrival/departure times, the guides and maps of the stop).
 * A row's Guide and Map buttons, or the row itself, open the stop's guide (VoyageItem); a cruise
 * row's Map opens the map of its ports (the ports ZDS_ZTRIPGEOPOINT reads for it); a transport row
 * opens its detail. Clicks go to the screen through ItemListener.
 */
public class TravelItemReader extends RecyclerView.Adapter<TravelItemReader.RowHolder> {

    /** What the timeline asks of its screen. */
    public interface ItemListener {
        /**
         * Gets the row's ZIDLOCAL string and its ZDS_ZIDM number, read when the row was bound.
         */
        void onTransportDetail(String date, int transport);

        void onTripClick(int voyageId, int voyIdOnlineRef, int cruiseId, int guideId, int voyiPlan,
                         boolean discountMd, int day, String tripId);

        void onCityInfoClick(int voyageId);

        void onSurveyRequested();

        void onAbortRequested();

        void onMoreClick(int index);

        void onShoreTrips(int guideId, String query);

        void onShoreTripsByName(String name, int guideId);

        void setTextColors(ColorStateList state);

        void onCruiseItinerary(int cruiseId);

        void onVoyageShare(String sharedTitle, String sharedUrl, int guideId);

        void onMenuItemClick(VoyageMenuItem menu);

        void onVoyageClick(View v, VoyageItem event);

        void onDetailClick(View v, DetailInfo event);

        void onCityClick(View v, CityItem event, int guideId);

        int getHeaderHeight();

        void onMapPointClick(org.mapsforge.a.a.a_2 p);
    }

    /**
     * A stop of the voyage as the click handlers need it: its guides (SKUs) and the one to open,
     * day and step, destination and transport keys, whether it is the voyage's main stop or a shore
     * trip, and the "_#_"-joined guide and map links offered when it has several guides.
     */
    public abstract static class TravelRow {
        /**
         * The guide SKUs split from ZDS_GUIDE_SKU_LIST on "_#_", or an empty array when the column
         * is blank.
         */
        public String[] cities;
        /**
         * The first SKU, or null when there is none.
         */
        public String city;
        public int dayPk;
        /**
         * Set to the adapter position the row was bound at, not to a database key.
         */
        public int stepPk;
        public int transportationPk;
        public int voyageCityPk;
        public boolean mainCity;
        public boolean shoreTrip;
        public String guideLink;
        public String mapLink;
        public String bookingKey;
        public String style;
        /** The kind of timeline row the stop was read from (0 for a destination row). */
        public int itemViewType;

        public final int getItemViewType() {
            return itemViewType;
        }

        /** True when the stop has no guide of its own (no city but "ghost_city" entries). */
        public final boolean isGhostCity() {
            if ("ghost_city".equalsIgnoreCase(city)) {
                return true;
            }
            // A null array with a city that is not "ghost_city" counts as a real stop, while an
            // empty array falls through to true.
            if (cities == null) {
                return false;
            }
            for (String c : cities) {
                // Blank entries are skipped. For example, {"", "ghost_city"} gives true and
                // {"ghost_city", "x"} gives false.
                if (!CommonUtils.isEmpty(c) && !"ghost_city".equalsIgnoreCase(c)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A stop opened from its card or its Guide/Map buttons. */
    public static final class VoyageItem extends TravelRow {
    }

    /** A city of a stop opened from a city row. */
    public static final class CityItem extends TravelRow {
    }

    /** A stop opened from its detail row. */
    public static final class DetailInfo extends TravelRow {
    }

    /** The header notes of the current day, emptied when the timeline is. */
    public static final class DayNotes {
        /**
         * May be null, and clear then does nothing.
         */
        private final TextView notesView;

        public DayNotes(TextView notesView) {
            this.notesView = notesView;
        }

        public void clear() {
            if (notesView != null) {
                notesView.setText("");
            }
        }
    }

    /**
     * Looks its four views up once, when the holder is created, and keeps them for every later
     * bind.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView datesView;
        final View guideButton;
        final View mapButton;

        RowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titleTV);
            datesView = (TextView) itemView.findViewById(R.id.datesTV);
            guideButton = itemView.findViewById(R.id.guideRL);
            mapButton = itemView.findViewById(R.id.mapRL);
        }
    }

    /**
     * Owned by the adapter: whichever cursor it replaces is closed in swapCursor.
     */
    private Cursor cursor;
    private VoyageMenu voyageMenu;
    private Context context;
    /**
     * Read when a click happens, not when a row is bound, so release turns later clicks into
     * no-ops.
     */
    private ItemListener listener;

    public TravelItemReader(Cursor cursor, VoyageMenu voyageMenu, Context context, ItemListener listener) {
        this.cursor = cursor;
        this.voyageMenu = voyageMenu;
        this.context = context;
        this.listener = listener;
    }

    /** A new load of the timeline: its rows and its voyage. */
    public final void updateResult(LoaderResult<VoyageMenu> result) {
        // The menu is stored before the swap, so by the time notifyDataSetChanged runs,
        // getVoyageMenu already matches the new rows.
        voyageMenu = result.data;
        swapCursor(result.cursor);
    }

    /** Shows other rows (none with null); the previous cursor is closed. */
    public final void swapCursor(Cursor newCursor) {
        // Passing the current cursor again neither closes it nor refreshes, which keeps the cursor
        // in use from being closed under the list.
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        if (old != null) {
            // The old cursor is closed only after the field points to the new one, so no bind can
            // reach a closed cursor through the field.
            AppUtils.closeCursor(old);
        }
        notifyDataSetChanged();
    }

    /** Forgets the rows before the timeline is loaded anew. */
    public final void reset() {
        swapCursor(null);
    }

    /** Drops the rows, the screen and its listener. */
    public final void release() {
        swapCursor(null);
        voyageMenu = null;
        listener = null;
        context = null;
    }

    /** The timeline has no collapsed state: the header always follows the list. */
    public final boolean isCollapsed() {
        return false;
    }

    public final VoyageMenu getVoyageMenu() {
        return voyageMenu;
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, as does a null one.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, whatever the view type.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // If the position cannot be reached, the holder keeps whatever it showed before.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        // A row counts as transport when its type is non-blank and not "accommodation" in any
        // letter case. For example, "Plane" is transport, while "ACCOMMODATION" or null is not.
        final String transportType = string("ZDS_TRANSPORT_TYPE");
        final boolean isTransport = !CommonUtils.isBlank(transportType)
                && !"accommodation".equalsIgnoreCase(transportType);
        String name = string("ZDS_ZNAME");
        // a stop with no guide or translation keeps its own name (ZDESTINATIONS.ZNAME)
        name = CommonUtils.isBlank(name) ? string("ZDS_ZNAME2") : name;
        // The built transport title is used only when both name columns are blank, the row is
        // transport and a context is still held. Otherwise the name, possibly null, is shown.
        holder.titleView.setText(CommonUtils.isBlank(name) && isTransport && context != null ? transportTitle(transportType) : name);
        holder.datesView.setText(context != null ? AppConstants.formatArrivalDeparture(cursor, context) : "");

        // Must run while the cursor sits on this row, since readItem reads the same current row.
        final VoyageItem item = readItem(position);
        // a transport's detail is read by its local id, or else by its id (ZDESTINATIONS.zidmtrip)
        final String transportId = string("ZIDLOCAL");
        final int transportPk = integer("ZDS_ZIDM");
        final int rowPk = integer("_id");
        final boolean hasGuides = !CommonUtils.allBlank(item.cities);
        // The cruise id counts only when ZDS_ZTRIPGEOPOINT is non-blank. For example, a blank
        // geopoint with ZDS_CRUISEID 5 gives 0, and the map button then behaves as for a plain
        // stop.
        final int cruiseId = CommonUtils.isBlank(string("ZDS_ZTRIPGEOPOINT")) ? 0 : integer("ZDS_CRUISEID");

        holder.guideButton.setVisibility(hasGuides ? View.VISIBLE : View.GONE);
        // The map button shows for a stop with guides or for a cruise row, and the guide button
        // only with guides.
        holder.mapButton.setVisibility(hasGuides || cruiseId > 0 ? View.VISIBLE : View.GONE);
        View.OnClickListener openStop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVoyageClick(v, item);
                }
            }
        };
        holder.guideButton.setOnClickListener(openStop);
        // On a cruise row the map button opens the cruise itinerary instead of the stop.
        holder.mapButton.setOnClickListener(cruiseId <= 0 ? openStop : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCruiseItinerary(cruiseId);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Only non-transport rows query the database, and the query runs on the thread
                // handling the click. A non-null JSON string means the row is an accommodation.
                String acco = isTransport ? null : accommodation(v.getContext(), rowPk);
                if (isTransport) {
                    listener.onTransportDetail(transportId, transportPk);
                } else if (acco != null) {
                    // The view's context is cast to FragmentActivity to reach its fragment
                    // manager, so the list must live in one.
                    AccommodationDialog.newInstance(((FragmentActivity) v.getContext()).getSupportFragmentManager(), acco);
                } else {
                    listener.onVoyageClick(v, item);
                }
            }
        });
    }

    /**
     * A transport row has no name: it is titled, as its share is, "Flight to" or "Transportation to"
     * its arrival city or place, or else by the place it starts from (a car rental with no drop-off).
     */
    private String transportTitle(String transportType) {
        // Gets the arrival from ZARRIVAL_CITY, falling back to ZVISITS' arrival_airport, and keeps
        // the departure_airport. For example, with a blank column, type "Plane" and ZVISITS
        // {"arrival_airport":"OSL"}, the title is the Flight_to text, a space and "OSL".
        String arrival = string("ZARRIVAL_CITY");
        String departure = null;
        try {
            // A null ZVISITS becomes "", which is not valid JSON, so the catch runs and the
            // arrival keeps the column value.
            JSONObject transport = new JSONObject(CommonUtils.nullToEmpty(string("ZVISITS")));
            arrival = CommonUtils.isBlank(arrival) ? transport.optString("arrival_airport") : arrival;
            departure = transport.optString("departure_airport");
        } catch (JSONException e) {
            AppUtils.logException(e, false);
        }
        if (CommonUtils.isBlank(arrival)) {
            // With no arrival the title is just the departure, with no prefix, or "" when that is
            // missing too.
            return CommonUtils.nullToEmpty(departure);
        }
        // "Plane" in any letter case picks Flight_to, and every other transport type picks
        // Transportation_to.
        return context.getString("Plane".equalsIgnoreCase(transportType) ? R.string.Flight_to : R.string.Transportation_to)
                + " " + arrival;
    }

    /** The stop of the current row. */
    private VoyageItem readItem(int position) {
        // For example, ZDS_GUIDE_SKU_LIST "a_#_b" gives cities {"a","b"} and city "a".
        VoyageItem item = new VoyageItem();
        String skus = string("ZDS_GUIDE_SKU_LIST");
        item.cities = CommonUtils.isBlank(skus) ? new String[0] : skus.split("_#_");
        item.city = item.cities.length > 0 ? item.cities[0] : null;
        item.dayPk = integer("ZDS_ZDAY");
        item.stepPk = position;
        item.transportationPk = integer("ZDS_ZIDM");
        item.voyageCityPk = integer("_id");
        // Only a stored value of exactly 1 marks the main stop.
        item.mainCity = integer("ZDS_ZMAINTRIP") == 1;
        // Any positive cruise id marks a shore trip, even when the map button ignored the id for
        // want of geopoints.
        item.shoreTrip = integer("ZDS_CRUISEID") > 0;
        item.guideLink = string("ZDS_GUIDE_LIST");
        item.mapLink = string("ZDS_GUIDE_MAP_LIST");
        item.style = string("ZVOYAGE_ZTRAVELTYPE");
        return item;
    }

    /** The JSON an accommodation's row keeps (its import), or null for another row. */
    private static String accommodation(Context context, int rowPk) {
        // The primary key is an int, so the query text is a plain number. The query gives no row,
        // and so null, when that row is not flagged as an accommodation.
        Cursor c = MtripDao.getInstance(context).rawQuery("select zvisits from ZDESTINATIONS where ZISACCOMMODATION = 1 and z_pk = " + rowPk, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The cursor is closed on every path, including when moveToFirst or getString throws.
            c.close();
        }
    }

    /**
     * A missing column (index -1) or an SQL NULL both give null.
     */
    private String string(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * A missing column or an SQL NULL both give 0, the same as a stored zero.
     */
    private int integer(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }
}
