/*
 * Shows one trip day as a reorderable list of visits grouped under period headers, and saves
 * drag-and-drop moves to the database. After the activity is created, CursorLoadTask runs
 * loadCursor off the main thread, which turns the period types and their visits into an in-memory
 * MatrixCursor. SwitchActivityAdapter renders that cursor with two row layouts. As the
 * TouchInterceptor's drag listener it also rewrites visit order through Visit, Trip and
 * PeriodTypeQueries and reloads the cursor. The trip comes from the host activity, and
 * currentAttraction is shared between cursor building, row binding and delete handling.
 */
package com.velbevik.view.fragment.trip;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.TouchInterceptor;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.dialog.SwitchPoiDialog;
import com.velbevik.view.trip.dialog.SwitchPoiDialog.Callback2;

/**
 * Implements Callback2 only to relay the dialog's visit and period events upward, and it opens
 * that dialog from onListItemClick.
 */
public final class TripActivitySwitchFragment extends ListFragment implements Callback2 {

	private LayoutInflater inflater;
	private boolean isSwapping;
	/**
	 * Zero-based page index from the "num" argument; the day actually loaded is pageNumber + 1.
	 */
	int pageNumber;
	public Location location;
	/**
	 * Row placed under the accommodation period when a day is built, and compared with each row's
	 * id to pick the location marker in bindCursor.
	 */
	private Poi currentAttraction;
	private Trip trip;
	
	
	/**
	 * Column names are kept in fields so that loadCursor's projection and the adapter's
	 * getColumnIndex lookups use the same strings.
	 */
	private String orderInViewColumn = "ZVISIT_ORDER_IN_VIEW";
	private String startingPointColumn = "ZATTRACTION_IS_STARTING_POINT";
	private String separatorColumn = "ZATTRACTION_IS_SEPARATOR_VIEW";
	private String hasPoiItemColumn = "HAS_POI_ITEM";
	/**
	 * The position of each name matters, because every addRow in loadCursor supplies its values in
	 * exactly this order.
	 */
	private String[] projectionColumns = new String[] { "_id",
			"ZA_ZRATING", "ZA_ZNAME",
			"ZA_ZPICTURE", "ZCATEGORY_ZNAME", 			
			"ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", orderInViewColumn,
			"ZA_ZLATITUDE", "ZA_ZLONGITUDE",
			"ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP",
			startingPointColumn, separatorColumn, hasPoiItemColumn, "ZCITYAREA_ZNAME", "ZIDMTRIP", "ZSYMBOL",
			"ZPOIVISIT_ZVISITED", "ZA_HAS_YELP"};
	
	/**
	 * Builds the cursor for day number position by walking period types in order, emitting a
	 * header row per period, followed by either currentAttraction (accommodation) or the period's
	 * visits. Failures in one period are logged and the next period is still tried, so a partial
	 * cursor can be returned. The loop stops early once the activity is gone.
	 */
	private MatrixCursor loadCursor(int position) {
		MatrixCursor visitCursor = new MatrixCursor(projectionColumns);
		currentAttraction = Poi.findVisitOnDay(position, trip.dbId, true, getDatabase());
		Cursor periodTypeCursor = null;
		Cursor periodCursor = null;
		try { 
			periodTypeCursor = PeriodTypeQueries.getPeriodTypesCursor(getDatabase());
			// Numbers visits across the whole day, not per period; for example two morning visits
			// get 1 and 2, and the first afternoon visit gets 3.
			int dayVisitNumber = 1;
			while (periodTypeCursor != null && periodTypeCursor.moveToNext() && !isActivityGone()) {	
				int separtorId = periodTypeCursor.getInt(periodTypeCursor.getColumnIndex("ZPERIODTYPE_ZIDMTRIP"));
				// The negated period-type id makes header ids negative, which is what isEnabled
				// and onItemMove use to tell headers from visits.
				Poi separatorObject = new Poi(-separtorId);
				// Poi fields are reused as column carriers: hasVideo fills the separator flag
				// column, pictureCount the period type, startIndex the day number.
				separatorObject.hasVideo = true;
				separatorObject.name = periodTypeCursor.getString(periodTypeCursor.getColumnIndex("ZPERIODTYPE_ZNAME"));
				separatorObject.pictureCount = separtorId;	
				separatorObject.startIndex = position;					
				int isAccommodation = periodTypeCursor.getInt(periodTypeCursor.getColumnIndex("ZPERIODTYPE_ZISACCOMMODATION")); 
				// The accommodation period shows only currentAttraction under its header; with no
				// such row it falls through to the ordinary period query below.
				if (isAccommodation == 1 && currentAttraction != null) {
					separatorObject.isOwned = true;
					// Positional mapping: endIndex becomes order-in-view, sortIndex
					// order-in-period, isFavorite the starting-point flag, isOwned the has-items
					// flag, shareCode the city area and subjectId the trip id column.
					visitCursor.addRow(new Object[] { separatorObject.poiId, separatorObject.rating,
							separatorObject.name, separatorObject.picture, separatorObject.categoryName, separatorObject.startIndex, separatorObject.pictureCount, 
							separatorObject.endIndex, separatorObject.getLatitude(), separatorObject.getLongitude(), separatorObject.sortIndex, separatorObject.mtripId,
							(separatorObject.isFavorite ? 1 : 0), (separatorObject.hasVideo ? 1 : 0),(separatorObject.isOwned ? 1 : 0), separatorObject.shareCode,
							separatorObject.subjectId, separatorObject.symbol, 0, separatorObject.yelpUrl});
					
					// These flags make the row a non-header, starting-point row in period
					// separtorId at the current day position, so bindCursor draws it with the
					// location marker.
					currentAttraction.hasVideo = false;
					currentAttraction.isFavorite = true;
					currentAttraction.pictureCount = separtorId;	
					currentAttraction.startIndex = position;	
					currentAttraction.endIndex = dayVisitNumber;
							
					visitCursor.addRow(new Object[] {currentAttraction.poiId, currentAttraction.rating,
							currentAttraction.name, currentAttraction.picture, currentAttraction.categoryName, currentAttraction.startIndex, currentAttraction.pictureCount, 
							currentAttraction.endIndex, currentAttraction.getLatitude(), currentAttraction.getLongitude(), currentAttraction.sortIndex, currentAttraction.mtripId,
							(currentAttraction.isFavorite ? 1 : 0), (currentAttraction.hasVideo ? 1 : 0),(currentAttraction.isOwned ? 1 : 0), currentAttraction.shareCode,
							currentAttraction.subjectId, currentAttraction.symbol, 0, currentAttraction.yelpUrl});
					// Skips the visit query for this period, and leaves dayVisitNumber unchanged,
					// so the next visit row still gets the current number.
					continue;
				}
				
				periodCursor = null;
				try {
					periodCursor = Visit.queryVisitsByPeriod(position, separtorId, getDatabase());
					// Drives the header's empty-period label: HAS_POI_ITEM is 1 only when this
					// period has at least one visit.
					separatorObject.isOwned = periodCursor != null && periodCursor.getCount() > 0;		

					
					// For template trips, headers of periods without visits are left out; ordinary
					// trips always get the header, provided the period type's third column is not
					// -1.
					if(!trip.template || periodCursor == null || periodCursor.getCount() > 0){
						if(periodTypeCursor.getInt(2) != -1)
						{
							visitCursor.addRow(new Object[] { separatorObject.poiId, separatorObject.rating,
									separatorObject.name, separatorObject.picture, separatorObject.categoryName, separatorObject.startIndex, separatorObject.pictureCount, separatorObject.endIndex, separatorObject.getLatitude(), separatorObject.getLongitude(), separatorObject.sortIndex ,separatorObject.mtripId , 
									separatorObject.isFavorite?1:0, separatorObject.hasVideo?1:0,separatorObject.isOwned?1:0 , separatorObject.shareCode,
									-1, "", 0, separatorObject.yelpUrl});				
						}
					}
	
					while(isActivityGone() == false && periodCursor != null && periodCursor.moveToNext())
					{
						int id = periodCursor.getInt(periodCursor.getColumnIndex("_id"));
						float rating = periodCursor.getFloat(periodCursor.getColumnIndex("ZA_ZRATING"));
						String attractionName  = periodCursor.getString(periodCursor.getColumnIndex("ZA_ZNAME"));
						int pictureIndex = periodCursor.getColumnIndex("ZA_ZPICTURE");
						String path = null;
						if(pictureIndex >= 0)
						{
							path = periodCursor.getString(pictureIndex);
						}												
						String categoryName = periodCursor.getString(periodCursor.getColumnIndex("ZCATEGORY_ZNAME"));
						String cityArea = periodCursor.getString(periodCursor.getColumnIndex("ZCITYAREA_ZNAME"));
						// Visit rows always get 0 in both flag columns, so they are never headers
						// or starting points; only the accommodation row sets the starting-point
						// flag.
						visitCursor.addRow(new Object[] {id, rating, attractionName, path, categoryName, position, separtorId, dayVisitNumber, 
								periodCursor.getDouble(periodCursor.getColumnIndex("ZA_ZLATITUDE")), periodCursor.getDouble(periodCursor.getColumnIndex("ZA_ZLONGITUDE")), 
								periodCursor.getInt(periodCursor.getColumnIndex("ZVISIT_ZORDERINPERIOD")), periodCursor.getInt(periodCursor.getColumnIndex("ZA_ZIDMTRIP")),
								0, 0, 0, cityArea ,periodCursor.getInt(periodCursor.getColumnIndex("ZIDMTRIP")), 
								periodCursor.getString(periodCursor.getColumnIndex("ZSYMBOL")), periodCursor.getInt(periodCursor.getColumnIndex("ZPOIVISIT_ZVISITED")), 
								periodCursor.getString(periodCursor.getColumnIndex("ZA_HAS_YELP"))});	
						dayVisitNumber++;				
						
					} 
				}catch (Exception e) {
					AppUtils.logException(e, false);
				}finally {
					// Closed per period, because the same variable is reassigned on the next
					// iteration.
					if (periodCursor != null) {
						periodCursor.close();
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {			
			if (periodTypeCursor != null) {
				periodTypeCursor.close();
			}
		}	
		return visitCursor;
	}	

	/**
	 * Used as a cancellation check in loops and callbacks; true when detached or when the host is
	 * finishing.
	 */
	public boolean isActivityGone() {
		return getActivity() == null || getActivity().isFinishing();
	}
	
	/**
	 * Goes through getActivity(), so it is only usable while the fragment is attached.
	 */
	public MtripDao getDatabase() {
		return MtripDao.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageNumber = getArguments() != null ? getArguments().getInt("num") : 1;		
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// trip stays null with any other host, and the load task and its result handler then skip
		// work.
		if (getActivity() instanceof TripActivitySwitchActivity) {
			this.trip = ((TripActivitySwitchActivity) getActivity()).getTrip();
		}	
	}
	
	/**
	 * The load starts here rather than in onCreate so that setListAdapter in onPostExecute runs
	 * after the list view has been created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		(new CursorLoadTask()).execute();
	}

	@Override
	public void onDestroy() {
		// Drops references held by the fragment; the load task and adapter rely on their null
		// checks after this.
		super.onDestroy();
		inflater = null;
		location = null;
		currentAttraction = null;
		
		CommonUtils.clearArray(projectionColumns);
		projectionColumns = null;
		orderInViewColumn = null;
		startingPointColumn = null;
		separatorColumn = null;
		hasPoiItemColumn = null;
		trip = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.trip_activity_switch_activity_list_pager, container, false);

		// The layout's list must be a TouchInterceptor, since the drag handle and the adapter cast
		// getListView() to it.
		TouchInterceptor listView = (TouchInterceptor) view.findViewById(android.R.id.list);
		
		// Remove default background
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		
		// Remove undesired focusing
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		listView.setHorizontalScrollBarEnabled(false);
	    listView.setVerticalScrollBarEnabled(false);
	    
	    listView.setVerticalFadingEdgeEnabled(false);
	    listView.setHorizontalFadingEdgeEnabled(false);
	    
	    // The list state is not saved; each creation rebuilds the rows from the database.
	    listView.setSaveEnabled(false);
	    listView.setScrollingCacheEnabled(true);
	    
	    listView.setTextFilterEnabled(false);
	    // Single choice mode is only set on API level 11 and newer.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	    }
	    
		return view;
	}
	
	@Override
	public void onVisitUpdated() {
		// Each of the three callbacks prefers the parent fragment over the activity, so an event
		// reaches at most one receiver.
		if (getParentFragment() instanceof Callback2) {
			((Callback2) getParentFragment()).onVisitUpdated();
		} else	if (getActivity() instanceof Callback2) {
			((Callback2) getActivity()).onVisitUpdated();
		}
	}
	
	@Override
	public void onVisitDeleted() {
		//maybe deleted item is current item
		if (trip != null && PeriodTypeQueries.isAccommodationPeriodType(getDatabase(), trip.currentPeriod)) {
			// After a delete while on the accommodation period, currentAttraction is reloaded,
			// because the deleted visit may be the one displayed.
			Poi poi = Poi.loadDefault(getDatabase());
			if (poi == null) {
				if (currentAttraction != null) {
					// When no default exists, the old object gets id -8 before being replaced with
					// null.
					currentAttraction.poiId = -8;
				}
			}
			currentAttraction = poi;
		}
		
		if (getParentFragment() instanceof Callback2) {
			((Callback2) getParentFragment()).onVisitDeleted();
		} else	if (getActivity() instanceof Callback2) {
			((Callback2) getActivity()).onVisitDeleted();
		}
	}
	
	@Override
	public void onPeriodUpdated() {
		if (getParentFragment() instanceof Callback2) {
			((Callback2) getParentFragment()).onPeriodUpdated();
		} else	if (getActivity() instanceof Callback2) {
			((Callback2) getActivity()).onPeriodUpdated();
		}
	}

	
	/**
	 * Binds the day cursor to header and visit rows and applies drag moves; column indexes are
	 * cached per cursor in bindColumnIndexes.
	 */
	private final class SwitchActivityAdapter extends ResourceCursorAdapter implements TouchInterceptor.DragSortListener {
		int idColumn;
		int tripIdColumn;
		int yelpColumn;
		int pictureColumn;
		int nameColumn;
		int ratingColumn;
		int latitudeColumn;
		int longitudeColumn;
		int dayNumberColumn;
		int orderInViewColumn;
		int orderInPeriodColumn;
		int categoryColumn;
		int cityAreaColumn;
		int periodTypeColumn;
		int symbolColumn;
		int visitedColumn;
		
		private int startingPointColumn;
		private int separatorColumn;
		private int hasPoiItemColumn;
		
		/**
		 * Id of the visit being dragged; bindView hides that row while dragging, and
		 * onDragFinished resets it to -1.
		 */
		private long swappedItemId;

		public SwitchActivityAdapter(Cursor cursor) {
			super(getActivity().getApplicationContext(), R.layout.trip_activity_switch_activity_row, cursor, 0);			
			// Indexes are read here because the super constructor does not call the overridden
			// changeCursor.
			bindColumnIndexes(cursor);
		}
		
		
		@Override
		public boolean areAllItemsEnabled() {
			// Tells the list that some rows are disabled; isEnabled marks the header rows.
			return false;
		}
		
		@Override
	    public int getViewTypeCount() {
	        // Type 0 is a visit row and type 1 a header, matching isHeaderRow, so recycled views
	        // are never bound with the other holder.
	        return 2;
	    }
		
		private void bindColumnIndexes(Cursor cursor) {
			// A null cursor keeps the previous indexes, so clearing the adapter does not reset
			// them.
			if (cursor == null || isActivityGone()) {
				return;
			}
			idColumn = cursor.getColumnIndex("_id");
			ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
			nameColumn = cursor.getColumnIndex("ZA_ZNAME");
			pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
			categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
			dayNumberColumn = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
			periodTypeColumn = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
			orderInViewColumn = cursor.getColumnIndex(TripActivitySwitchFragment.this.orderInViewColumn);
			latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
			longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
			orderInPeriodColumn = cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD");
			
			startingPointColumn = cursor.getColumnIndex(TripActivitySwitchFragment.this.startingPointColumn);
			separatorColumn = cursor.getColumnIndex(TripActivitySwitchFragment.this.separatorColumn);
			hasPoiItemColumn = cursor.getColumnIndex(TripActivitySwitchFragment.this.hasPoiItemColumn);
			
			cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
			tripIdColumn = cursor.getColumnIndex("ZIDMTRIP");
			symbolColumn = cursor.getColumnIndex("ZSYMBOL");  
			visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
			yelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
		}
		
		
		@Override
		public void changeCursor(Cursor cursor) {
			// Indexes are refreshed before super is called, because super notifies the list and
			// rebinding then reads these indexes.
			bindColumnIndexes(cursor);
			super.changeCursor(cursor);
		}
		
		@Override
		public Cursor swapCursor(Cursor cursor) {
			bindColumnIndexes(cursor);
			return super.swapCursor(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = null;
			// The cursor is already positioned on the row being created, so the row type decides
			// the layout.
			if (isHeaderRow(cursor) == 1) {
				view = inflater.inflate(R.layout.trip_activity_header_switch_row, null, false);
				HeaderRowHolder holder = new HeaderRowHolder(view);
				view.setTag(holder);
				
			} else {
				view = inflater.inflate(R.layout.trip_activity_switch_activity_row, null, false);
				final PoiRowHolder holder = new PoiRowHolder(view);
				final View row = view;
				 // Dragging starts only from the handle view, and holder.id is whatever row was
				 // last bound into this recycled view.
				 view.findViewById(R.id.routeDNDLL).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
							TouchInterceptor list = ((TouchInterceptor) getListView());
						    list.startDrag(row, holder.id, event);
						}
						// Returning false leaves the event unconsumed, so normal touch handling of
						// the row continues.
						return false;
					}
	             });
				
				view.setTag(holder);
			}	
			return view;
		}
		
		private int isHeaderRow(Cursor cursor) {
			// Reads the flag at the cursor's current position; a row counts as a header when the
			// separator column is 1.
			if (cursor != null && cursor.getInt(separatorColumn) == 1) {
				return 1;
			}
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers carry negative ids (the negated period type), so they are disabled and
			// cannot be clicked or selected.
			return getItemId(position) > -1;
		}
		
		@Override
		public int getItemViewType(int position){
			try {
				// getItem moves the cursor to position; a failed move or a closed cursor falls
				// back to the visit type.
				return isHeaderRow((Cursor) getItem(position));
			} catch (Exception e) {
				return 0;
			}
		}
			
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A cursor closed by a reload can still reach a late bind; such views are left
			// untouched.
			if (cursor.isClosed()) {
				return;
			}
			// Resets visibility, because a recycled view may have been made INVISIBLE as the
			// dragged row.
			view.setVisibility(View.VISIBLE);
			if(isHeaderRow(cursor) == 1) {	
				HeaderRowHolder holder = (HeaderRowHolder) view.getTag();
				holder.separatorView.setText(cursor.getString(nameColumn).toUpperCase());
				// The empty label shows when the period has no visits, as computed in loadCursor.
				if(cursor.getInt(hasPoiItemColumn) == 0) {
					holder.emptyView.setVisibility(View.VISIBLE);
				} else {
					holder.emptyView.setVisibility(View.GONE);
				}
			} else {
				int rowId = cursor.getInt(idColumn);
				// Hides the row being moved so the drag overlay is not drawn on top of its stale
				// copy.
				if (((TouchInterceptor) getListView()).isDragging() && rowId == swappedItemId) {
					//the dragged row stays hidden while items are swapped
					view.setVisibility(View.INVISIBLE);
				} else {
					PoiRowHolder holder = (PoiRowHolder) view.getTag();
					holder.bindCursor(cursor);
				}
			}
		}

		final class HeaderRowHolder {
			public TextView separatorView;
			public View emptyView;

			public HeaderRowHolder(View view) {
				this.separatorView = (TextView) view.findViewById(R.id.separatorLL);
				this.emptyView =  view.findViewById(R.id.emptyView);
			}
		}
			
		final class PoiRowHolder extends RowInfo{
			public View visitedView;
			public TextView titleView;
			public RatingTextView ratingView;
			public TextView categoryView;
			public TextView cityAreaView;
			public PositionImageView pictureView;

			public PoiRowHolder(View view) {
				this.visitedView = view.findViewById(R.id.visitedPoiTV);
				this.titleView = (TextView) view.findViewById(R.id.poiTitleTV);
				this.ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
				this.categoryView = (TextView) view.findViewById(R.id.poiCategoryTV);
				this.cityAreaView = (TextView) view.findViewById(R.id.cityAreaTV);
				this.pictureView = (PositionImageView) view.findViewById(R.id.pictureThumbPIV);
			}
			
			@Override
			public String toString() {
				if (titleView != null) {
					return titleView.getText().toString();
				}
				return super.toString();
			}
			
			/**
			 * Fills RowInfo from the row, which onListItemClick later reads. Visual fields are
			 * bound only for positive ids, so other rows keep the text and image of their recycled
			 * view.
			 */
			public void bindCursor(Cursor cursor) {
				visitedView.setVisibility(cursor.getInt(visitedColumn) == 1 ? View.VISIBLE : View.INVISIBLE);
							
				tripId = cursor.getInt(tripIdColumn);
				// selected records whether the row's coordinates are valid for a map.
				selected = MapUtils.isValidCoordinate(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
				id = cursor.getInt(idColumn);
				dayNumber = cursor.getInt(dayNumberColumn);
				dayPeriod = cursor.getInt(periodTypeColumn);
				boolean isStartingPoint = cursor.getInt(startingPointColumn) == 1;
				
				if (id > 0) {
					PositionImageView pictureIView = pictureView;
					// The location marker is used only on the starting-point row whose id equals
					// currentAttraction's; every other visit shows its symbol and order number.
					boolean showLocation = currentAttraction != null && isStartingPoint && id == currentAttraction.poiId;
					
					pictureIView.clipToRound = false;
					int orderInView = cursor.getInt(orderInViewColumn);
					if (showLocation) {
						pictureIView.placeholderText = "J";
						pictureIView.setTypeface(FontProvider.getMtripFont(getActivity().getApplicationContext()));
						pictureIView.setPosition(-1);
					} else {						
						pictureIView.placeholderText = cursor.getString(symbolColumn);
						pictureIView.setTypeface(FontProvider.getMtripSubjectsFont(getActivity().getApplicationContext()));
						pictureIView.setPosition(orderInView);
					}
					
					try {
						// Image loading is skipped during onItemMove, while the cursor is being
						// swapped.
						if (getOuterFragment().isSwapping == false) {
							pictureIView.setVisibility(View.VISIBLE);
							pictureIView.setScaleType(ImageView.ScaleType.FIT_XY);  
							getOuterFragment().getContext();
							ImageLoader.loadImageByMode(cursor.getString(pictureColumn), pictureIView, false);
						}
					} catch (OutOfMemoryError e) {
						AppUtils.logException(e, false);
					}
					titleView.setText(cursor.getString(nameColumn));
					
					ratingView.setVisibility(View.VISIBLE);
					ratingView.setRating(cursor.getFloat(ratingColumn));
					
					String categoryName = cursor.getString(categoryColumn);
					categoryView.setText(categoryName);
					cityAreaView.setText(cursor.getString(cityAreaColumn));	
					// position mirrors the order-in-view number assigned in loadCursor.
					position = orderInView;
				}
			}
		 } 
	
		/**
		 * Called when a dragged row is dropped between positions. If both rows are visits, it
		 * swaps their order and period. If the target is a header, it moves the visit into the
		 * chosen period. Afterwards the cursor for the trip's current day is rebuilt. Drags that
		 * start on a header change nothing but still refresh the list.
		 */
		@Override
		public void onItemMove(int fromIndex, int toIndex, long id) {	
			getClass().getName();
			new EmptyHolder();		
			MtripDao tmpSqlAdapter;
			// isSwapping suppresses image loads in bindCursor until this method finishes.
			swappedItemId = id;
			isSwapping = true;
			// Writes use the trip's current day, not the page's day number.
			int dayNumber = trip.currentDayNumber;
			
			int fromDayPeriod = getDayPeriodAt(fromIndex);
			int toDayPeriod = getDayPeriodAt(toIndex);
			
			int fromOrderInPeriod = getOrderInPeriodAt(fromIndex);
			int toOrderInPeriod = getOrderInPeriodAt(toIndex);
			
			new StringBuilder("swap-   OrderInPeriod fromOrderInPeriod ").append(fromOrderInPeriod).append(" toOrderInPeriod ").append(toOrderInPeriod);
			AppUtils.debugLog();
			new StringBuilder("swap-  DayPeriod fromDayPeriod ").append(fromDayPeriod).append(" toDayPeriod ").append(toDayPeriod);
			AppUtils.debugLog();
			new StringBuilder("swap- DragListenerfrom  DragListener from ").append(fromIndex).append(" DragListener to ").append(toIndex);
			AppUtils.debugLog();
			
			// getItemId and getColumnValueAt both move the adapter cursor; the values are read
			// before any swap replaces the cursor.
			int fromId = (int) getItemId(fromIndex);
			int toId = (int) getItemId(toIndex);
			
			new StringBuilder("swap- DragListenerfrom   DragListener fromId ").append(fromId).append(" DragListener toId ").append(toId);
			AppUtils.debugLog();
			
			tmpSqlAdapter = getDatabase();

			// Exchanges positions. With equal orders the moved item gets order + 1; for example
			// both at 2 gives the dragged visit 3 and the target visit 2, each in the other's
			// period.
			if ((fromId >= 0) && (toId >= 0)) { // swap 2 items			
							
				if(fromOrderInPeriod == toOrderInPeriod){
					toOrderInPeriod +=1;					
				}	
				
				Visit.updateVisitOrder(tmpSqlAdapter, fromId, toOrderInPeriod, dayNumber, toDayPeriod, trip.dbId);
				Visit.updateVisitOrder(tmpSqlAdapter, toId,  fromOrderInPeriod,  dayNumber, fromDayPeriod, trip.dbId);
									
				swapCursor(loadCursor(trip.currentDayNumber));
				
			} else if ((fromId >= 0) && (toId < 0)) { // place item under separator
				// Dropped on its own period's header at a different order, meaning it was dragged
				// above that header, so it goes to the previous period.
				if ((fromDayPeriod == toDayPeriod) && (fromOrderInPeriod != toOrderInPeriod)) {
					// move item to the separator above it
					toDayPeriod = PeriodTypeQueries.getPreviousPeriodType(tmpSqlAdapter, fromDayPeriod);					
				} else {	
					// The accommodation period is never a drop target; the next period is used
					// instead. If that is again the accommodation id, the move is abandoned
					// without reloading.
					if(PeriodTypeQueries.isAccommodationPeriodType(tmpSqlAdapter, toDayPeriod)) {
						toDayPeriod = PeriodTypeQueries.getNextPeriodType(tmpSqlAdapter, toDayPeriod); 
						if (toDayPeriod == PeriodTypeQueries.getAccommodationPeriodTypeId(tmpSqlAdapter)) {
							isSwapping = false;
							return;
						}
					}
				}
				
				// Prevents a second visit of the same poi in one period.
				if(Visit.hasVisitForPoi(tmpSqlAdapter, fromId, dayNumber, toDayPeriod, trip.dbId)){	
					//if item already exists in period do nothing
				} else {
					if (toIndex < fromIndex) {
						//dragged up: place after the last visit of the target period							
						int orderInPeriod = Visit.getMaxOrderInPeriod(dayNumber, toDayPeriod, trip.dbId, tmpSqlAdapter) + 1;								
						Trip.updateVisitOrder(tmpSqlAdapter, fromId, orderInPeriod, dayNumber, toDayPeriod, fromDayPeriod, trip.dbId);
					} else {							
						//dragged down: place first in the target period
						Visit.renumberVisits(tmpSqlAdapter, dayNumber, toDayPeriod, trip.dbId);
						Trip.updateVisitOrder(tmpSqlAdapter, fromId, 1, dayNumber, toDayPeriod, fromDayPeriod, trip.dbId);
					}
				}			

				
				swapCursor(loadCursor(trip.currentDayNumber));

			}
			
			// Cleared only after swapCursor, so rebinding during the reload still skips image
			// loads.
			isSwapping = false;
			
			notifyDataSetChanged();
		    // The cursor is replaced, so every visible view is rebound to fresh data.
		    getListView().invalidateViews();
		}
		
				
		private int getDayPeriodAt(int index){
			return getColumnValueAt(index, periodTypeColumn);
		}

		private int getOrderInPeriodAt(int index){
			return getColumnValueAt(index, orderInPeriodColumn);
		}

		
		/**
		 * Returns the int at index in the given column, or 0 when there is no cursor or index is
		 * out of range. Both calls leave the cursor moved.
		 */
		private int getColumnValueAt(int index, int columnIndex) {
			Cursor cursor = getCursor();
			if (cursor != null) {
				if (cursor.moveToPosition(index)) {
					new StringBuilder("swap- DragListenerfrom  DragListener moveToPosition ").append(index).append("|")
							.append(cursor.getInt(columnIndex)).append("|").append(columnIndex);
					AppUtils.debugLog();
					return cursor.getInt(columnIndex);
				}else{
					new StringBuilder("swap- DragListenerfrom  DragListener moveToPosition error for : ").append(index)
							.append("|").append(columnIndex);
					AppUtils.debugLog();
				}
			} else {
				new StringBuilder("swap- DragListenerfrom  DragListener cursor==null error for : ").append(index).append("|")
						.append(columnIndex);
				AppUtils.debugLog();
			}			
			return 0;
		}

		
		@Override
		public void onDragFinished() {
			if (isActivityGone()) {
				return;
			}
			
			// Touches the main trip once per drag rather than once per move.
			Trip.touchMainTrip(getDatabase());
		    // Clearing the id unhides the dragged row on the next bind.
		    swappedItemId = -1;		    
		    notifyDataSetChanged();
		}

		final TripActivitySwitchFragment getOuterFragment() {
			return TripActivitySwitchFragment.this;
		}
	}
	
	/**
	 * Builds the day cursor off the main thread and installs a new adapter with it on the main
	 * thread.
	 */
	private final class CursorLoadTask extends AsyncTask {
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadCursorInBackground(); 
		}

		@Override
		protected void onPostExecute(Object cursorResult) {
			Cursor cursor = (Cursor) cursorResult;
			super.onPostExecute(cursor);
			// A result arriving after the host has gone or without a trip is dropped.
			if (isActivityGone() || trip == null) {
				return;
			}
			
			// A null cursor clears the list instead of leaving an old adapter.
			if (cursor == null) {
				setListAdapter(null);
				return;
			}
			
			setListAdapter(new SwitchActivityAdapter(cursor));
		}
		
		private Cursor loadCursorInBackground() {
			Cursor cursor = null;
			try {
				if (trip != null && !isActivityGone()) {
					// Page 0 shows day 1, and the default page 1 shows day 2.
					cursor = loadCursor(pageNumber + 1);
				}
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}	
			return cursor;
		}
	}
	
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Header rows are disabled through isEnabled, so clicks come from visit rows, whose tag is
		// a PoiRowHolder.
		final RowInfo row = (RowInfo) view.getTag();
		if(row == null) {			
			return;
		} 
		final int rowId = row.id;
		// A row with id -2 opens nothing.
		if(rowId == -2) {
			return;
		}

		// First saves the clicked row's day and period as the trip's current position, then opens
		// SwitchPoiDialog only if the fragment is still attached.
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object[] params) {
				return updateSelection();
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute((Void) result);
				
				if (isActivityGone() == false) {
					SwitchPoiDialog.open(getChildFragmentManager(), row.dayPeriod, row.tripId, rowId);
				}
			}
			
			// Failures are logged and still return null, so the dialog opens even if the save
			// failed.
			private Void updateSelection() {
				try {
					//update trip position
					trip.currentDayNumber = row.dayNumber;
					trip.currentPeriod = row.dayPeriod;					
					Trip.updateCurrentPosition(trip.currentDayNumber, trip.currentPeriod, trip.dbId, trip.shareId, getDatabase());
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}		
				return null;
			}
		}.execute();	
	}
	
	/**
	 * Per-row values set in bindCursor and carried in the view tag for click handling.
	 */
	private static class RowInfo {
		public boolean selected;
		public int position;
		public int id;
		public int dayPeriod;
		public int dayNumber;
		protected int tripId;
		
		@Override
		public String toString() {
			return "position: " + position + " id " + id + " dayPeriod : " + dayPeriod + " dayNumber: " + dayNumber;
		}
	}
}
