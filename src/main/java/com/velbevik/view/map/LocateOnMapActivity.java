/*
 * Lets the user pick a location on a map and confirm it, with a button that reads either Route or
 * Save depending on the requested LocationSource. setupMapFragment reads the intent extras and
 * picks a starting map area. When the device is online and a place is being saved without a usable
 * center, it geocodes the place's address in the background and moves the map there. Otherwise it
 * opens the search results for the passed search message. showMapArea is the one point where the
 * shared mapArea field changes and the map fragment is told to show it.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.settings.SelectionHolder;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.LocationSource;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.datepicker.TitleEditor;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.map.locate.MapLocateFragment;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.skobbler.ngx.search.SKSearchResult;

import org.mapsforge.a.a.a_2;

import java.util.List;
import java.util.Locale;

/**
 * map activity, from which you define a location
 *
 */

public class LocateOnMapActivity
	extends BaseMapViewActivity<MapViewFragment>
	implements TitleEditor.TitleEditListener, DateSelectionDialog.DateSelectionListener, SearchFragment.SearchCallbacks
{
    /**
     * The default for missing coordinate extras. It lies outside any valid latitude or longitude,
     * so comparing against it detects that no center was passed.
     */
    final double defaultCoordinate =  - 500;
    /**
     * Read from the intent extras. Equals defaultCoordinate when the caller passed no center.
     */
    private double centerLatitude;
    private double centerLongitude;
    private BoundingBox mapArea;
    private int tile;
    private int zoom;
    
    TextView searchEditText;
    String searchMessage;
    CityAreaSelectorFragment cityAreaFragment;
    Poi place;

    @Override
    protected final int getLayoutId() {
    	return R.layout.locate_on_map_activity;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	place = null;
    	searchMessage = null;
    	searchEditText = null;
    	cityAreaFragment = null;
    }

    @Override
    protected final MapViewFragment createMapFragment() {
		// Looks up the fragment by tag so that a recreated activity reuses the existing fragment
		// instead of adding a second copy.
		Fragment frg = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (frg == null) {
			frg = new MapLocateFragment();
		}
        
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!frg.isAdded()) {
        	transaction.add(R.id.map_fragment_container, frg, "CURRENT_FRAGMENT_MAP");
        }
		else {
        	transaction.show(frg);
        }

		transaction.commit();
		// Running the pending transactions at once attaches the fragment before it is returned, so
		// callers can use it immediately.
		getSupportFragmentManager().executePendingTransactions();
		
		return (MapViewFragment)frg;
    }

    @Override
	protected final void setupMapFragment() {

    	Bundle extras = getIntent().getExtras();
    	// The intent must carry extras with MODE_KEY holding a LocationSource constant name.
    	// valueOf throws IllegalArgumentException for an unknown name.
    	LocationSource source = LocationSource.valueOf(extras.getString("MODE_KEY"));
   
    	findViewById(R.id.searchLL_ref).setOnClickListener(new LocateSearchClickListener(this));
		searchEditText = (TextView) findViewById(R.id.searchEditText);
		searchEditText.setHint(R.string.Search_streets_by_name);

		Button confirmBtn = (Button) findViewById(R.id.routeBtn);

		// FOR_ROUTAGE_TRIP and FOR_ROUTAGE_POI_DETAIL label the confirm button Route. Every other
		// source labels it Save.
		switch (source) {
    		case FOR_ROUTAGE_TRIP:
    		case FOR_ROUTAGE_POI_DETAIL:
    			confirmBtn.setText(R.string.Route);
    			break;
    		default:
    			confirmBtn.setText(R.string.Save);
    			break;
		}

		confirmBtn.setOnClickListener(new LocateConfirmClickListener(this, source));

		cityAreaFragment = (CityAreaSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.cityAreaFragment);

		if (extras != null) {
			searchMessage = extras.getString("MESSAGE_KEY_OF_SEARCH");

			// Takes the place to save from the shared SelectionHolder rather than from the extras.
			place = SelectionHolder.getInstance().poiForSaving;
			centerLatitude = extras.getDouble("center_latitude_key", defaultCoordinate);
			centerLongitude = extras.getDouble("center_longitude_key", defaultCoordinate);

			tile = extras.getInt("com.velbevik.osm.views.tile", -1);

		    mapArea = BoundingBox.current(MtripDao.getInstance(getApplicationContext()));

			zoom = extras.getInt("com.velbevik.osm.views.zoom", -100);
		}

		// Picks the first map area only when the city filter is on and the layout has a city-area
		// selector. Any exception here is logged, and setup continues.
		if (GuideCache.get(getApplicationContext()).cityFilter && cityAreaFragment != null) {

			BoundingBox defaultBox = null;
			try {
			    // Order of choice: a positive tile gives the current box. Otherwise, if either
			    // coordinate is the sentinel, the current box is used. Otherwise a box is built
			    // around the center, e.g. (10.0, 20.0) with tile -1 gives
			    // BoundingBox.fromLocation.
			    if (tile > 0) {
					defaultBox = BoundingBox.current(MtripDao.getInstance(getApplicationContext()));
			    }
				if (defaultBox == null) {
					if (centerLatitude == defaultCoordinate || centerLongitude == defaultCoordinate) {
					    defaultBox = BoundingBox.current(MtripDao.getInstance(getApplicationContext()));
                    } else {
			    		defaultBox = BoundingBox.fromLocation(new a_2(centerLatitude, centerLongitude), MtripDao.getInstance(getApplicationContext()));
				    }
	    		}

				// The selector is told first, then the map is moved without requesting bounds.
				cityAreaFragment.onAreaSelected(defaultBox);
				showMapArea(defaultBox, false);
            }
            catch (Exception e) {
		        AppUtils.logException(e, false);
	        }
		}

        // Geocoding needs a connection and a place. It runs when both coordinates are the sentinel
        // or the passed center equals the current box's center, i.e. when no distinct position was
        // given.
        if (AppUtils.isOnline(getApplicationContext()) && place != null &&
        	((centerLatitude == defaultCoordinate && centerLongitude == defaultCoordinate)
        	|| (new a_2(centerLatitude, centerLongitude)).equals(mapArea.getCenter())))
        {
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.waitingGeolocPB);
			progressBar.setVisibility(View.VISIBLE);

	        // The Geocoder lookup blocks, so it runs in doInBackground. The result is applied in
	        // onPostExecute on the main thread.
	        new AsyncTask()
	    	{
				@Override
				protected Object doInBackground(Object[] params) {
					return loadLocation();
				}
		        
		        @Override
		        protected void onPostExecute(Object result)
		        {
		        	final a_2 point = (a_2)result;

		        	// Stops before touching views if the activity finished while the lookup ran.
		        	if (isFinishing()) {
			        	return;
			        }

		            try {
		            	progressBar.setVisibility(View.GONE);

			        	 MtripDao dao = MtripDao.getInstance(getApplicationContext());
			        	 if (GuideDataAccess.hasCityAreaFilter(dao)) {
			        		 BoundingBox newMapArea = null;
			        		 // Choice of area: a geocoded point gives a box around it. With no
			        		 // point but a known municipality, the current box is used. Any
			        		 // remaining null falls back to the current box, which is shown
			        		 // without notifying the city selector.
			        		 if (point != null) {
			    	            newMapArea = BoundingBox.fromLocation(point, dao);
			        		 } else if (place.municipality != null) {
			        			 newMapArea = BoundingBox.current(dao);
			        		 }
	
			        		 if (newMapArea == null) {
			        			 newMapArea = BoundingBox.current(MtripDao.getInstance(getApplicationContext()));
			        			 showMapArea(newMapArea, false);
		    		    	 } else {
			        			 cityAreaFragment.onAreaSelected(newMapArea);
					    	     showMapArea(newMapArea, false);
			        		 }

			        	 } else {
			        		 //在不需要去修改市镇的情况下, 把市镇以外的信息提示在搜索文字格.
				    		   if (searchMessage != null && searchMessage.length() > 0) {
									searchEditText.setText(searchMessage);
					    	   }
			        	 }
		            }
		        	catch (Exception e) {
			            AppUtils.logException(e, false);
		            }

		            super.onPostExecute(point);
		        }
		        
		        private a_2 loadLocation()
		        {
		        	try {
		        		// The address fields are joined with spaces into one free-text query.
		        		String searchPlace =  (place.cityName + " " + place.street + " " + place.municipality + " " + place.zip);
		        		int maxResults = 2;
		        		// Asks for at most two matches.
		        		List<Address> addresses = (new Geocoder(getApplicationContext(), Locale.getDefault())).getFromLocationName(searchPlace, maxResults);
		        		if (addresses != null) {
			        		// Returns the first match that has both a latitude and a longitude.
			        		// Later matches are ignored.
			        		for (final Address address : addresses) {
			        			if (address != null && address.hasLatitude() && address.hasLongitude()) {
			        				final a_2 point = new a_2(address.getLatitude(), address.getLongitude());
			        				return point;
			        			}
			        		}
			        	}
		        	}
		        	catch (Exception e) {
			            AppUtils.logException(e, false);
		            }

		        	// Reached when there are no results, no match has both coordinates, or the
		        	// lookup threw (already logged). The caller then falls back to the current
		        	// box.
		        	return null;
		        }

	        }.execute();

    	} else {
    		// With no geocoding, a non-empty search message is both put in the search field and
    		// used to open the search results straight away.
    		if (searchMessage != null && searchMessage.length() > 0) {
    			searchEditText.setText(searchMessage);
	            AppNavigator.showSearchResults(searchMessage, getSupportFragmentManager());
    		}
    	}

    }

    /**
     * Stores the area before drawing it, so mapArea always holds the last area shown. If the map
     * fragment does not exist yet, only the field changes.
     */
    private void showMapArea(BoundingBox newMapArea, boolean requestBounds) {
    	mapArea = newMapArea;
		MapViewFragment frg = this.mapFragment;
		if (frg != null) {
			frg.showRoute(newMapArea, requestBounds);
		}
    }
    
 
	@Override
	public final void onSearchFilterChanged(int poiId, int position, int mtripPoiId, String query) {
		MapViewFragment frg = mapFragment;
		if (frg != null && !isFinishing()) {
			// The filter change only moves the map by poiId; position, mtripPoiId and
			// query are not used here.
			frg.isWithinBounds(poiId);
			// Navigates back once the map has been moved.
			AppNavigator.handleBackPressed(this, getSupportFragmentManager());
		}
    }

    @Override
    public final void onResultSelected(SKSearchResult place, String mess) {
		MapViewFragment frg = this.mapFragment;
		if (frg != null) {
		    // Passes the chosen result to the map when it exists. The back navigation below runs
		    // either way.
		    frg.onSearchResultSelected(place);
		}
		AppNavigator.handleBackPressed(this, getSupportFragmentManager());
	}

    /**
     * key to store/select search query
     */
    @Override
    public final String getMessKey() {
        // The same key getQuery reads from prefs, so the stored query and the key handed out stay
        // paired.
        return "user_message_key";
    }

    @Override
    public final String getQuery() {
        // Yields an empty string when no query has been stored.
        return prefs.getString("user_message_key", "");
    }

	@Override
	public final void handleBackButton() {
        // Leaving with back reports a cancelled result to the caller.
        setResult(Activity.RESULT_CANCELED);
        finish();
	}

	@Override
	public final void onResult2(int requestCode, String data, Object object) {
		super.onResult2(requestCode, data, object);
   	    switch (requestCode) {
   		// Only request code 45 is acted on: it shows a toast and reports success. Every code is
   		// first passed to super.
   		case 45:
   			GuideUtils.showShortToastById(this, R.string.New_place_has_been_created);
   			setResult(Activity.RESULT_OK);
   			finish();
   			break;
		}
	}

	@Override
	public final String title() {
		return null;
	}

	@Override
	public final boolean hasTitle() {
		return true;
	}

	@Override
	public final String getExtraKeyL() {
		return null;
	}

    @Override
    public final String getExtraKeyM() {
        return null;
    }

    @Override
    public final String getExtraKeyN() {
        return null;
    }

	@Override
	public final String getPoiKey() {
		return null;
	}

	@Override
	public final String getSelectionKey() {
		return null;
	}

	@Override
	public final void onLocationResult(int requestCode, int result, Location location) {
	}

	@Override
	public final boolean canEdit() {
		return false;
	}

	@Override
	public final String subtitle() {
		return null;
	}

	@Override
	public final String shortTitle() {
		return null;
	}

	@Override
	public final String description() {
		return null;
	}

	@Override
	public final void onTitleChanged() {
		// Unlike setup, this redraw asks the map for bounds.
		showMapArea(BoundingBox.current(MtripDao.getInstance(getApplicationContext())), true);
	}

	@Override
	public final void onDatesSelected(int listId, int startDate, int endDate) {
		 // The trip is synced in the background before navigating to the trip or map.
		 UiHelper.syncTripInBackground(this, listId, startDate, endDate);
		 AppNavigator.openTripOrMap(this, true);
	}
}
