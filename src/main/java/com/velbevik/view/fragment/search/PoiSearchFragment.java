/*
 * Runs a search-as-you-type list of places. Each text change stores searchText and reposts
 * searchRunnable with a 700 ms delay, so only the last edit in a burst reaches the loader. The
 * runnable restarts loader 0 with the text; its background task loads the main trip id once, skips
 * empty or hint-text queries, and queries LocationCursorSource around the device's fresh location.
 * onLoadFinished swaps the cursor into PoiCursorAdapter, which caches column indexes per cursor
 * and binds each row. Dialog callbacks chain subject, then category, then trip dialog, and saving
 * or deleting a place re-runs the current search.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.LocationCursorSource;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.BrowseUtils;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.loader.AsyncCursorLoader;

public final class PoiSearchFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks, SubjectCategoryDialog.CategorySelectionListener, AddPlaceFragment.AddPlaceListener, SubjectListDialog.OnSubjectSelectedListener, SearchFragment.SearchRefreshListener {
	/**
	 * The same key names the query in both the fragment arguments and the loader bundle that
	 * searchRunnable builds.
	 */
	public static String getQueryKey() {
		return "facebook-session";
	}

	private LayoutInflater inflater;
	PoiCursorAdapter resultsAdapter;
	private ListView resultsList;
	private EditText searchInput;
	private View cleanButton;
	private boolean mapMode;
	private View waitingView;
	private View poiFooter;
	private View streetFooter;
	/**
	 * The main trip's database id. It stays at -3 until the first background load reads it, and
	 * tripIdLoaded makes that read happen once per fragment.
	 */
	private int currentTripId = -3;
	private boolean tripIdLoaded = false;
	private Location lastLocation;
	String searchText;
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, so delayed
	 * searches run on that thread.
	 */
	private Handler handler = new Handler();
	private boolean metricUnits;
	
	/**
	 * Every instance made here has map mode on, so the add-place footer is always added to its
	 * list.
	 */
	public static PoiSearchFragment newInstance(final String query) {
		final Bundle b = new Bundle();
		b.putString(getQueryKey(), query);
		b.putBoolean("KY_MAP_MODE", true);
		final PoiSearchFragment f = new PoiSearchFragment();
		f.setArguments(b);
		return f; 
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.search_poi_fragment_new, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// The distance unit is read once per view creation; changing the setting needs a new view
		// to take effect.
		metricUnits = AppSettings.isMetricDistance(getActivity().getApplicationContext());
		Bundle b = getArguments();
		if(b != null) {
			searchText = b.getString(getQueryKey());
		}
		waitingView = v.findViewById(R.id.waitingPB);
		searchInput = ((EditText)v.findViewById(R.id.searchEditText));
		cleanButton = v.findViewById(R.id.cleanITV);
		// Clearing the text also fires onTextChanged, which schedules again; because
		// scheduleSearch removes pending callbacks first, only one empty search runs.
		cleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
				waitingView.setVisibility(View.INVISIBLE);
				scheduleSearch("");
			}
		});
		// The clear button starts GONE, but the watcher later uses INVISIBLE for empty text, so
		// after the first edit it keeps its space.
		cleanButton.setVisibility(View.GONE);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Edits that arrive after the activity is gone are dropped before any state
				// changes.
				if(isActivityUnavailable()) return;
				boolean isEmpty = AppUtils.isEmpty(s);
				if(cleanButton != null) cleanButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
				searchText = s.toString(); 
				scheduleSearch(searchText);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if(waitingView != null) waitingView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(waitingView != null) waitingView.setVisibility(View.INVISIBLE);
			}
		});
		// Setting the initial query fires the watcher, which schedules a search; it runs 700 ms
		// later, after the list and adapter below are in place.
		if(!CommonUtils.isEmpty(searchText)) {
			searchInput.setText(searchText);
		}
		resultsList = (ListView)v.findViewById(R.id.poinOfInterestLV);
		resultsList.setOnItemClickListener(new PoiItemClickListener(this));
		// The list is passed as parent with attachToRoot false, so the footers get ListView layout
		// params without being attached yet.
		poiFooter = getInflater().inflate(R.layout.more_search_poi_list_activity_footer_view, resultsList, false);
		streetFooter = getInflater().inflate(R.layout.more_search_street_list_activity_footer_view, resultsList, false);
		if(b != null) {
			mapMode  = b.getBoolean("KY_MAP_MODE");
		}
		// Footers are added here, before setAdapter further down, as older ListView versions
		// require.
		if(mapMode) {
			resultsList.addFooterView(poiFooter);
		}
		resultsList.addFooterView(streetFooter);
		// The footer contents stay hidden until the first load decides, in updateEmptyState,
		// whether to show the add-place row.
		streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
		poiFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
		poiFooter.findViewById(R.id.searchAddPoiBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubjectListDialog.showDialog(getChildFragmentManager());
			}
		});
		resultsAdapter = new PoiCursorAdapter();
		resultsList.setAdapter(resultsAdapter);
		// bring up the keyboard when the page is visible
		if(getUserVisibleHint()) {
		    UiHelper.focusEditText(searchInput);
		}
	}
	
	/**
	 * Debounce: typing "c", "ca", "caf" within 700 ms cancels the first two posts, and one load
	 * runs with "caf". After onDestroy, handler and runnable are null, so this does nothing.
	 */
	public void scheduleSearch(final String text) {
		if(isActivityUnavailable()) return;
		searchText = text;
		if(handler != null && searchRunnable != null) {
			handler .removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 700);
		}
	}
	
	/**
	 * The inflater is made lazily from the activity and cleared in onDestroy.
	 */
	public LayoutInflater getInflater() {
		if (inflater == null) {
			inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return inflater;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("Search POI");
	}
	
	/**
	 * The runnable reads searchText when it runs, not when it was posted. Restarting loader 0
	 * drops any load still running for an older query.
	 */
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if(isActivityUnavailable()) return;
			final Bundle b = new Bundle();
			b.putString(getQueryKey(), searchText);
			getLoaderManager().restartLoader(0, b, PoiSearchFragment.this);
		}
	};

	  /**
	   * The chosen subject opens its category dialog, whose selection arrives in
	   * onCategorySelected.
	   */
	  @Override
	  public void onSubjectSelected(int subjectId) {
	      SubjectCategoryDialog.showForSubject(getChildFragmentManager(), subjectId);
	  }

	  /**
	   * Opens the trip dialog for the chosen category and subcategory, passing -1 for the other
	   * two arguments.
	   */
	  @Override
	  public void onCategorySelected(int categoryId, int subcategoryId) {
	      AppNavigator.showTripDialog(-1, categoryId, subcategoryId, -1, getChildFragmentManager());
	  }
	
	/**
	 * Destroys the loader and clears the fields, so later scheduleSearch calls return early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
		inflater = null;
		resultsAdapter = null;
		searchText = null;
		resultsList = null;
		lastLocation = null;
		handler  = null;
		streetFooter = null;
		poiFooter = null;
		searchRunnable  = null;
	}
	
	@Override
	public void refresh() {
		if(isActivityUnavailable()) return;
		UiHelper.focusEditText(searchInput);
	}

	/**
	 * The returned loader keeps args, so each restart carries its own query.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
		return new AsyncCursorLoader(getActivity()) {
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
			}
			
			@Override
			public Object loadInBackground() {
				// This runs off the main thread; the flag keeps the main-trip lookup to the first
				// load.
				if(!PoiSearchFragment.this.tripIdLoaded) {
					currentTripId = Trip.getMainTrip(getDatabase()).dbId;
					PoiSearchFragment.this.tripIdLoaded = true;
				}
				
				final String query = args.getString(getQueryKey());
				// An empty query, or one equal to the field's hint text, yields a null cursor; the
				// list empties and, in map mode, the add-place row appears.
				if(CommonUtils.isEmpty(query)
						|| query.equalsIgnoreCase(getString(R.string.Search_Poi_or_street_by_name))) return null;
				// The device's fresh fix is the origin. With none, results come without a known
				// origin and bindView leaves distances blank.
				lastLocation = LocationCache.getInstance().getFreshLocation();
				final LocationCursorSource source = new LocationCursorSource(lastLocation);
				return AppUtils.toCursor(source.query(null, -1, null, null, null, getDatabase(), 0, query, 1, null, -1, null, null, -1, false));
			}
			};
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The data is the cursor built in loadInBackground, or null for a skipped query.
		final Cursor c = (Cursor)data;
		resultsAdapter.swapCursor(c);
		resultsList.setAdapter(resultsAdapter);
		updateEmptyState();
	}
	
	/**
	 * In map mode, the add-place row inside the place footer is shown only when there are no
	 * results, and the street footer's row is kept hidden. For example, 0 rows shows it and 3 rows
	 * hides it.
	 */
	private void updateEmptyState() {
		if(waitingView != null) waitingView.setVisibility(View.INVISIBLE);
		if(mapMode)  {
			View v = poiFooter.findViewById(R.id.hackFooterToHideLL);
			v.setVisibility(resultsAdapter != null 
					&& resultsAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// The cursor is detached through swapCursor, which leaves closing it to the loader.
		resultsAdapter.swapCursor(null);
		updateEmptyState();
		
	}

	/**
	 * Caches the result columns' indexes on each cursor change, so bindView does not look them up
	 * for every row.
	 */
	private final class PoiCursorAdapter extends ResourceCursorAdapter {
		
		private int hasYelpColumn;
		private int idColumn;
		private int pictureColumn;
		private int nameColumn;
		private int ratingColumn;
		private int categoryColumn;
		private int distanceColumn;
		private int latitudeColumn;
		private int longitudeColumn;
		private int priceRangeColumn;
		private int usedInTripColumn;
		private int cityAreaColumn;
		private int mtripIdColumn;
		private int remoteIdColumn;
		private int favoriteColumn;
		private int visitedColumn;
		private int visitTripColumn;	
		private int municipalityColumn;
		private int symbolColumn;
		private int pictureIdColumn;
		private final boolean useAltFormat;

		public PoiCursorAdapter() {
			super(PoiSearchFragment.this.getActivity().getApplicationContext(), R.layout.more_search_poi_list_activity_row,
					null, 0 /* flags */);
			// A null cursor returns at once, so every index keeps its default of 0 until a real
			// cursor arrives.
			bindColumns(null);
			useAltFormat = GuideCache.get(PoiSearchFragment.this.getActivity().getApplicationContext()).cityAreaFilter;
		}

		/**
		 * getColumnIndex gives -1 for an absent column; only distanceColumn is checked for that,
		 * in bindView.
		 */
		private void bindColumns(Cursor c) {
			if(c == null 
					|| isActivityUnavailable()) return;
			idColumn = c.getColumnIndex("_id");
			municipalityColumn = c
					.getColumnIndex("ZA_ZMUNICIPALITY");
			pictureColumn = c.getColumnIndex("ZA_ZPICTURE");
			
			nameColumn =  c.getColumnIndex("ZA_ZNAME");
			ratingColumn = c.getColumnIndex("ZA_ZRATING");
			categoryColumn = c.getColumnIndex("ZCATEGORY_ZNAME");
			distanceColumn = c.getColumnIndex("ZA_ZDISTANCE");
			latitudeColumn = c.getColumnIndex("ZA_ZLATITUDE");
			longitudeColumn = c.getColumnIndex("ZA_ZLONGITUDE");
			priceRangeColumn = c.getColumnIndex("ZA_ZPRICERANGE");
			usedInTripColumn = c.getColumnIndex("ZA_ZUSEDINTRIP");
			cityAreaColumn = c.getColumnIndex("ZCITYAREA_ZNAME");
			mtripIdColumn = c.getColumnIndex("ZIDMTRIP");
			remoteIdColumn = c.getColumnIndex("ZA_ZIDMTRIP");
			favoriteColumn = c.getColumnIndex("ZA_ZFAVORITE");
			visitedColumn = c.getColumnIndex("ZPOIVISIT_ZVISITED");
			visitTripColumn = c.getColumnIndex("ZPOIVISIT_ZTRIP");
			symbolColumn = c.getColumnIndex("ZSYMBOL");
			hasYelpColumn = c.getColumnIndex("ZA_HAS_YELP");
			pictureIdColumn = c.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row ignores the parent given and is inflated with the fragment's inflater; its
			// PoiViewHolder tag is what PoiItemClickListener reads on a tap.
			final View v = getInflater().inflate(R.layout.more_search_poi_list_activity_row, null, false);
			v.setTag(new PoiViewHolder(v));
			return v;
		}
		
		
		@Override
		public void bindView(View v, Context context, Cursor cursor) {

			PoiViewHolder h = (PoiViewHolder) v.getTag();
			
			h.poiId = cursor.getInt(idColumn);

			h.distanceView.setVisibility(View.VISIBLE);

			final String name = cursor.getString(nameColumn);
			// A visit counts only if it belongs to the current main trip. For example, visited 1
			// with visit trip 5 shows the mark only when currentTripId is 5.
			boolean visited = cursor.getInt(visitedColumn) == 1 && currentTripId == cursor.getInt(visitTripColumn);

			//trip index of poi
			h.mtripId = cursor.getInt(mtripIdColumn);
			h.photoView.placeholderText = cursor.getString(symbolColumn);
			
			ImageLoader.load(h.photoView, cursor.getString(pictureColumn), cursor.getInt(pictureIdColumn));
			
			if (visited) {
				h.visitedView.setVisibility(View.VISIBLE);
			} else
				h.visitedView.setVisibility(View.INVISIBLE);

			h.titleView.setText(name);

			// rating
			h.ratingView.setVisibility(View.VISIBLE);
			h.ratingView.setRating(cursor.getFloat(ratingColumn));
			
			// The favorite flag is read as a float and must equal exactly 1.
			boolean favorite = cursor
					.getFloat(favoriteColumn) == 1;

			if (favorite) {
				h.favoriteView.setVisibility(View.VISIBLE);
			} else {
				h.favoriteView.setVisibility(View.INVISIBLE);
			}
			
			boolean usedInTrip = cursor
					.getInt(usedInTripColumn) == 1;

			h.useInTripView.setVisibility(usedInTrip ? View.VISIBLE : View.INVISIBLE);


			h.addressView.setText(cursor
					.getString(categoryColumn));

			BrowseUtils.bindCursorText(h.cityAreaView, useAltFormat, cursor, municipalityColumn, cityAreaColumn);

			// The distance source is chosen in order: with a location and a distance column, the
			// column's arc value is converted by arcToMeters; with a location but no such column,
			// it is computed from the row's coordinates; with no location, the text is left blank.
			double distInKM = 0.0;

			if(lastLocation != null && distanceColumn != -1) {
				distInKM = MapUtils.arcToMeters(cursor.getDouble(distanceColumn));
				h.distanceView.setText(MapUtils.formatDistance(context, distInKM, metricUnits));
			} else if(lastLocation != null) {
				double lon = cursor.getDouble(longitudeColumn);
				double lat = cursor.getDouble(latitudeColumn);
				
				distInKM = MapUtils.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), lat, lon);
				h.distanceView.setText(MapUtils.formatDistance(context, distInKM, metricUnits));
			}  else {
				h.distanceView.setText("");
			}

			final int price = cursor
					.getInt(priceRangeColumn);
			// A price range of 0 or below hides the price icons.
			if (price > 0) {
				h.priceView.setRating(price, false);
				h.priceView.setVisibility(View.VISIBLE);
			} else
				h.priceView.setVisibility(View.INVISIBLE);

		}

		/**
		 * When the activity is unavailable, the cursor is not changed, so the old one stays bound.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			if(isActivityUnavailable()) return;
			bindColumns(cursor);
			super.changeCursor(cursor);
		}
		
		/**
		 * Columns are rebound before super.swapCursor, which notifies the list, so rows are never
		 * bound with the old cursor's indexes.
		 */
		@Override
		public Cursor swapCursor(Cursor cursor) {
			bindColumns(cursor);
			return super.swapCursor(cursor);
		}
	}
	
	/**
	 * Holds the row's subviews and the ids of the bound place; it is stored as the row's tag.
	 */
	static final class PoiViewHolder {
		public int mtripId;
		public int poiId;
		public TextView cityAreaView;
		public final TextView distanceView;
		public final TextView titleView;
		public RatingTextView ratingView;
		public final TextView addressView;
		public PriceIconTextView priceView;
		public View favoriteView;
		public View useInTripView;
		public final PositionImageView photoView;
		public final TextView visitedView;
		public final TextView chevronView;
		
		public PoiViewHolder(final View v) {
			cityAreaView = (TextView) v.findViewById(R.id.cityAreaTV);
			distanceView = (TextView) v.findViewById(R.id.poiDistanceTV);
			titleView = (TextView) v.findViewById(R.id.poiTitleTV);
			ratingView = (RatingTextView) v.findViewById(R.id.poiRatingBarRB);
			addressView = (TextView) v.findViewById(R.id.poiAdressTV);
			priceView = (PriceIconTextView) v.findViewById(R.id.priceRangeIV);
			favoriteView = v.findViewById(R.id.favoriteIV);
			useInTripView = v.findViewById(R.id.useInTripIV);
			photoView = (PositionImageView) v.findViewById(R.id.photoIV);
			visitedView = (TextView) v.findViewById(R.id.checkVisiteIV);
			chevronView = (TextView) v.findViewById(R.id.chevronTV);
		}
	}

	/**
	 * Saving a place re-runs the current query, so the new place can appear in the list.
	 */
	@Override
	public void onPlaceSaved(int poiId) {
		scheduleSearch(searchText);
	}
	

	/**
	 * Deleting a place re-runs the current query, so the removed place leaves the list.
	 */
	@Override
	public void onPlaceDeleted() {
		scheduleSearch(searchText);
	}
}
