/*
 * Lists the rows of an IdQuery cursor built on poiId, drawing each row through the nested
 * SkipLineAdapter and its view holder. Those classes read column indexes, currencies and city
 * flags that the base list fragment keeps. Tapping a section looks up an external link for its
 * category on a background task when the device is online, and shows that link in a web dialog.
 * When offline, on a failed lookup, or when there is no link, it opens the POI browser dialog
 * instead. Row taps reach onItemClick2 with the category, cursor position and trip id that were
 * stored when the row was bound.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.IdQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.ArticleDescription;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserSkipLineListActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.browse.dialog.SubjectFilterFragment;
import com.velbevik.view.fragment.browse.dialog.TagFilterDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

public class SkipLineListFragment extends BaseBrowserListFragment implements SubjectCategoryDialog.CategorySelectionListener {
    @NonNull
    @Override
    public final String getScreenKey() {
        // The key is the browsing activity's class name, not this fragment's.
        return GuideBrowserSkipLineListActivity.class.getName();
    }

    @Override
    protected final void bindBackButton() {
        View rootView = getView();
        // getView is null before the view is created or after it is destroyed, so the back button
        // is left unbound then.
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.backBtn).setOnClickListener(new DelegatingClickListener(this));
    }

    @Override
    final void onHeaderClick(@NonNull View rootView) {
        // The header stays in the layout and keeps its space, while onMapClick below removes its
        // view from the layout with GONE.
        rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    final void onMapClick(@NonNull View rootView) {
        rootView.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    final SectionedAdapter createAdapter() {
        // Each call builds a new adapter, so no row state is carried over from an earlier one.
        return new SkipLineAdapter();
    }

    @Override
    final void bindSection(final int sectionType, int sectionPosition, @NonNull String sectionName,
                           final int categoryId) {
        // Only the online path tries the link lookup; offline goes straight to the POI browser at
        // the else branch.
        if (AppUtils.isOnline(getContext())) {
            new AsyncTask<Integer, Void, String>() {
                @Override
                protected String doInBackground(Integer... params) {
                    // Runs off the main thread, because the lookup reads the database.
                    return loadExternalLink(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The screen may have been left or rotated while the lookup ran; a fragment no
                    // longer added has no child fragment manager to show either dialog in.
                    if (!isAdded()) {
                        return;
                    }
                    // A null result, which includes a lookup that threw, counts as blank and falls
                    // back to the POI browser. A web dialog is opened only for a non-blank link,
                    // and it gets an empty title.
                    if (!CommonUtils.isBlank(result)) {
                        AppNavigator.showWebDialogSimple(getChildFragmentManager(), "", result, false);
                    } else {
                        openSubjectDialog(sectionType, sectionPosition);
                    }
                }

                private String loadExternalLink(Integer... params) {
                    try {
                        MtripDao database = getDatabase();
                        // params[0] is the categoryId passed to execute below.
                        return ArticleDescription.findExternalLink(params[0], database);
                    } catch (Exception e) {
                        // The exception is logged as non-fatal and swallowed, so a failed lookup
                        // behaves like a missing link.
                        AppUtils.logException(e, false);
                    }
                    return null;
                }
            }.execute(categoryId);
        } else {
            this.openSubjectDialog(sectionType, sectionPosition);
        }
        // The keyboard is hidden at once, before the background lookup finishes, whichever dialog
        // ends up shown.
        if (this.searchOpen) {
            AppUtils.hideKeyboard(this.getActivity());
        }
    }

    private void openSubjectDialog(int sectionType, int sectionPosition) {
        // Besides the section, the browser gets the fragment's current poiId and search text.
        PoiDialogFragment.showPoiBrowser(this.getChildFragmentManager(), sectionType,
                                         sectionPosition, this.poiId, this.searchText);
    }

    @NonNull
    @Override
    public final CursorProvider createDataSource() {
        // The list's data is keyed by poiId, so this fragment needs poiId set before its data
        // source is created.
        return new IdQuery(poiId);
    }

    @Override
    public final void onResult2(int requestCode, String resultKey, Object data) {
        // Request code 45 reloads the trip from the database and is not passed on; every other
        // code goes to the base handler.
        if (requestCode == 45) {
            AppNavigator.loadTripFromDao(this.getActivity(), this.getDatabase());
        } else {
            super.onResult2(requestCode, resultKey, data);
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored rather than passed to the base handler.
        if (view == null) {
            return;
        }
        // Exceptions thrown while opening either dialog, or in the base handler, are logged and
        // not rethrown.
        try {
            switch (view.getId()) {
                case R.id.displayBtnLL:
                    TagFilterDialog.showTagFilter(this.getChildFragmentManager(), this.subjectId,
                                                  true, this.subjectCount, this.poiId);
                    break;
                case R.id.sortBtn:
                    // The sort button opens the subject filter with the "tour" argument.
                    SubjectFilterFragment.newInstance(this.getChildFragmentManager(), "tour");
                    break;
                default:
                    super.onClick(view);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public final boolean onAccept() {
        // State is saved and the selection key cleared on every accept, whether or not a search is
        // open.
        this.saveState(false);
        this.activityHelper.removeKey(this.getSelectionKey());
        this.skipSaveScroll = true;
        // With a search open, accepting only resets the search and returns true; the title keys
        // are kept.
        if (this.searchOpen) {
            this.resetSearch(true);
            return true;
        }
        // Without an open search, the short-title and title keys are removed and false is
        // returned.
        this.activityHelper.removeKeys(new String[]{this.shortTitle(), this.title()});
        return false;
    }

    // Closes the hosting dialog, or goes back in the hosting activity.
    static void closeScreen(SkipLineListFragment fragment) {
        // A DialogFragment parent is dismissed and nothing else happens. Otherwise the hosting
        // activity must be a BaseMtripActivity, or the cast throws.
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).onBackPressed();
    }

    @Override
    public final void openAddPoi() {
        //we do nothing
    }

    private final class SkipLineAdapter extends BaseBrowserListFragment.PoiListAdapter {
        public SkipLineAdapter() {
            super(1);
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout's root attributes do not take part; the
            // constructor below sets the photo heights by code.
            return new SkipLineViewHolder(outerFragment().getInflater().inflate(R.layout
                                                                                       .guide_browser_list_activity_tour_item_row_new, null, false));
        }

        @Override
        public final void bindView(@NonNull RecyclerView.ViewHolder holder, @NonNull Cursor cursor,
                                   int viewType) {
            getClass().getName();
            new EmptyHolder();
            // Only SkipLineViewHolder instances are bound; any other holder is left as it is.
            if (holder instanceof SkipLineViewHolder) {
                ((SkipLineViewHolder) holder).bind(cursor);
            }
        }

        final SkipLineListFragment outerFragment() {
            return SkipLineListFragment.this;
        }

        final class SkipLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final View featuredView;
            public final TextView titleView;
            public final PositionImageView photoView;
            public final ViewGroup thumbLayout;
            public RatingTextView ratingView;
            /**
             * categoryId and tripId are stored at bind time so that onClick can report them
             * without reading the cursor again.
             */
            public int categoryId;
            public int tripId;
            public TextView priceView;
            public View useInTripView;
            public int cursorPosition;
            public TextView favoriteView;

            public SkipLineViewHolder(@NonNull View rootView) {
                super(rootView);
                // The whole row takes clicks, handled by this holder's onClick.
                rootView.setOnClickListener(this);
                this.featuredView = rootView.findViewById(R.id.featuredIV);
                this.titleView = (TextView) rootView.findViewById(R.id.poiTitleTV);
                this.ratingView = (RatingTextView) rootView.findViewById(R.id.poiRatingBarRB);
                this.priceView = (TextView) rootView.findViewById(R.id.priceRangeIV);
                this.thumbLayout = (ViewGroup) rootView.findViewById(R.id.poiThumbRL);
                this.favoriteView = (TextView) rootView.findViewById(R.id.favoriteIV);
                this.useInTripView = rootView.findViewById(R.id.useInTripIV);
                this.photoView = (PositionImageView) rootView.findViewById(R.id.photoIV);
                //noinspection SuspiciousNameCombination
                int photoHeight = AppSettings.getInstance(rootView.getContext()).screenHeight /
                        AppSettings.getBuildVariant();
                // The photo and its thumbnail frame get the same height, from integer division of
                // the screen height; for example 1000 / 3 gives 333.
                this.photoView.getLayoutParams().height = photoHeight;
                this.thumbLayout.getLayoutParams().height = photoHeight;
            }

            void bind(final Cursor cursor) {
                this.cursorPosition = cursor.getPosition();
                // Holders are recycled, so the featured marker is reset before each bind and is
                // shown again only for featured rows.
                this.featuredView.setVisibility(View.GONE);

                int featuredValue;
                // The featured column is read only when its index is above zero; otherwise the
                // row's background keeps whatever it had before.
                if (SkipLineAdapter.this.featuredIndex > 0) {
                    featuredValue = cursor.getInt(SkipLineAdapter.this.featuredIndex);
                    if (featuredValue == 1) {
                        this.featuredView.setVisibility(View.VISIBLE);
                        itemView.setBackgroundResource(R.drawable
                                                               .guide_html_bkg_row_items_with_selection_featured);
                    } else {
                        itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
                    }
                }

                // categoryId
                final int currentCategoryId = cursor.getInt(SkipLineAdapter.this.categoryIndex);
                // Title colours change only in highlight mode: the main colour for selected
                // categories and light grey for the rest.
                if (SkipLineListFragment.this.isTitleHighlighted()) {
                    if (SkipLineListFragment.this.isSelected(currentCategoryId)) {
                        this.titleView.setTextColor(SkipLineListFragment.this.mainColor);
                    } else {
                        this.titleView.setTextColor(SkipLineListFragment.this.lightGrayColor);
                    }
                }
                this.categoryId = currentCategoryId;
                // The trip id column is looked up by name on each bind, unlike the other columns,
                // whose indexes the adapter keeps.
                this.tripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                String title = cursor.getString(SkipLineAdapter.this.nameIndex);
                final SubjectInfo city = SkipLineListFragment.this.cityInfo;
                // With no city info, the row counts as unlocked and shows no thumbnail.
                final boolean locked = city != null && city.locked;
                String photo;
                if (locked) {
                    this.thumbLayout.setVisibility(View.VISIBLE);
                    // The symbol column supplies the placeholder text shown by the photo view.
                    this.photoView.placeholderText = cursor.getString(SkipLineAdapter.this.symbolIndex);
                    photo = cursor.getString(SkipLineAdapter.this.pictureIndex);
                    // A blank picture hides both the frame and the photo, even in a locked city.
                    if (CommonUtils.isBlank(photo)) {
                        this.thumbLayout.setVisibility(View.GONE);
                        this.photoView.setVisibility(View.GONE);
                    } else {
                        this.photoView.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(this.photoView, photo, cursor.getInt(SkipLineAdapter.this
                                                                                           .pictureIdIndex));
                    }
                } else {
                    this.thumbLayout.setVisibility(View.GONE);
                }
                this.titleView.setText(title);
                // Ratings appear only for a pinned city; otherwise the view is INVISIBLE, so the
                // row keeps its layout.
                if (SkipLineListFragment.this.cityInfo != null && SkipLineListFragment.this.cityInfo.pinned) {
                    this.ratingView.setVisibility(View.VISIBLE);
                    this.ratingView.setRating(cursor.getFloat(SkipLineAdapter.this.ratingIndex));
                } else {
                    this.ratingView.setVisibility(View.INVISIBLE);
                }
                // The favourite flag is read as a float and must equal exactly 1.0.
                if (cursor.getFloat(SkipLineAdapter.this.favoriteIndex) == 1.0f) {
                    this.favoriteView.setVisibility(View.VISIBLE);
                } else {
                    this.favoriteView.setVisibility(View.INVISIBLE);
                }
                int visibility;
                if (cursor.getInt(SkipLineAdapter.this.usedInTripIndex) == 1) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                this.useInTripView.setVisibility(visibility);
                // Without a price column or a booking column, binding stops here and the price
                // view is not touched.
                if (SkipLineAdapter.this.priceCatIndex == -1 || SkipLineAdapter.this.bookingIdIndex == -1) {
                    return;
                }
                this.priceView.setVisibility(View.VISIBLE);
                // The price stays at -1 when its column is null, and the check below then turns
                // that into empty text.
                double price = -1;
                if (cursor.getString(SkipLineAdapter.this.priceCatIndex) != null) {
                    // Only rows with a positive booking id can be scaled by the currency rate; the
                    // others show the stored price as it is.
                    if (cursor.getInt(SkipLineAdapter.this.bookingIdIndex) > 0) {
                        // Convertible prices in a special city are scaled by the current currency's
                        // rate before display.
                        if (SkipLineAdapter.this.outerFragment().isSpecialCity) {
                            price = cursor.getDouble(SkipLineAdapter.this.priceCatIndex) * SkipLineAdapter
                                    .this.currentCurrency.rate;
                        } else {
                            price = cursor.getDouble(SkipLineAdapter.this.priceCatIndex);
                        }
                    } else {
                        price = cursor.getDouble(SkipLineAdapter.this.priceCatIndex);
                    }
                }
                // Zero, negative or missing prices give empty text.
                if (price > 0) {
                    try {
                        if (!SkipLineAdapter.this.homeCurrency.equals(SkipLineAdapter.this.currentCurrency)) {
                            // Converts between currencies by the ratio of their rates, e.g. 10 x
                            // 2.0 / 4.0 = 5, then truncates to an int before formatting.
                            price = price * SkipLineAdapter.this.homeCurrency.rate / SkipLineAdapter
                                    .this.currentCurrency.rate;
                            photo = SkipLineAdapter.this.priceFormat.format((int) price);
                        } else {
                            // In the same-currency case, a trailing ".0" is cut, so 12.0 shows as
                            // "12" while 12.5 stays "12.5"; String.valueOf always gives at least
                            // two characters after the digits here.
                            title = String.valueOf(price);
                            int length = title.length();
                            if ((title.charAt(length - 2) == '.') && (title.charAt(length - 1) == '0')) {
                                title = title.substring(0, length - 2);
                            }
                            String currencySymbol = SkipLineAdapter.this.currentCurrency.name;
                            // Decimal currencies get the currency's symbol as suffix;
                            // others get its name.
                            if (GuideUtils.isDecimalCurrency(SkipLineAdapter.this.currentCurrency)) {
                                title += " " + SkipLineAdapter.this.currentCurrency.symbol;
                            } else {
                                title += " " + currencySymbol;
                            }
                            photo = title;
                        }
                        // photo now holds the formatted price text, reused from the picture
                        // variable above.
                        this.priceView.setText(photo);
                    } catch (Exception e) {
                        // Any formatting error leaves the price blank instead of failing the bind.
                        this.priceView.setText("");
                    }
                } else {
                    this.priceView.setText("");
                }
            }

            @Override
            public final void onClick(View v) {
                // The layout position is mapped through toCursorPosition, so section headers do
                // not shift the position reported to onItemClick2.
                SkipLineAdapter.this.outerFragment().onItemClick2(this.categoryId, SkipLineAdapter.this
                        .toCursorPosition(getLayoutPosition()), this.tripId);
            }
        }
    }
}
