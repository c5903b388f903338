/*
 * Lists tour points of interest from a SearchPoiQuery on top of BaseBrowserListFragment, with the
 * header hidden, no map button and no add action. The filter counts as empty when the current
 * subject is among the subjects of type "tour" read from the database. The display button opens a
 * tag filter and the sort button a subject filter for "tour"; any other click goes to the base
 * class. TourItemViewHolder binds each row's featured mark, title, thumbnail, rating, favourite
 * and trip marks, and a price converted between the home and current currency. A tap passes the
 * row id, cursor position and ZA_ZIDMTRIP value to onItemClick2.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.cursors.SearchPoiQuery;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.browse.dialog.SubjectFilterFragment;
import com.velbevik.view.fragment.browse.dialog.TagFilterDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

import java.util.ArrayList;
import java.util.List;

public final class PassTourListFragment extends BaseBrowserListFragment implements SubjectCategoryDialog.CategorySelectionListener {

	@Override
	public String getScreenKey() {
		return GuideBrowserListPassTourActivity.class.getName();
	}

	@Override
	protected boolean isFilterEmpty() {
		// True when subjectId is one of the tour subjects. A failed or empty query gives an empty
		// list, so the result is then false.
		return getFilterState().contains(subjectId);
	}

	/**
	 * The subjects this screen's "tour" filter covers (the listed subjects of type tour, as the
	 * sort button's SubjectFilterFragment is opened with "tour"). Read off the main thread, by
	 * BrowseUtils' list-options task; empty when the query fails.
	 */
	private List<Integer> getFilterState() {
		final List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = CityAreaModel.querySubjects(getDatabase(), "tour");
			// A null cursor ends the loop at once and leaves the list empty.
			while (cursor != null && cursor.moveToNext()) {
				ids.add(cursor.getInt(cursor.getColumnIndex("ZIDMTRIP")));
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			// The cursor is closed in finally, so it is released even when a read throws.
			AppUtils.closeCursor(cursor);
		}
		return ids;
	}

	@Override
	public CursorProvider createDataSource() {
		return new SearchPoiQuery();
	}

	/**
	 * Adding a POI does nothing on this screen.
	 */
	@Override
	public void openAddPoi() {
	}

	@Override
	void onHeaderClick(View headerView) {
		// INVISIBLE hides the header but keeps its space in the layout, while the map button below
		// is removed with GONE.
		headerView.setVisibility(View.INVISIBLE);
	}

	@Override
	void onMapClick(View mapBtn) {
		mapBtn.setVisibility(View.GONE);
	}


	@Override
	public boolean onAccept() {
		// The search and title keys are cleared and the selection dropped before any check. This
		// returns true only when an open search was reset and false otherwise, unlike the other
		// two lists, which always return true.
		saveState(false);
		activityHelper.removeKey(getSelectionKey());
		skipSaveScroll = true;
		if (searchOpen) {
			resetSearch(true);
			return true;
		}
		activityHelper.removeKeys(new String[]{shortTitle(), title()});
		return false;
	}

	@Override
	public void onResult2(int requestCode, String key, Object value) {
		// Request 45 opens the trip from the database, as in the other lists (GuideBrowserFragment,
		// SkipLineListFragment); every other result goes to the base class.
		if (requestCode == 45) {
			AppNavigator.loadTripFromDao(getActivity(), getDatabase());
		} else {
			super.onResult2(requestCode, key, value);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		// Any exception while opening a filter dialog is logged instead of thrown out of the
		// click.
		try {
			if (view.getId() == R.id.displayBtnLL) {
				TagFilterDialog.showTagFilter(getChildFragmentManager(), subjectId, true, subjectCount);
			} else if (view.getId() == R.id.sortBtn) {
				SubjectFilterFragment.newInstance(getChildFragmentManager(), "tour");
			} else {
				super.onClick(view);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}


	@Override
	SectionedAdapter createAdapter() {
		return new PassTourAdapter();
	}

	@Override
	void bindSection(int poiId, int catId, String excerpt, int startPos) {
		// Shown on the activity's fragment manager rather than the child one used by the other
		// lists, with request code 121000.
		PoiDialogFragment.showPoiWithOption(getActivity().getSupportFragmentManager(), 121000,
		    poiId, subjectId, catId, true, excerpt);
		if (searchOpen) {
			AppUtils.hideKeyboard(getActivity());
		}
	}

	private final class PassTourAdapter extends PoiListAdapter {
		public PassTourAdapter() {
			super(1);
		}
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			return new TourItemViewHolder(PassTourListFragment.this.getInflater()
			    .inflate(R.layout.guide_browser_list_activity_tour_item_row_new, null, false));
		}
		@Override
		public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
			getClass().getName();
			new EmptyHolder();
			// Only TourItemViewHolder rows are bound; any other holder is left as it is.
			if (viewHolder instanceof TourItemViewHolder) {
				((TourItemViewHolder) viewHolder).bind(cursor);
			}
		}

		final class TourItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			/**
			 * Filled in bind: type holds the row's id column and zIdMtrip the ZA_ZIDMTRIP column.
			 * Both are passed on when the row is tapped.
			 */
			public int type;
			public int rowPosition;
			public int zIdMtrip;
			public final View featuredView;
			public final TextView titleView;
			public final PositionImageView photoView;
			public final ViewGroup thumbLayout;
			public RatingTextView ratingView;
			public TextView priceView;
			public TextView favoriteView;
			public View useInTripView;

			public TourItemViewHolder(View view) {
				super(view);
				view.setOnClickListener(this);
				featuredView = view.findViewById(R.id.featuredIV);
				titleView = (TextView) view.findViewById(R.id.poiTitleTV);
				ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
				priceView = (TextView) view.findViewById(R.id.priceRangeIV);
				thumbLayout = (ViewGroup) view.findViewById(R.id.poiThumbRL);
				favoriteView = (TextView) view.findViewById(R.id.favoriteIV);
				useInTripView = view.findViewById(R.id.useInTripIV);

				photoView = (PositionImageView) view.findViewById(R.id.photoIV);
				// The photo and its container get the same height: the screen height divided by
				// the build-variant value, using integer division.
				int thumbHeight = AppSettings.getInstance(view.getContext()).screenHeight / AppSettings.getBuildVariant();
				photoView.getLayoutParams().height = thumbHeight;
				thumbLayout.getLayoutParams().height = thumbHeight;
			}
			public void bind(Cursor cursor) {
				rowPosition = cursor.getPosition();
				String excerpt;
				{
					// The featured mark starts hidden. The background is set only when
					// featuredIndex is above 0; a value of 1 picks the featured drawable.
					featuredView.setVisibility(View.GONE);
					if (featuredIndex > 0) {
						if (cursor.getInt(featuredIndex) == 1) {
							featuredView.setVisibility(View.VISIBLE);
							itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_featured);
						} else {
							itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
						}
					}
				}
				int id = cursor.getInt(idIndex);
				// With highlighting on, a selected id gets mainColor and any other id gets
				// lightGrayColor.
				if (PassTourListFragment.this.isTitleHighlighted()) {
					if (PassTourListFragment.this.isSelected(id)) {
						titleView.setTextColor(PassTourListFragment.this.mainColor);
					} else {
						titleView.setTextColor(PassTourListFragment.this.lightGrayColor);
					}
				}
				this.type = id;
				// This column is looked up by name on every bind, not through a cached index.
				this.zIdMtrip = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
				excerpt = cursor.getString(nameIndex);


				// poiThumbRL
				if (PassTourListFragment.this.cityInfo != null && PassTourListFragment.this.cityInfo.locked) {
					thumbLayout.setVisibility(View.VISIBLE);
					photoView.placeholderText = cursor.getString(symbolIndex);
					String photoUrl = cursor.getString(pictureIndex);
					if (CommonUtils.isBlank(photoUrl)) {
						thumbLayout.setVisibility(View.GONE);
						photoView.setVisibility(View.GONE);
					} else {
						photoView.setVisibility(View.VISIBLE);
						ImageLoader.loadImage(photoView, photoUrl, cursor.getInt(pictureIdIndex));
					}
				} else {
					thumbLayout.setVisibility(View.GONE);
				}

				titleView.setText(excerpt);

				// The rating shows only for a pinned cityInfo. INVISIBLE keeps its slot so the row
				// layout does not shift.
				if (PassTourListFragment.this.cityInfo != null && PassTourListFragment.this.cityInfo.pinned) {
					ratingView.setVisibility(View.VISIBLE);
					ratingView.setRating(cursor.getFloat(ratingIndex));
				} else {
					ratingView.setVisibility(View.INVISIBLE);
				}
				// The favourite and in-trip marks are shown only for a value of exactly 1.
				if (cursor.getFloat(favoriteIndex) == 1.0f) {
					favoriteView.setVisibility(View.VISIBLE);
				} else {
					favoriteView.setVisibility(View.INVISIBLE);
				}
				int useInTrip = cursor.getInt(usedInTripIndex);
				useInTripView.setVisibility(useInTrip == 1 ? View.VISIBLE : View.INVISIBLE);

				// Price is handled only when both the price and booking columns exist; otherwise
				// priceView is not touched.
				if (priceCatIndex != -1 && bookingIdIndex != -1) {
					priceView.setVisibility(View.VISIBLE);
					// The value stays -1 when the price column is null, which leads to the blank
					// text below.
					double price = -1;
					String priceStr = cursor.getString(priceCatIndex);
					if (priceStr != null) {
						// A booked row (booking id above 0) in a special city is multiplied by
						// currentCurrency.rate. Every other row uses the raw value.
						if (cursor.getInt(bookingIdIndex) > 0) {
							if (PassTourListFragment.this.isSpecialCity) {
								price = cursor.getDouble(priceCatIndex) * currentCurrency.rate;
							} else {
								price = cursor.getDouble(priceCatIndex);
							}
						} else {
							price = cursor.getDouble(priceCatIndex);
						}
					}

					if (price > 0) {
						try {
							// For different currencies, the price is multiplied by the home rate,
							// divided by the current rate and truncated to int. For example, 10 *
							// 2.0 / 4.0 gives 5. Any exception in this block blanks the text.
							if (!homeCurrency.equals(currentCurrency)) {
								price = price * homeCurrency.rate;
								price = price / currentCurrency.rate;

								priceView.setText(priceFormat.format((int) price));
							} else {
								// For the same currency, for example 25.0 becomes "25", while 12.5
								// stays "12.5". The number is then joined with a space to the
								// currency name, or to its symbol for decimal currencies.
								priceStr = String.valueOf(price);
								// drop a trailing ".0"
								if (priceStr.charAt(priceStr.length() - 2) == '.' &&
										priceStr.charAt(priceStr.length() - 1) == '0') {
									priceStr = priceStr.substring(0, priceStr.length() - 2);
								}

								String currency = currentCurrency.name;
								if (GuideUtils.isDecimalCurrency(currentCurrency)) {
									currency = currentCurrency.symbol;
								}
								priceStr = String.format("%s %s", priceStr, currency);
								priceView.setText(priceStr);
							}
						} catch (Exception e) {
							priceView.setText("");
						}
					} else {
						priceView.setText("");
					}
				}
			}

			@Override
			public void onClick(View v) {
				// The layout position is turned into a cursor position before the row id (type)
				// and zIdMtrip go to onItemClick2.
				PassTourListFragment.this.onItemClick2(type, toCursorPosition(getLayoutPosition()), zIdMtrip);
			}
		}
	}
}
