/*
 * Shows a list of points of interest from a cursor that a loader queries off the main thread,
 * using a MapPointQuery each subclass builds. onCreate reads the subject id, symbol and category
 * count from the arguments, onCreateView builds the list, onActivityCreated starts loader 0, and
 * onLoadFinished wraps the cursor in a new PoiCursorAdapter. The isScrolling flag is shared by the
 * scroll listener, the loader callbacks, the adapter and the compass code. While it is true, no
 * compass updates are made and the fragment reports itself suspended. Subclasses supply the
 * location flag, the query and what a row click opens.
 */
package com.velbevik.view.fragment.poi.list.base;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.MapPointQuery;
import com.velbevik.model.Trip;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.settings.LocationHolder;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.LocationAwareFragment;
import com.velbevik.view.fragment.browse.BrowseUtils;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.util.Calendar;
import java.util.Date;

public abstract class BasePoiListFragment extends LocationAwareFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set to the creation time in onCreate and cleared in onDestroy.
     */
    public Date lastUpdated;
    /**
     * Read from the KY_CURRENT_SUBJECT argument and passed to the query as its subject filter.
     */
    protected int subjectId;
    /**
     * Read from the ZCATEGORY_COUNT argument; when it is 1 or less, rows hide their category line.
     */
    protected int categoryCount;
    private StickyListHeadersRecyclerGridView listView;
    private LayoutInflater inflater;
    private int lightGreyColor;
    private int mainColor;
    private boolean useImperial;
    /**
     * Used as placeholder text on row photos; read from the SUBJECT_SYMBOLE argument.
     */
    private String subjectSymbol;
    /**
     * Taken once from isLocationEnabled in onActivityCreated; row binding shows a compass only
     * when it is true.
     */
    private boolean hasLocation;
    private SparseBooleanArray selectedPositions;
    /**
     * Written on the loader thread from the main trip's dbId, then compared by bind against each
     * row's trip column.
     */
    private int currentUserId;
    private final boolean nearbyMode;
    /**
     * Starts true, so no compass update runs before the first load; onLoadFinished clears it and
     * the scroll listener and swapCursor set it again.
     */
    private boolean isScrolling;

    /**
     * Called from a row click with that row's id and its cursor position.
     */
    abstract void openSubject(int kyPoi, int position);

    public BasePoiListFragment() {
        this.nearbyMode = true;
        selectedPositions = new SparseBooleanArray();
        this.isScrolling = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.recycler_view_layout, container, false);
        listView = (StickyListHeadersRecyclerGridView) rootView.findViewById(R.id.recyclerViewList);
        // Configures the list for this fragment's grid before any adapter is attached.
        UtilsRecyclerView.setup(listView, getActivity().getApplicationContext(), true, 2);
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than idle (dragging or settling) counts as scrolling and pauses
                // compass redraws.
                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        };
        listView.removeOnScrollListener(scrollListener);
        listView.addOnScrollListener(scrollListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured before the loader starts, so a subclass flag that changes later does not affect
        // rows bound from this value.
        this.hasLocation = isLocationEnabled();
        // Loader id 0 must match the destroyLoader(0) call in onDestroy; the loader manager then
        // calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onLocationResult(int locationSource, int connectionStatus, Location location) {

        super.onLocationResult(locationSource, connectionStatus, location);
        // Stores the newest fix in the shared holder, which isSuspended and the location-based
        // subclass read.
        LocationHolder.getInstance().location = location;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A result may arrive after the activity or view is gone; it is then ignored.
        if (isActivityUnavailable() || listView == null) {
            return;
        }

        // Each result gets a fresh adapter rather than a swapped cursor, and clearing isScrolling
        // lets compass updates start.
        listView.setAdapter(new PoiCursorAdapter(cursor));
        isScrolling = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if (isActivityUnavailable() || listView == null) {
            return;
        }
        // Detaches the adapter so the list stops reading a cursor the loader is about to release.
        listView.setAdapter(null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops loader 0 and then drops the references this fragment holds.
        getLoaderManager().destroyLoader(0);
        selectedPositions = null;
        lastUpdated = null;

        if (listView != null) {
            listView.release();
        }
        listView = null;
        subjectSymbol = null;
        inflater = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The application context is used for colour and settings lookups, so no activity context
        // is kept in them.
        Context context = getActivity().getApplicationContext();
        lightGreyColor = AppUtils.getColor(context, R.color.TGLightGreyColor);
        mainColor = AppUtils.getColor(context, R.color.mainColor);

        Bundle arguments = getArguments();
        // With no arguments, the subject id and category count stay 0 and the symbol stays null.
        if (arguments != null) {
            subjectSymbol = arguments.getString("SUBJECT_SYMBOLE");
            categoryCount = arguments.getInt("ZCATEGORY_COUNT");
            subjectId = arguments.getInt("KY_CURRENT_SUBJECT");
        }
        useImperial = AppSettings.isMetricDistance(context);
        lastUpdated = Calendar.getInstance().getTime();
    }

    @Override
    public final void onOrientationChanged(float azimuth) {

        // Rotating compasses during a scroll or while hidden is skipped to avoid redrawing rows
        // that are moving.
        if (isScrolling || !isVisible()) {
            return;
        }
        final int first = listView.getFirstVisiblePosition();
        // Visible positions are adapter positions, while children are indexed from 0 at the first
        // visible row.
        int last = listView.getLastVisiblePosition();
        
        // Widens the range by one when that still fits the child count. For example, first 0, last
        // 3 and 5 children give last 4, so child index 4 is also updated.
        last = last + 1 < listView.getChildCount() ? last + 1 : last;
        
        for (int i = first; i <= last; i++) {
            int childIndex = i - first;
            // Stops at the end of the attached children, or as soon as scrolling starts or the
            // fragment is hidden during the loop.
            if (childIndex >= listView.getChildCount() || isScrolling || !isVisible()) {
                break;
            }
            View v = listView.getChildAt(childIndex);
            Object tag = v.getTag();
            // Only rows tagged with a PoiViewHolder are updated; the holder constructor sets that
            // tag.
            if (tag != null && tag instanceof PoiCursorAdapter.PoiViewHolder) {
                PoiCursorAdapter.PoiViewHolder viewHolder = (PoiCursorAdapter.PoiViewHolder) tag;
                if (viewHolder.compassView != null) {
                    // Rows without a valid coordinate get an invisible compass instead of a
                    // meaningless direction.
                    if (MapUtils.isValidCoordinate(viewHolder.latitude, viewHolder.longitude)) {
                        viewHolder.compassView.setNorthOrientation(getDistance(viewHolder.latitude, viewHolder.longitude, azimuth));
                        viewHolder.compassView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.compassView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    public abstract boolean isLocationEnabled();

    @Override
    public final boolean isSuspended() {
        // Suspended while location is off, no fix has been stored yet, or the list is scrolling.
        return !isLocationEnabled()
                || LocationHolder.getInstance().location == null
                || isScrolling;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new AsyncCursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                // Runs on the loader's background thread, so the database work stays off the main
                // thread.
                return queryCursor();
            }

            private Cursor queryCursor() {
                try {
                    // The main trip is looked up on each load, so visited markers follow the
                    // current main trip.
                    currentUserId = Trip.getMainTrip(getDatabase()).dbId;
                    // The result of createQuery is used directly. A null query, as when a subclass
                    // has no fix, throws inside this try and ends as a null cursor.
                    return AppUtils.ensureCursor(createQuery()
                            .query(null, subjectId, null, null, null, getDatabase(), -1, null,
                                    1,
                                    null,
                                    -1, null,
                                    null, -1, false));
                } catch (Exception e) {
                    // A failed load is logged and delivers a null cursor; the adapter copes with
                    // that because bindColumns skips a null cursor.
                    AppUtils.logException(e, false);
                    // An error occurred while loading data
                    return null;
                }
            }
        };
    }

    /**
     * Builds the query for the current load; the loader calls it on a background thread.
     */
    protected abstract MapPointQuery createQuery();

    /**
     * A mutable pair of a pending flag and a category id.
     */
    public static final class PageState {
        public boolean pending = false;
        public int categoryId;
    }

    /**
     * Binds one cursor row per list item to a PoiViewHolder, choosing a layout with or without a
     * picture for each row.
     */
    final class PoiCursorAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {

        /**
         * Column indices come from bindColumns for the current cursor; a name the cursor lacks
         * gives -1.
         */
        private int idColumn;
        private int municipalityColumn;
        private int pictureColumn;
        private int nameColumn;
        private int ratingColumn;
        private int categoryNameColumn;
        private int distanceColumn;
        private int latitudeColumn;
        private int longitudeColumn;
        private int priceRangeColumn;
        private int usedInTripColumn;
        private int cityAreaColumn;
        private int favoriteColumn;
        private int visitedColumn;
        private int tripColumn;
        private int pictureIdColumn;
        private int hasYelpColumn;
        private final boolean showDistance;

        @Override
        protected final long getItemIdFromCursor(Cursor cursor) {
            // Every row reports id 0.
            return 0;
        }

        public PoiCursorAdapter(Cursor c) {
            super(c, 1);
            bindColumns(c);
            GuideCache appSettings2 = GuideCache.get(getActivity().getApplicationContext());
            // The city-area filter setting is passed to BrowseUtils.bindCursorText, which fills
            // the city-area line of each row.
            showDistance = appSettings2.cityAreaFilter;
        }

        private void bindColumns(Cursor cursor) {

            // A null cursor leaves the previous indices in place; they start at 0.
            if (cursor == null) {
                return;
            }
            idColumn = cursor.getColumnIndex("_id");
            municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
            categoryNameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            distanceColumn = cursor.getColumnIndex("ZA_ZDISTANCE");
            latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
            longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
            priceRangeColumn = cursor.getColumnIndex("ZA_ZPRICERANGE");
            usedInTripColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
            cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
            favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
            visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
            tripColumn = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
            pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            hasYelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
        }

        @Override
        public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // No header view holder is created.
            return null;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates from the application context rather than the parent's context.
            LayoutInflater inflater = (LayoutInflater) getActivity().
                    getApplicationContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;
            // Type 1010 comes from getItemViewType for rows with a picture and selects the picture
            // layout; any other type gets the layout without a picture.
            if (viewType == 1010) {
                view = inflater.inflate(R.layout.guide_browser_list_activity_row_new, parent, false);
                return new PoiViewHolder(view);
            }
            view = inflater.inflate(R.layout.guide_browser_list_activity_row_new_no_picture, parent, false);
            return new PoiViewHolder(view);
        }

        /**
         * Binds from getItem(position), not from the cursor argument, so the holder reads the row
         * at that adapter position.
         */
        @Override
        public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, final int position) {

            getClass().getName();
            new EmptyHolder((byte) 0);
            ((PoiViewHolder) viewHolder).bind((Cursor) getItem(position));
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        }

        /**
         * Reads the picture id of the row: "abc" gives 1010, while a blank value or any exception
         * while reading gives 1001.
         */
        @Override
        public final int getItemViewType(int position) {
            try {
                Cursor c = (Cursor) getItem(position);
                String mediaId = c.getString(pictureColumn);
                if (!CommonUtils.isBlank(mediaId)) {
                    return 1010;
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            return 1001;
        }

        @Override
        public final Cursor swapCursor(Cursor newCursor) {

            // Indices are rebound before the swap so they already match the new cursor when rows
            // bind. Setting isScrolling pauses compass updates until the list is idle again.
            bindColumns(newCursor);
            isScrolling = true;
            return super.swapCursor(newCursor);
        }

        private final class PoiViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            /**
             * Set by bind together with position, and sent to openSubject on click.
             */
            public int poiId;
            public final TextView distanceView;
            public TextView cityAreaView;
            private final View separatorView;
            public final TextView titleView;
            public RatingTextView ratingView;
            public final TextView addressView;
            public PriceIconTextView priceView;
            public final PositionImageView photoView;
            public final ViewGroup thumbLayout;
            public final TextView visitedView;
            public TextView favoriteView;
            public TextView useInTripView;
            /**
             * Kept from bind so onOrientationChanged can re-aim the compass without reading the
             * cursor again.
             */
            public double latitude;
            public double longitude;
            protected int position;

            private final CompassView compassView;

            public PoiViewHolder(View view) {
                super(view);
                // The tag lets onOrientationChanged find this holder from a child view.
                view.setTag(this);

                cityAreaView = (TextView) view.findViewById(R.id.cityAreaTV);
                separatorView = view.findViewById(R.id.separatorPointTV);
                distanceView = (TextView) view.findViewById(R.id.poiDistanceTV);
                titleView = (TextView) view.findViewById(R.id.poiTitleTV);
                ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
                addressView = (TextView) view.findViewById(R.id.poiAdressTV);
                priceView = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
                thumbLayout = (ViewGroup) view.findViewById(R.id.poiThumbRL);
                favoriteView = (TextView) view.findViewById(R.id.favoriteIV);
                useInTripView = (TextView) view.findViewById(R.id.useInTripIV);
                photoView = (PositionImageView) view.findViewById(R.id.photoIV);
                if (photoView != null && thumbLayout != null) {
                    photoView.setVisibility(View.VISIBLE);
                    // Each thumbnail is the screen height divided by the grid column count; for
                    // example, 1920 with 2 columns gives 960 pixels.
                    int height = AppSettings.getInstance(view.getContext()).screenHeight / UiHelper.getGridColumnCount(view.getContext());
                    photoView.getLayoutParams().height = height;
                    thumbLayout.getLayoutParams().height = height;
                }

                visitedView = (TextView) view.findViewById(R.id.checkVisiteIV);
                compassView = (CompassView) view.findViewById(R.id.compassCV);
                // The compass stays hidden until bind or an orientation update decides it has a
                // valid target.
                compassView.setVisibility(View.INVISIBLE);

                view.setOnClickListener(this);
                itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
            }

            @Override
            public final void onClick(View v) {
                openSubject(poiId, position);
            }

            public final void bind(Cursor cursor) {
                getClass().getName();
                new EmptyHolder();
                // The row id becomes poiId, which a click later sends to openSubject.
                int id = cursor.getInt(idColumn);
                if (photoView != null) {
                    photoView.placeholderText = subjectSymbol;
                }
                this.poiId = id;
                this.position = cursor.getPosition();
                distanceView.setVisibility(View.VISIBLE);
                String title = cursor.getString(nameColumn);
                boolean visited = cursor.getInt(visitedColumn) == 1;
                // A row counts as visited only when the visit flag is 1 and its trip matches the
                // main trip found by the loader.
                visited = visited && currentUserId == cursor.getInt(tripColumn);

                if (photoView != null && thumbLayout != null) {
                    thumbLayout.setVisibility(View.VISIBLE);
                    // Picture
                    String mediaId = cursor.getString(pictureColumn);
                    // The picture id is passed to the image loader together with the media id read
                    // from the picture column.
                    int pictureId = cursor.getInt(pictureIdColumn);
                    ImageLoader.loadImage(photoView, mediaId, pictureId);
                }
                visitedView.setVisibility(visited ? View.VISIBLE : View.INVISIBLE);

                // Title
                titleView.setText(title);

                // Rating
                ratingView.setVisibility(View.VISIBLE);
                // The rating column is read as a float and drawn by the rating view.
                ratingView.setRating(cursor.getFloat(ratingColumn));

                // Favorites
                if (cursor.getFloat(favoriteColumn) == 1) {
                    // The favourite marker shows only when the column value equals 1.
                    favoriteView.setVisibility(View.VISIBLE);
                } else {
                    favoriteView.setVisibility(View.INVISIBLE);
                }

                // UseInTrip
                int useInTrip = cursor.getInt(usedInTripColumn);
                // The trip marker shows only when the used-in-trip column is exactly 1.
                if (useInTrip == 1) {
                    useInTripView.setVisibility(View.VISIBLE);
                } else {
                    useInTripView.setVisibility(View.INVISIBLE);
                }

                // Address
                final String category = cursor.getString(categoryNameColumn);
                // The category shows only when it is not blank and the subject spans more than one
                // category: "Museums" with a count of 3 shows, while a count of 1 hides it.
                final boolean showAddress = CommonUtils.isBlank(category) || categoryCount <= 1 ? false : true;
                BrowseUtils.setTextOrHide(addressView, category, showAddress);
                // The separator shows only when bindCursorText reports that it filled the
                // city-area line.
                if (BrowseUtils.bindCursorText(cityAreaView, showDistance, cursor, municipalityColumn, cityAreaColumn)) {
                    separatorView.setVisibility(View.VISIBLE);
                } else {
                    separatorView.setVisibility(View.GONE);
                }

                /* Latitude & ... */
                latitude = cursor.getDouble(latitudeColumn);
                // Coordinates are kept on the holder for later compass updates.
                longitude = cursor.getDouble(longitudeColumn);

                // Distance
                if (distanceColumn != -1) {

                    // The stored value is converted by MapUtils.arcToMeters and then formatted; a
                    // cursor without this column shows an empty distance.
                    double meters = cursor.getDouble(distanceColumn);
                    meters = MapUtils.arcToMeters(meters);
                    String distance = MapUtils.formatDistance(getActivity().getApplicationContext(),
                            meters, useImperial);
                    distanceView.setText(distance);
                } else {

                    distanceView.setText("");
                }
                if (compassView != null) {
                    // A latitude or longitude of exactly 0 is treated as having no position, so
                    // the compass is hidden.
                    if (!hasLocation || latitude == 0 || longitude == 0 || !isVisible()) {
                        compassView.setVisibility(View.INVISIBLE);
                    } else {
                        compassView.setNorthOrientation(getDistance(latitude, longitude));
                        compassView.setVisibility(View.VISIBLE);
                    }
                }

                // PriceRange
                int priceRange = cursor.getInt(priceRangeColumn);
                // Only a positive price range shows the price icons; 0 or a negative value hides
                // them.
                if (priceRange > 0) {
                    priceView.setRating(priceRange, false);
                    priceView.setVisibility(View.VISIBLE);
                } else {
                    priceView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
