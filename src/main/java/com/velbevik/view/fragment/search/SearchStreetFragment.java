package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.StreetQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.skobbler.ngx.search.SKSearchResult;

/**
 * Search by name streets fragment
 * 
 */
public class SearchStreetFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks{

	/**
	 * Fragment argument holding the search text.
	 */
	private static final String ARG_KEY = "msg";
	
	/** Search text input */
	private EditText searchEditText;
	/** List view showing the found streets */
	private ListView resultsList;
	/** Adapter binding the street rows */
	private StreetCursorAdapter adapter;
	/** Keep inflater in memory */
	private LayoutInflater inflater;
	/** Clear search button */
	private View clearButton;
	/** UI loading spinner */
	View progressView;
	/** Remember current search filter */
	private String query;
	/** Handler used to delay the search until typing stops */
	private Handler handler;
	/*
	 * This runnable is posted 750 ms after the last
	 * entered character to be able
	 * to send query to database
	 */
    Runnable searchRunnable = new Runnable(){

        @Override
        public void run() {
        	// Is view status still the same ?
        	if(!isActivityUnavailable() && progressView!=null){
        		// Give search term to data loader with filter
            	Bundle args=new Bundle();
                // Only the latest query is sent; earlier keystrokes were dropped by
                // removeCallbacks, so one loader restart runs per pause in typing.
                args.putString(ARG_KEY, query);     
                // Start loading data
                getLoaderManager().restartLoader(0, args, SearchStreetFragment.this);
                // Hide the progress view
                progressView.setVisibility(View.INVISIBLE);
            }
         }
    };

	/**
	 * Returns a new instance of this fragment for the given search text.
	 */
	public static SearchStreetFragment newInstance(String message4Ui) {
		SearchStreetFragment fragment = new SearchStreetFragment();
		Bundle args = new Bundle();
		args.putString(ARG_KEY, message4Ui);
		fragment.setArguments(args);
		return fragment;
	}/* End of 'newInstance' method */
	
	/**
	 * Empty constructor
	 */
	public SearchStreetFragment() {
		// Created in the constructor, so the handler binds to the thread that builds the fragment,
		// which should be the main thread because searchRunnable touches views.
		handler=new Handler();
	}/* End of empty 'constructor' method */

	@Override
    public void onDestroy() {
    	super.onDestroy();
		
		// Destroy loader thread and set listAdapter to null
		getLoaderManager().destroyLoader(0);
    	
    	inflater=null;
    	adapter=null; 
    	query=null;
    	resultsList=null;
    	clearButton=null;
    	progressView=null;
    	// With handler and searchRunnable null, onTextChanged skips posting, so no delayed search
    	// can run after destruction.
    	handler=null;
    	searchRunnable=null;
    	searchEditText=null;
	}/* End of 'onDestroy' method */
	
	/**
	 * View holder to optimize adapter
	 *
	 */
	static final class PoiViewHolder{

		public final TextView nameView;
		/**
		 * Set in bindView from the cursor "_id" column and read in the item click handler; null
		 * until the row has been bound once.
		 */
		protected Integer poiId;
		
		/**
		 * 
		 * Constructor
		 * 
		 * @param rowView
		 */
		public PoiViewHolder(View rowView){
			nameView=(TextView)rowView.findViewById(R.id.poiNameTV);
		}/* End of 'PoiViewHolder' constructor */
		
	}/* End of inner 'PoiViewHolder' class */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.search_street_fragment, container, false);
		
		progressView=view.findViewById(R.id.waitingPB);
		
		// Get arguments
		Bundle args=getArguments();
        // getArguments() is not checked, so the fragment must be built with arguments, as
        // newInstance does.
        query=args.getString(ARG_KEY);

        // Searched text view
        searchEditText = (EditText)view.findViewById(R.id.searchEditText);
        
		// Get list view
		resultsList=(ListView)view.findViewById(R.id.poinOfInterestLV);
		
		// Manage item click
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		        // Rows without a PoiViewHolder tag are ignored rather than cast.
		        Object tagObject = view.getTag();
		        if(tagObject == null){
		            return;
				}
		        
		
				SKSearchResult result = new SKSearchResult();
				// poiId is an Integer, so a row tagged but never bound would unbox null here.
				result.setId(((PoiViewHolder) tagObject).poiId);
				getSearchListener().onResultSelected(result, query);				
				AppUtils.hideKeyboard(getActivity());
			}/* End of 'onItemClick' method */
		});

		
		adapter = new StreetCursorAdapter();
		
		// Get button to clear any filter
		clearButton=view.findViewById(R.id.cleanITV);
		
		// Clear search field and hide the progress view
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				searchEditText.setText("");
				progressView.setVisibility(View.INVISIBLE);
			}
		});
		
		
		// Set on change listener
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
				if(progressView!=null){
					progressView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Is activity unavailable ?
				if(isActivityUnavailable()){
					return;
				}
				
				// Not still have text or just the default text ?
				if (s == null || s.toString().equalsIgnoreCase(getString(R.string.Search_Poi_or_street_by_name)) || s.length() <= 0) {
					
					if(progressView!=null){
						progressView.setVisibility(View.INVISIBLE);
					}
					if(clearButton!=null){
						clearButton.setVisibility(View.GONE);
					}
					
				}else{
					// Display clear button
					if(clearButton!=null){
						clearButton.setVisibility(View.VISIBLE);
					}
					
					// Saved before posting so searchRunnable reads the newest text when it fires
					// 750 ms later.
					query=s.toString();
					if(handler!=null && searchRunnable!=null){
						// Cancelling the pending run before reposting means each new keystroke
						// restarts the 750 ms wait.
						handler.removeCallbacks(searchRunnable);
			            handler.postDelayed(searchRunnable, 750);
					}
				}
				
			}/* End of 'onTextChanged' method */
		});

		// Set possible auto filter
		if(!CommonUtils.isBlank(query)){
			// Setting the text fires onTextChanged, which schedules the initial search for a query
			// passed in the arguments.
			searchEditText.setText(query);
		}

		// Focus ?
		if(getUserVisibleHint()){
			searchEditText.requestFocus();
			searchEditText.requestFocusFromTouch();
			UiHelper.focusEditText(searchEditText);
		}
		
		return view;
	}/* End of 'onCreateView' method */
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	
	private final class StreetCursorAdapter extends ResourceCursorAdapter{

		private int idColumn;
		private int nameColumn;
		
		private StreetCursorAdapter() {
			// The cursor starts null with no flags; data arrives later through swapCursor from
			// onLoadFinished.
			super(getActivity().getApplicationContext(), R.layout.more_search_street_list_activity_row, null, 0);
		}/* End of inner 'StreetCursorAdapter' constructor*/

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = getInflater().inflate(R.layout.more_search_street_list_activity_row, parent, false);
			final PoiViewHolder viewHolder = new PoiViewHolder(view);
			view.setTag(viewHolder);
			return view;
		}/* End of 'newView' method */

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final PoiViewHolder viewHolder = (PoiViewHolder)view.getTag();
			viewHolder.poiId = cursor.getInt(idColumn);
			viewHolder.nameView.setText(cursor.getString(nameColumn));
		}/* End of 'bindView' method */

		@Override
	    public void changeCursor(Cursor cursor) {
	        // Indexes are refreshed before the new cursor is bound, so bindView never reads
	        // columns with indexes from a previous cursor.
	        updateColumnIndexes(cursor);
	        super.changeCursor(cursor);
	    }/* End of 'changeCursor' method */

		private void updateColumnIndexes(Cursor cursor) {
			// A null cursor keeps the old indexes; no rows are bound while the cursor is null.
			if(cursor == null){
				return;
			}
	        // getColumnIndex returns -1 when a column is missing, and bindView would then fail on
	        // that cursor.
	        idColumn = cursor.getColumnIndex("_id");
	        nameColumn = cursor.getColumnIndex("ZA_ZNAME");			
		}/* End of 'updateColumnIndexes' method */

		@Override
		public Cursor swapCursor(Cursor cursor) {
			updateColumnIndexes(cursor);
			return super.swapCursor(cursor);
		}

	}/* End of inner 'StreetCursorAdapter' class */
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Analytics.logActivityView("Search street");
	}/* End of 'onActivityCreated' method */
	
	/**
	 * Get inflater instance
	 * 
	 * @return Inflater to help inflating XML list view rows
	 */
	public final LayoutInflater getInflater(){
		
		if(inflater==null){
			inflater=((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		
		return inflater;
	}/* End of 'getInflater' method */
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
		return new AsyncCursorLoader(getActivity()){
			
			@Override
		    protected void onStartLoading() {
		        super.onStartLoading();
		    }

			@Override
			public Object loadInBackground() {
				
				Cursor cursor=StreetQueries.searchStreets(args.getString(ARG_KEY), getDatabase());

				// Prepare the cursor before handing it to the adapter
				return AppUtils.prepareCursor(cursor);
			}/* End of 'loadInBackground' method */
			
		};
	}/* End of 'onCreateLoader' method */

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor=(Cursor)data;
		adapter.swapCursor(cursor);
		// The adapter is set again on every load so the list is attached after the first result.
		resultsList.setAdapter(adapter);
	}/* End of 'onLoadFinished' method */


	@Override
	public void onLoaderReset(Loader loader) {
		// Releases the cursor reference before the loader closes it.
		adapter.swapCursor(null);
	}/* End of 'onLoaderReset' method */

	/**
	 * @return Argument key holding the search text
	 */
	public static String getArgumentKey() {
		return ARG_KEY;
	}/* End of 'getArgumentKey' method */

}/* End of 'SearchStreetFragment' class */
