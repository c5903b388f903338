/*
 * Shows check-in places in a RecyclerView fed by a database cursor, one row per place plus a
 * premium banner for view type -1003. The fragment hands CheckInCursorAdapter to its base class
 * through createAdapter. Each swapCursor first caches the column indexes, and every row holder
 * then reads the current row by those indexes in onCursorChanged. While a row is filled, a
 * background lookup decides whether its title turns from grey to the main color. Tapping a row
 * opens a journal note editor with request code 249, and onActivityResult handles its OK result by
 * optionally flagging the place for sharing and opening the journal main screen.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.SubjectInfo;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.poi.list.base.BasePoiListFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.journal.GuideTripJournalEditNoteActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteOnlyActivity;

public final class GuideBrowserCheckInListFragment extends CheckInBrowseFragment {
    /**
     * Sectioned adapter with sections switched off; the column index fields below are shared by
     * every row holder and always describe the cursor most recently passed to swapCursor.
     */
    private final class CheckInCursorAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {
        /**
         * Each index comes from Cursor.getColumnIndex, so it is -1 when the column is absent, and
         * it stays 0 until a non-null cursor is swapped in while the activity is available.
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
        private int idMtripColumn;
        private int poiIdMtripColumn;
        private int favoriteColumn;
        private int visitedColumn;
        private int visitTripColumn;
        private int featuredColumn;
        private int symbolColumn;
        private int showPictureColumn;
        private int pictureIdMtripColumn;
        private int hasYelpColumn;
        /**
         * Read once when the adapter is built and handed to BrowseUtils.bindCursorText for every
         * row's city-area text.
         */
        private final boolean showTraffic;

        // Constructor for CheckInCursorAdapter
        public CheckInCursorAdapter() {
            // Starts with no cursor; the real indexes arrive later through swapCursor.
            super(null, 1);
            setSectionsEnabled(false);
            // With a null cursor this returns at once, so the index fields keep their default 0
            // here.
            bindColumnIndexes(null);
            // getActivity() must be non-null at this point, so the adapter can only be created
            // while the fragment is attached.
            GuideCache appSettings2 = GuideCache.get(getActivity().getApplicationContext());
            showTraffic = appSettings2.cityAreaFilter;
        }

        // Bind column indexes to cursor columns
        private void bindColumnIndexes(Cursor cursor) {
            // A null cursor, as when the list is cleared, leaves the previous indexes untouched.
            if (cursor == null) {
                return;
            }
            // If the activity is gone the indexes are also left as they were.
            if (isActivityUnavailable()) {
                return;
            }
            // Only the distance branch in onCursorChanged checks for a missing column (-1); the
            // other reads assume their columns exist.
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
            idMtripColumn = cursor.getColumnIndex("ZIDMTRIP");
            poiIdMtripColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
            favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
            visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
            visitTripColumn = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
            symbolColumn = cursor.getColumnIndex("ZSYMBOL");
            showPictureColumn = cursor.getColumnIndex("ZSHOW_PICTURE");
            featuredColumn = cursor.getColumnIndex("ZA_ZFEATURED");
            pictureIdMtripColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            hasYelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            // -1003 is the premium upgrade banner
            if (viewType == -1003) {
                // The banner is wired to the hosting activity, which therefore has to be a
                // BaseMtripActivity for the cast to succeed.
                view = getInflater().inflate(R.layout.upgrade_to_premium_banner, null);
                PreviewFooterFragment.bindFooter(view, (BaseMtripActivity) getActivity());
                holder = new FullSpanViewHolder(view);
            } else {
                // Every view type other than the banner gets a check-in row holder.
                holder = new CheckInRowHolder(getInflater().inflate(R.layout.guide_browser_check_in_list_activity_row, null, false));
            }
            return holder;
        }

        @Override
        public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
            // Exceptions while binding are logged and not rethrown, so one bad row leaves its
            // holder showing old content instead of breaking the whole list.
            try {
                getClass().getName();
                new EmptyHolder();
                // Banner rows carry no cursor data and need no binding.
                if (getItemViewType(position) == -1003) {
                    return;
                }
                if (viewHolder instanceof CursorRecyclerAdapter.OnCursorChangeListener) {
                    ((CursorRecyclerAdapter.OnCursorChangeListener) viewHolder).onCursorChanged((Cursor) getItem2(position));
                    return;
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }

        @Override
        protected final boolean isSectionSupported() {
            // Sections are never used in this list.
            return false;
        }

        @Override
        protected final long getItemIdFromCursor(Cursor cursor) {
            // Every row reports the same id, -1, so row ids never come from the cursor.
            return -1L;
        }

        @Override
        public final int getItemViewType(int position) {
            int itemViewType = super.getItemViewType(position);
            if (itemViewType != 1001) {
                return itemViewType;
            }
            return 1001;
        }

        @Override
        public final Cursor swapCursor(Cursor cursor) {
            // Indexes are refreshed before the base adapter takes the new cursor, so rows bound
            // after the swap read the new cursor's columns.
            bindColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public final RecyclerView.ViewHolder createEmptyViewHolder(ViewGroup parent) {
            // No separate empty-state holder is supplied.
            return null;
        }

        @Override
        public final void bindEmptyViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        // Custom ViewHolder for check-in rows
        final class CheckInRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CursorRecyclerAdapter.OnCursorChangeListener {
            public int poiId;
            public final View featuredView;
            public TextView cityAreaText;
            public final TextView distanceText;
            public final TextView titleText;
            public RatingTextView ratingView;
            public final TextView addressText;
            public PriceIconTextView priceRangeView;
            public final ViewGroup thumbContainer;
            public View addToListButton;
            public View favoriteIcon;
            public View usedInTripIcon;
            public final PositionImageView photoView;
            public final TextView visitedCheck;

            // Constructor for CheckInRowHolder
            public CheckInRowHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                featuredView = view.findViewById(R.id.featuredIV);
                cityAreaText = (TextView) view.findViewById(R.id.cityAreaTV);
                distanceText = (TextView) view.findViewById(R.id.poiDistanceTV);
                titleText = (TextView) view.findViewById(R.id.poiTitleTV);
                ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
                addressText = (TextView) view.findViewById(R.id.poiAdressTV);
                priceRangeView = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
                thumbContainer = (ViewGroup) view.findViewById(R.id.poiThumbRL);
                addToListButton = view.findViewById(R.id.addToPoiListTB);
                // The add-to-list button and the distance text are always visible in this list.
                addToListButton.setVisibility(View.VISIBLE);
                favoriteIcon = view.findViewById(R.id.favoriteIV);
                usedInTripIcon = view.findViewById(R.id.useInTripIV);
                photoView = (PositionImageView) view.findViewById(R.id.photoIV);
                visitedCheck = (TextView) view.findViewById(R.id.checkVisiteIV);
                distanceText.setVisibility(View.VISIBLE);
            }

            // Handle click event on check-in row
            @Override
            public final void onClick(View view) {
                // A poiId of 0 or less opens the note-only editor; a positive poiId opens the
                // editor tied to that place. Either way the id travels as ID_POI_KEY, and the
                // other extras are fixed values.
                final Fragment outerFragment = GuideBrowserCheckInListFragment.this;
                int checkInPoiId = poiId;
                Intent intent;
                if (checkInPoiId <= 0) {
                    intent = new Intent(outerFragment.getActivity(), GuideTripJournalEditNoteOnlyActivity.class);
                } else {
                    intent = new Intent(outerFragment.getActivity(), GuideTripJournalEditNoteActivity.class);
                }
                intent.putExtra("ID_POI_KEY", checkInPoiId);
                intent.putExtra("facebook-session", -1);
                intent.putExtra("KY_d", -1L);
                intent.putExtra("KY_IS_O_M", false);
                intent.putExtra("KY_F_US_B_P", true);
                // Request code 249 must match the check in onActivityResult, or the editor's
                // result falls through to the parent.
                outerFragment.startActivityForResult(intent, 249);
            }

            // Handle cursor change event for the row
            @Override
            public final void onCursorChanged(Cursor cursor) {
                // Hidden first so a recycled holder never keeps the previous row's featured badge;
                // the background is only changed when the featured column index is above 0.
                featuredView.setVisibility(View.GONE);
                if (featuredColumn > 0) {
                    if (cursor.getInt(featuredColumn) == 1) {
                        featuredView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGFeaturedColor));
                    } else {
                        itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
                    }
                }
                // The row id is captured in a final local so the background task works on this
                // row's id even if the holder is rebound before the task finishes.
                final int pending = cursor.getInt(idColumn);
                // The title starts light grey and switches to mainColor only when the background
                // lookup sets the pending flag.
                titleText.setTextColor(lightGreyColor);
                // Looks up the row's state off the main thread; the title is recolored only if the holder still shows the same row
                new AsyncTask() {
                    @Override
                    protected final void onPostExecute(Object result) {
                        BasePoiListFragment.PageState pageState = (BasePoiListFragment.PageState) result;
                        super.onPostExecute(pageState);
                        // The result is dropped when the activity is gone, the lookup returned
                        // null or false, or the holder now shows another row. For example, a
                        // lookup for id 12 that ends after the holder was rebound to id 40 leaves
                        // the title grey.
                        if (isActivityUnavailable() || pageState == null || !pageState.pending || pageState.categoryId != poiId) {
                            return;
                        }
                        titleText.setTextColor(mainColor);
                    }

                    @Override
                    protected final void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected final Object doInBackground(final Object[] params) {
                        // params is the Integer[] given to execute; element 0 is the row id.
                        Integer[] schedule = (Integer[]) params;
                        if (isActivityUnavailable()) {
                            return null;
                        }
                        BasePoiListFragment.PageState pageState = new BasePoiListFragment.PageState();
                        pageState.categoryId = schedule[0];
                        // The database query runs here, off the main thread, and uses lastUpdated
                        // together with the row id.
                        pageState.pending = isOpenAt(lastUpdated, getDatabase(), pageState.categoryId);
                        return pageState;
                    }
                }.execute(new Integer[]{pending});
                // Set on the main thread right after execute. onPostExecute also runs on the main
                // thread and cannot start before this method returns, so it always compares
                // against this value.
                poiId = pending;
                String title = cursor.getString(nameColumn);
                boolean visitedInTrip = false;
                // Counts as visited only when the visited flag is 1 and the visit's trip equals
                // gridOrientation. With visited=1, trip 7 and gridOrientation 3, the check stays
                // invisible.
                if (cursor.getInt(visitedColumn) == 1 && gridOrientation == cursor.getInt(visitTripColumn)) {
                    visitedInTrip = true;
                }

                SubjectInfo cityArea = municipality;
                // The thumbnail is shown only when municipality exists and is locked; the symbol
                // column gives the photo view its placeholder text while the picture loads.
                if ((cityArea != null && cityArea.locked)) {
                    thumbContainer.setVisibility(View.VISIBLE);
                    photoView.placeholderText = cursor.getString(symbolColumn);
                    ImageLoader.loadImage(photoView, cursor.getString(pictureColumn), cursor.getInt(pictureIdMtripColumn));
                } else {
                    thumbContainer.setVisibility(View.GONE);
                }

                if (visitedInTrip) {
                    visitedCheck.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the row layout fixed whether or not the
                    // icons show.
                    visitedCheck.setVisibility(View.INVISIBLE);
                }
                titleText.setText(title);
                cityArea = municipality;
                // The rating is shown only when municipality exists and is pinned; otherwise it is
                // INVISIBLE so the row keeps its layout.
                if ((cityArea != null) && (cityArea.pinned)) {
                    ratingView.setVisibility(View.VISIBLE);
                    ratingView.setRating(cursor.getFloat(ratingColumn));
                } else {
                    ratingView.setVisibility(View.INVISIBLE);
                }

                // The favorite flag is read as a float and compared with 1.0.
                if (cursor.getFloat(favoriteColumn) == 1.0F) {
                    favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    favoriteIcon.setVisibility(View.INVISIBLE);
                }

                if (cursor.getInt(usedInTripColumn) == 1) {
                    usedInTripIcon.setVisibility(View.VISIBLE);
                } else {
                    usedInTripIcon.setVisibility(View.INVISIBLE);
                }
                addressText.setText(cursor.getString(categoryNameColumn));
                // The choice between the municipality and city-area columns is left to
                // BrowseUtils, driven by showTraffic.
                BrowseUtils.bindCursorText(cityAreaText, showTraffic, cursor, municipalityColumn, cityAreaColumn);
                // MatrixCursor rows carry ready-made distance text. With a known location and a
                // distance column, the stored arc value is converted to meters. With a location
                // but no distance column, the distance is computed from the current position to
                // the row's latitude/longitude. Without a location the text is empty. Both
                // computed cases format in metric or imperial according to settings.
                if ((cursor instanceof MatrixCursor)) {
                    distanceText.setText(cursor.getString(distanceColumn));
                } else if ((currentLocation != null) && (distanceColumn != -1)) {
                    distanceText.setText(MapUtils.formatDistance(getActivity().getApplicationContext(), MapUtils.arcToMeters(cursor.getDouble(distanceColumn)), AppSettings.isMetricDistance(getActivity().getApplicationContext())));
                } else if (currentLocation != null) {
                    double longitude = cursor.getDouble(longitudeColumn);
                    double latitude = cursor.getDouble(latitudeColumn);
                    distanceText.setText(MapUtils.formatDistance(getActivity().getApplicationContext(),
                            MapUtils.distanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), latitude, longitude),
                            AppSettings.isMetricDistance(getActivity().getApplicationContext())));
                } else {
                    distanceText.setText("");
                }
                int priceRange = cursor.getInt(priceRangeColumn);
                // A price range of 1 or more is drawn as icons; 0 or below hides the view but
                // keeps its space.
                if (priceRange > 0) {
                    priceRangeView.setRating(priceRange, false);
                    priceRangeView.setVisibility(View.VISIBLE);
                } else {
                    priceRangeView.setText("jjj");
                    priceRangeView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    final SectionedAdapter createAdapter() {
        // Called by the base fragment to get the list's adapter.
        return new CheckInCursorAdapter();
    }

    // Shows the button and opens the navigator screen when it is clicked
    @Override
    final void setupMapButton(View view) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the check-in map screen.
                AppNavigator.openCheckInMap(getActivity());
            }
        });
    }

    // Handle activity result from previous activity
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the note editor (request 249) is handled here, everything else
        // goes to the parent.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 249)) {
            // A result whose action equals send_by_fbk, ignoring case, and that carries a positive
            // place id marks that place for sharing; any other OK result only skips this step.
            if ((data != null) && (("send_by_fbk".equalsIgnoreCase(data.getAction())))) {
                int idPoi = data.getIntExtra("ID_POI_KEY", -1);
                if (idPoi > 0) {
                    activityHelper.setSouldShareOnFb(idPoi);
                }
            }
            // The journal main screen opens for every OK result from request 249.
            AppNavigator.openJournalMain(getActivity(), true);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onAccept() {
        saveState();
        activityHelper.removeKey(selectionKey());
        skipSavePosition = true;
        if (searchCollapsed) {
            closeSearch(true);
            return true;
        }
        return false;
    }
}
