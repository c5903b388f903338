/*
 * Shows points of interest from a background cursor loader, each row with a title, category, area,
 * thumbnail and a compass needle pointing toward the point. onActivityCreated starts loader 0,
 * whose background work takes the parent's bounding box, asks the subclass for a PoiCursorProvider
 * and queries it for the current subject; onLoadFinished wraps the result in a new PoiAdapter.
 * Location results and orientation events store the location and turn the compasses of visible
 * rows, gated by the scroll flag, visibility and the bounding box. Row taps record the selected
 * _id and report it through onPositionChanged, while scrollToRowId selects and scrolls to a row,
 * caching id-to-position pairs. onDestroy releases the loader and drops every held reference.
 */
package com.velbevik.view.fragment.airport2;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.PoiCursorProvider;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.LocationAwareFragment;
import com.velbevik.view.fragment.browse.BrowseUtils;
import com.velbevik.view.loader.AsyncCursorLoader;

public abstract class BaseSubjectListFragment extends LocationAwareFragment
														implements LoaderManager.LoaderCallbacks {

	/**
	 * Copied from isGpsEnabled when the loader starts; bind shows a row's compass only while this
	 * is true.
	 */
	private boolean orientationEnabled;
	protected int subject;
	private StickyListHeadersRecyclerGridView listView;
	/**
	 * Maps a row's _id to its cursor position. scrollToRowId fills it lazily, with -500 meaning
	 * not cached, and onDestroy sets it to null so later scroll requests return early.
	 */
	private SparseIntArray positionCache;
	private String subjectSymbol;
	/**
	 * The scroll listener sets this to true while the list is moving and to false once it stops.
	 * While it is true, onOrientationChanged does nothing and isSuspended reports true.
	 */
	private boolean scrollIdle = true;
	/**
	 * Written on the loader's background thread with the parent Host's bounding box; compasses are
	 * drawn only while the stored location lies inside it.
	 */
	private BoundingBox locationFilter;
	/**
	 * The last location passed to onLocationResult; it may be null.
	 */
	private Location location;
	
	public BaseSubjectListFragment() {
		positionCache = new SparseIntArray();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// When a cursor row has a blank symbol, its placeholder text falls back to this value.
		this.subjectSymbol = b != null ? b.getString("SUBJECT_SYMBOLE") : null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// A result that arrives after the view or activity is gone is ignored. Otherwise a fresh
		// PoiAdapter replaces the old one, and clearing the flag lets orientation updates reach
		// the rows again.
		if (!isActivityUnavailable() && listView != null) {
			listView.setAdapter(new PoiAdapter(cursor));
			scrollIdle = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View homeV = inflater.inflate(R.layout.recycler_view_layout, container, false);

		listView = (StickyListHeadersRecyclerGridView) homeV.findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.applySpeedyLayout(listView, getActivity().getApplicationContext(), true, 2);
		RecyclerView.OnScrollListener scrollListener  = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// SCROLL_STATE_IDLE gives false; the dragging and settling states give true.
				scrollIdle = newState != RecyclerView.SCROLL_STATE_IDLE;
			}
		};
		listView.removeOnScrollListener(scrollListener);
		listView.addOnScrollListener(scrollListener);
		return homeV;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		orientationEnabled = isGpsEnabled();
		// The query reads subject, which AirportFragment sets in onViewCreated earlier in the
		// lifecycle. onDestroy destroys this same loader id.
		getLoaderManager().initLoader(0, null, this);		
	}

	@Override
	public final void onLocationResult(int doorId, int kioskId, Location location) {
		super.onLocationResult(doorId, kioskId, location);
		// Stored after the superclass has handled it; bind and onOrientationChanged test it
		// against locationFilter.
		this.location = location;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping these references makes scrollToRowId, onLoadFinished and onLoaderReset return
		// early if they are called afterwards.
		getLoaderManager().destroyLoader(0);		
		if (listView != null)
			listView.detachAdapter();
		listView = null;
		subjectSymbol = null;
		locationFilter = null;
		this.location = null;
		if (positionCache != null) {
			positionCache.clear();
			positionCache = null;
		}
	}

	@Override
	public final void onOrientationChanged(float azimuth) {
		if (scrollIdle || !isVisible() || isActivityUnavailable())
			return;
		// Compasses turn only while a location exists and lies inside the filter box.
		if (locationFilter == null || location == null || !locationFilter.containsLocation(location))
			return;
		// The loop walks adapter positions but indexes children by their offset from the first
		// visible one. Example: first 0, last 4 and six children gives 5 < 6, so max becomes 5 and
		// children 0 to 5 are visited. First 10, last 14 and five children gives 15, which is not
		// below 5, so children 0 to 4 are visited.
		final int minPosition = listView.getFirstVisiblePosition();
		int maxPosition = listView.getLastVisiblePosition();
		if (maxPosition + 1 < listView.getChildCount())
			maxPosition += 1;
		for (int visiblePos = minPosition; visiblePos <= maxPosition; visiblePos++) {
			final int viewPos = visiblePos - minPosition; 
			if (viewPos >= listView.getChildCount()) {
				return;
			}
			if (scrollIdle || !isVisible() || isActivityUnavailable()) {
				return;
			}
			final View v = listView.getChildAt(viewPos);
			Object tag = v.getTag();
			// Each holder tags its own item view, which is how a child view is mapped back to its
			// row's coordinates.
			if (tag != null && tag instanceof PoiAdapter.PoiViewHolder) {
				final PoiAdapter.PoiViewHolder holder = (PoiAdapter.PoiViewHolder) tag;
				if (holder.compassView == null) {
					continue;
				}
				// The inherited getDistance, given the azimuth, yields the needle angle. Rows
				// whose coordinates fail the validity check hide their compass.
				if (MapUtils.isValidCoordinate(holder.latitude, holder.longitude)) {
					float dist = getDistance(holder.latitude, holder.longitude, azimuth);
					holder.compassView.setNorthOrientation(dist);
					holder.compassView.setVisibility(View.VISIBLE);
				}
				else
					holder.compassView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final boolean isSuspended() {
		// Suspended while GPS is off or while the list is scrolling.
		return !isGpsEnabled() || scrollIdle;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(getActivity()) {

			@Override
			public Object loadInBackground() {
				return loadCursor();
			}

			// Runs on the loader thread. It captures the parent's bounding box, asks the subclass
			// for a provider and queries it for the current subject. Any exception, including one
			// from a null provider, is logged and yields a null cursor.
			private Cursor loadCursor() {
				try {
					locationFilter = 
							getParentFragment() instanceof AirportFragment.Host ?
									((AirportFragment.Host)getParentFragment()).getLocationFilter() : null;
							return AppUtils.asCursor(createLocationSource()
									.query(null, subject, "name",
											null, null, getDatabase(), -1, null, 1, null, -1, null, null, -1, false));
				} catch (Exception e) {
					AppUtils.logException(e, false);
					return null;
				}
			}
		};
	}

	/**
	 * Called when a row is tapped, with the row's _id and its cursor position.
	 */
	abstract void onPositionChanged(int rowId, int rowPosition);

	public abstract boolean isGpsEnabled();

	/**
	 * Choose datasource and query parameters, especially proximity distance
	 */
	protected abstract PoiCursorProvider createLocationSource();

	@Override
	public void onLoaderReset(Loader loader) {
		if (!isActivityUnavailable() && listView != null)
			listView.setAdapter(null);
	}

	/**
	 * Binds each cursor row to a PoiViewHolder; the selected _id decides each row's background.
	 */
	final class PoiAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {

		/**
		 * A selectedId of -1 means nothing is selected; bind highlights only ids above zero.
		 */
		private int idColumn, selectedId = -1;
		private int nameColumn, pictureColumn, cityAreaColumn, categoryColumn, distanceColumn, latitudeColumn, longitudeColumn, municipalityColumn, pictureIdColumn, symbolColumn;
		private final boolean imperialUnits; 
		
		public PoiAdapter(Cursor c) {
			super(c, 1);
			bindColumns(c);
			imperialUnits = GuideCache.get(getActivity().getApplicationContext()).cityAreaFilter;
		}
		
		@Override
		protected long getItemIdFromCursor(Cursor cursor) {
			// Every row reports id 0 to the base adapter.
			return 0;
		}
		
		private void bindColumns(Cursor cursor) {
			// A null cursor keeps the previous indices. A missing column gets index -1 from
			// getColumnIndex.
			if (cursor == null)
				return;
			idColumn = cursor.getColumnIndex("_id");	
			municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
			pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
			nameColumn = cursor.getColumnIndex("ZA_ZNAME");
			categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
			distanceColumn = cursor.getColumnIndex("ZA_ZDISTANCE");
			latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
			longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
			cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
			pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
			symbolColumn = cursor.getColumnIndex("ZSYMBOL");
		}
		
		/**
		 * Records the row to highlight; scrollToRowId calls this and then requests a rebind.
		 */
		public void isFooterPosition(int rowId) {
			selectedId = rowId;
		}
	

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(
				final ViewGroup parent, int viewType) {
			final LayoutInflater inflater1 = (LayoutInflater) getActivity().getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View root = inflater1.inflate(
					R.layout.guide_browser_list_airport_row, parent, false);
			RecyclerView.ViewHolder viewHolder = new PoiViewHolder(root);
			return viewHolder;	
		}

		@Override
		public void bindView(RecyclerView.ViewHolder viewHolder,
				Cursor cursor, int position) {
			getClass().getName();
			new EmptyHolder((byte) 0);
			PoiViewHolder holder = (PoiViewHolder) viewHolder;
			final Cursor c = (Cursor) getItem(position);
			holder.bind(c);
		}

		@Override
		public int getItemViewType(int position) {
			// All rows share one view type, and createSectionHeaderViewHolder returns null.
			return 1001;
		}

		@Override
		public Cursor swapCursor(Cursor cursor) {
			// Column indices are refreshed before the base adapter swaps in the new cursor.
			// Setting the flag suspends orientation updates until the scroll listener next reports
			// the idle state.
			bindColumns(cursor);
			scrollIdle = true;
			return super.swapCursor(cursor);
		}

		private final class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public final TextView cityAreaView, distanceView, titleView, addressView;
			public final PositionImageView photoView;
			private final CompassView compassView;
			public double latitude, longitude;
			protected int rowId, position;
			public final ViewGroup thumbContainer;

			public PoiViewHolder(View v) {
				super(v);
				// Tagging the item view with its holder lets onOrientationChanged find the holder
				// from a child view.
				v.setTag(this);			
				cityAreaView = (TextView) v.findViewById(R.id.cityAreaTV);
				distanceView = (TextView) v.findViewById(R.id.poiDistanceTV);
				titleView = (TextView) v.findViewById(R.id.poiTitleTV);
				addressView = (TextView) v.findViewById(R.id.poiAdressTV);
				TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				TextViewCompat.setAutoSizeTextTypeWithDefaults(cityAreaView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				TextViewCompat.setAutoSizeTextTypeWithDefaults(addressView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
				
				thumbContainer = (ViewGroup) v.findViewById(R.id.poiThumbRL);
				photoView = (PositionImageView) v.findViewById(R.id.photoIV);
				if (photoView != null && thumbContainer != null) {
					photoView.setVisibility(View.VISIBLE);
					photoView.setImageCallBack(new ImageCallback() {
						
						@Override
						public void onLoadStarted() {
						}

						@Override
						public boolean shouldRetry() {
							return false;
						}});
				}
				compassView = (CompassView) v.findViewById(R.id.compassCV);
				// Stays hidden until bind or onOrientationChanged has a usable location and
				// target.
				compassView.setVisibility(View.INVISIBLE);
				v.setOnClickListener(this);
				itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
			}

			@Override
			public void onClick(View v) {
				// Remembers the tapped row and reports it through onPositionChanged. It then
				// rebinds every row, so only the tapped row keeps the selected background.
				selectedId = rowId;
				onPositionChanged(rowId, position);
				PoiAdapter.this.notifyDataSetChanged();
			}

			public void bind(Cursor cursor) {
				getClass().getName();
				new EmptyHolder();
				
				final int rowId = cursor.getInt(idColumn);
				if (photoView != null) {
					// The placeholder text is the row's symbol, or the fragment's subject symbol
					// when that is blank.
					photoView.placeholderText = cursor.getString(symbolColumn);
					if (CommonUtils.isBlank(photoView.placeholderText)) {
						photoView.placeholderText = subjectSymbol;
					}					
				}
				this.rowId = rowId;
				this.position = cursor.getPosition();
				distanceView.setVisibility(View.VISIBLE);
				final String title = cursor.getString(nameColumn);
				if (photoView != null && thumbContainer != null) {
					thumbContainer.setVisibility(View.VISIBLE);
					final String pictureUrl = cursor.getString(pictureColumn);
					// A blank picture URL clears the image rather than loading one, so a recycled
					// holder does not keep another row's picture.
					if (CommonUtils.isBlank(pictureUrl)) {
						photoView.setImageBitmap(null);
					}
					else {
						ImageLoader.loadImage(photoView, pictureUrl, cursor.getInt(pictureIdColumn));
					}
				}
				titleView.setText(title);
				String address = cursor.getString(categoryColumn);
				final boolean hasAddress = !CommonUtils.isBlank(address);
				BrowseUtils.setTextOrHide(addressView, address, hasAddress);
				BrowseUtils.bindCursorText(cityAreaView, imperialUnits, cursor, municipalityColumn, cityAreaColumn);
				// Coordinates are kept on the holder so that later orientation events can turn
				// this row's needle.
				latitude = cursor.getDouble(latitudeColumn);
				longitude = cursor.getDouble(longitudeColumn);
				distanceView.setText("");
				if (compassView != null) {
					// Here a latitude or longitude of exactly zero counts as missing, which
					// differs from the validity check used in onOrientationChanged.
					if (orientationEnabled && latitude != 0 && longitude != 0 && isVisible() && locationFilter != null && location != null && locationFilter.containsLocation(location)) {
						compassView.setNorthOrientation(getDistance(latitude, longitude));
						compassView.setVisibility(View.VISIBLE);
					}
					else
						compassView.setVisibility(View.INVISIBLE);
				}

				// Both branches set the background because recycled holders keep their last one.
				// With selectedId 42, only the row whose _id is 42 gets the selected drawable.
				if (selectedId > 0 && selectedId == rowId) {
					itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_selected);
				}
				else
					itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
			}
		}

		@Override
		public RecyclerView.ViewHolder createSectionHeaderViewHolder(
				ViewGroup parent) {
			return null;
		}

		@Override
		public void bindSectionHeader(RecyclerView.ViewHolder holder,
				int position) {
		}
	}

	/**
	 * Marks rowId as selected and scrolls it to the top. A cached position is used directly;
	 * otherwise the cursor is walked from the start, caching each unseen _id, until the id is
	 * found. Example: asking for 42 at position 7 caches positions 0 to 7 and scrolls to 7, and a
	 * second call for 42 goes straight to the cache. A rowId of zero or less only clears the
	 * highlight, and exceptions are logged.
	 */
	public final void scrollToRowId(int rowId) {
		try {
			if (listView == null || isActivityUnavailable() || positionCache == null)
				return;		
				RecyclerView.Adapter a = listView.getAdapter();
				if (a == null) {
					return;
				}
				PoiAdapter pa = (PoiAdapter)a;
				pa.isFooterPosition(rowId);
				if (rowId <= 0) {
					a.notifyDataSetChanged();
					return;
				}
				final Integer lastPos = positionCache.get(rowId, -500);
				if (lastPos != -500) {
					listView.scrollToPositionTop(lastPos);
					a.notifyDataSetChanged();
					return;
				}		
				Cursor c = pa.getCursor();
				if (c != null) {
					// moveToPosition(-1) places the cursor before the first row, so the first
					// moveToNext lands on row 0.
					c.moveToPosition(-1);
					while (!isActivityUnavailable() && c.moveToNext()) {
						//1. from cursor
						final int id = c.getInt(c.getColumnIndex("_id"));
						final int position = c.getPosition();
						//2. from cache
						int cached = positionCache.get(id, -500);
						if (cached == -500) {
							//if not in cache, map it
							positionCache.put(id, position);
						}

						if (rowId == id) {
							listView.scrollToPositionTop(position);
							a.notifyDataSetChanged();
							return;
						}
					}
				}
				return;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

}
