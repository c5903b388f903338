/*
 * Lists rows from a VisitedPoiQuery cursor with a title, a featured badge and an optional
 * thumbnail, and builds the preference keys the base browse fragment uses. createDataSource and
 * createAdapter give the base class its cursor source and CouponListAdapter; swapCursor caches
 * column indexes before rows are bound. Tapping a row passes the row's _id and cursor position to
 * applyViewState. Most keys include municipalityId and the app name, and several return "" when
 * municipalityId is -1. onPause stores the first visible position unless onAccept has set
 * keepScrollOnPause.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.cursors.VisitedPoiQuery;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;

public final class GuideBrowserCouponListFragment extends BaseBrowseFragment {

	@Override
	public final boolean onAccept() {
		saveState(false);
		// Set before leaving so the next onPause does not overwrite the stored selection with the
		// scroll position.
		keepScrollOnPause = true;
		// Removes the stored selection for this municipality, then starts the guide activity and
		// reports the event as handled.
		activityHelper.removeKey(getCurrentSelectionKey());
		saveState(false);
		AppNavigator.startGuideActivity((Context) getActivity());
		return true;
	}

	@Override
	public final boolean onReject() {
		return false;
	}

	@Override
	public final String shortTitle() {
		// -1 means no municipality and gives an empty key. With municipality 5 the key is
		// current_category_key_, the browser class name, _5_ and the app name.
		if (municipalityId == -1) {
			return "";
		}
		AppSession.getInstance(getActivity().getApplicationContext());
		return "current_category_key_"
				+ getBrowserClassName()
				+ "_"
				+ municipalityId
				+ "_"
				+ AppSession.getAppName();
	}

	@Override
	public final String title() {
		// Same pattern as shortTitle with a current_municipality_key_ prefix.
		if (municipalityId == -1) {
			return "";
		}
		AppSession.getInstance(getActivity().getApplicationContext());
		return "current_municipality_key_"
				+ getBrowserClassName()
				+ "_"
				+ municipalityId
				+ "_"
				+ AppSession.getAppName();
	}

	@Override
	public final CursorProvider createDataSource() {
		// Supplies the query whose cursor feeds this list.
		return new VisitedPoiQuery();
	}

	@Override
	final SectionedAdapter createAdapter() {
		return new CouponListAdapter();
	}

	/**
	 * Its column index fields are refreshed on every swapCursor and read by
	 * CouponRowHolder.bindCursor.
	 */
	private final class CouponListAdapter extends SectionedAdapter {
		private int idColumn;
		private int featuredColumn;
		private int pictureColumn;
		private int nameColumn;
		private int idMtripColumn;
		private int showPictureColumn;
		private int symbolColumn;
		private int pictureIdMtripColumn;

		CouponListAdapter() {
			// A null cursor binds nothing; the indexes stay 0 until the first swapCursor.
			bindColumnIndexes(null);
		}

		private void bindColumnIndexes(Cursor cursor) {
			if (cursor == null) {
				return;
			}
			if (isActivityUnavailable()) {
				return;
			}
			idColumn = cursor.getColumnIndex("_id");
			pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
			nameColumn = cursor.getColumnIndex("ZA_ZNAME");
			idMtripColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");
			showPictureColumn = cursor.getColumnIndex("ZSHOW_PICTURE");
			featuredColumn = cursor.getColumnIndex("ZA_ZFEATURED");
			symbolColumn = cursor.getColumnIndex("ZSYMBOL");
			pictureIdMtripColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
		}

		@Override
		protected final long getItemIdFromCursor(Cursor cursor) {
			// Every row reports id 0.
			return 0L;
		}

		@Override
		public final void bindViewHolder(RecyclerView.ViewHolder holder,
				Cursor cursor, int itemType) {

			// The index parameter is converted with toCursorPosition before the row is fetched.
			// The cast holds because onCreateViewHolder returns a CouponRowHolder for every
			// non-banner type.
			if (getItemViewType(itemType) == -1003) {
				return;
			}
			((CouponRowHolder) holder).bindCursor((Cursor) getItem2(toCursorPosition(itemType)));
		}

		@Override
		public final Cursor swapCursor(Cursor cursor) {
			// Indexes are refreshed before the base adapter takes the cursor.
			bindColumnIndexes(cursor);
			return super.swapCursor(cursor);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			// -1003 is the premium upgrade banner
			if (viewType == -1003) {
				// Inflated against the parent without attaching, so the banner gets RecyclerView
				// layout params.
				View view = getInflater().inflate(R.layout.upgrade_to_premium_banner, parent,
						false);
				PreviewFooterFragment.bindFooter(view,
						(BaseMtripActivity) getActivity());
				return new FullSpanViewHolder(view);
			} else {
				return new CouponRowHolder(  getInflater()
						.inflate(R.layout.guide_browser_coupon_list_activity_row, parent, false));

			}
		}

		@Override
		public final RecyclerView.ViewHolder createEmptyViewHolder(
				ViewGroup parent) {
			return null;
		}

		@Override
		public final void bindEmptyViewHolder(RecyclerView.ViewHolder holder, int itemType) {

		}

		final class CouponRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			/**
			 * position holds the row's _id value and cursorPosition the cursor row index; both are
			 * filled in bindCursor and passed to applyViewState on click.
			 */
			public int position;
			public int cursorPosition;
			public final View featuredView;
			public final TextView titleText;
			public final ViewGroup thumbContainer;
			public final PositionImageView photoView;

			public CouponRowHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				featuredView = itemView.findViewById(R.id.featuredIV);
				titleText = (TextView) itemView.findViewById(R.id.poiTitleTV);
				thumbContainer = (ViewGroup) itemView.findViewById(R.id.poiThumbRL);
				photoView = (PositionImageView) itemView.findViewById(R.id.photoIV);
				// The default selectable background is set up front, so rows without the featured
				// column still get it.
				itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
			}

			@Override
			public final void onClick(View v) {
				GuideBrowserCouponListFragment.this.applyViewState(position, cursorPosition);
			}

			public final void bindCursor(Cursor cursor){
				// Captured first, while the cursor sits on this row.
				cursorPosition = cursor.getPosition();
				featuredView.setVisibility(View.GONE);
				// Same rule as the check-in list: the badge is reset, and the background changes
				// only when the featured column index is above 0.
				if (featuredColumn > 0) {
					if (cursor.getInt(featuredColumn) == 1) {
						featuredView.setVisibility(View.VISIBLE);
						itemView.setBackgroundColor(
								AppUtils.getColor(getActivity().getApplicationContext(), R.color.featuredColor));
					} else {
						itemView.setBackgroundResource(
								R.drawable.guide_html_bkg_row_items_with_selection);
					}
				}
				position = cursor.getInt(idColumn);
				String title = cursor.getString(nameColumn);

				boolean showThumb = false;
				// A thumbnail shows when currentTrip is locked, or when it has a special code and
				// the row's show-picture flag is 1; a null currentTrip never shows one.
				if (currentTrip != null) {
					if (currentTrip.locked) {
						showThumb = true;
					} else if (currentTrip.isSpecialCode()) {
						if (cursor.getInt(showPictureColumn) == 1) {
							showThumb = true;
						}
					}
				}
				if (showThumb) {
					thumbContainer.setVisibility(View.VISIBLE);
					photoView.placeholderText = cursor.getString(symbolColumn);


					ImageLoader.loadImage(photoView, cursor.getString(pictureColumn), cursor.getInt(pictureIdMtripColumn));

				} else {
					thumbContainer.setVisibility(View.GONE);
				}

				titleText.setText(title);
			}

		}

	}

	@Override
	final void onItemSelected(int id, int cursorPosition) {
		// Opens the place dialog for this id and cursor position, using the current municipality
		// id and name.
		PoiDialogFragment.showPoiWithText(getChildFragmentManager(), 1520040, id, municipalityId, cursorPosition, null, null, municipalityName);
	}

	@Override
	public final String getOptionKey() {
		// Stored option key; empty when no municipality is set.
		if (municipalityId == -1) {
			return "";
		}
		AppSession.getInstance(getActivity().getApplicationContext());
		return "optComp_new_" + municipalityId
				+ "_"
				+ AppSession.getAppName();
	}

	@Override
	public final String getStartDateKey() {
		// Start and end date keys carry the municipality id but not the app name.
		if (municipalityId == -1) {
			return "";

		}
		return "optComp_new_startdate_" + municipalityId;
	}

	@Override
	public final String getEndDateKey() {
		if (municipalityId == -1) {
			return "";

		}
		return "optComp_new_enddate_" + municipalityId;
	}

	@Override
	public final String getCurrentSelectionKey() {
		// Key under which onPause saves the first visible position and onAccept removes it.
		if (municipalityId == -1) {
			return "";

		}
		AppSession.getInstance(getActivity().getApplicationContext());
		return "current_selection_" + municipalityId
				+ "_" + AppSession.getAppName();
	}

	@Override
	public final String getPoiIdKey() {
		// Unlike the municipality keys, this one depends only on the browser class and app name.
		AppSession.getInstance(getActivity().getApplicationContext());
		return "id_poi_key_of_br_"
				+ getBrowserClassName()
				+ "_"
				+ AppSession.getAppName();
	}

	@Override
	public final String getSearchOpenKey() {
		// Fixed keys with no municipality or app scoping.
		return "is_search_open";
	}

	@Override
	public final String getMessKey() {
		return "mess";
	}

	@Override
	public final String description() {
		AppSession.getInstance(getActivity().getApplicationContext());
		return "CURRENT_POSITION_POI_"
				+ getBrowserClassName()
				+ "_"
				+ AppSession.getAppName();
	}

	@Override
	public final String getBrowserClassName() {
		// The browser class name is part of several keys above, keeping them apart from other
		// browse screens.
		return GuideBrowserCouponListActivity.class.getName();
	}

	@Override
	public final String subtitle() {
		AppSession.getInstance(getActivity().getApplicationContext());
		return "KY_CURRENT_SUBJECT_"
				+ getBrowserClassName()
				+ "_"
				+ AppSession.getAppName();
	}

	@Override
	public final void onPause() {
		// Without a list view there is no position to save.
		if (listView == null) {
			super.onPause();
			return;
		} else if (!keepScrollOnPause) {
			// The position is saved only when it is above 0 and keepScrollOnPause is false; a list
			// scrolled to the top leaves the previously stored value in place.
			if (listView.getFirstVisiblePosition() > 0) {
				activityHelper.setInt(getCurrentSelectionKey(),
						listView.getFirstVisiblePosition());
			}
		}
		super.onPause();
	}

}
