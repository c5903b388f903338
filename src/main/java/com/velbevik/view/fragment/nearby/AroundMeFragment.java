/*
 * Builds the "around me" subject tabs from database rows near the device's location, and lets
 * BaseNearbyFragment turn them into a tab bar and a pager of LocationPoiListFragment pages.
 * onCreate reads the offline flag and a cached fresh location. If that location exists,
 * onViewCreated starts createQuery at once; otherwise onLocationResult starts it when the first
 * new location arrives. loadSubjects runs on the background task that createQuery starts, and each
 * row becomes one SearchItem tab.
 */
package com.velbevik.view.fragment.nearby;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.SearchItem;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.poi.list.base.BasePoiListFragment;
import com.velbevik.view.fragment.poi.list.base.LocationPoiListFragment;

import java.util.ArrayList;

/************************************
 * Computes POIs around user's current location  
 *************************************/
public final class AroundMeFragment extends BaseNearbyFragment {	

	/**
	 * Every exception is caught here, so the result is a list and never null: empty when there is
	 * no location or no rows, and partial when some rows fail. The base onPostExecute treats only
	 * null as "nothing around", so an empty list gives a pager with no pages.
	 */
	@Override
	protected final ArrayList<SearchItem> loadSubjects() {
		ArrayList<SearchItem> list = new ArrayList<SearchItem>();
		Cursor cursor = null;
		try {
			if(location != null) {
				cursor = CityAreaModel.queryAround(getDatabase(), new org.mapsforge.a.a.a_2(location));
				if(cursor != null && cursor.getCount() > 0) {
					while(cursor.moveToNext()) {
						// A failing row is logged and skipped, and the remaining rows still load.
						try {
							SearchItem item = new SearchItem();
							int id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
							String color = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
							String name = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
							// A blank colour falls back to light grey. The value is stored as
							// kind, which the base class uses as the tab's highlight colour.
							int c = CommonUtils.isBlank(color) ? AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor) : AppUtils.parseColor(color);
							// A blank symbol is shown as SYMBOL_CHAR, so no tab has empty text.
							item.label = CommonUtils.isBlank(name) ? CharConstants.SYMBOL_CHAR : name;
							item.kind = c;
							// Every item gets its row position as offset, which later becomes
							// the tab view id, so each tab has its own id.
							item.offset = cursor.getPosition();
							item.id = id;
							list.add(item);
						} catch (Exception e) {
							AppUtils.logException(e, false);
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			// Runs on every path, including after the query or a row read throws.
			AppUtils.closeCursor(cursor);
		}
		return list;
	}
	
	/**
	 * Read once in onCreate. The base isSuspended treats a false value (online) as suspended.
	 */
	private boolean offline;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		offline = AppUtils.isOfflineMode(getActivity().getApplicationContext());
		// Taken at creation so onViewCreated can start loading without waiting for a location
		// callback.
		location = LocationCache.getInstance().getFreshLocation();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Location location = this.location;
		if (location != null) {
			// Passes the cached location through the base handler so LocationHolder is updated
			// before the query is built.
			super.onLocationResult(-1, 3992, location);
			createQuery();
			showWarning("Around");
			return;
		}
		// With no location yet, a message is shown and loading waits for onLocationResult.
		showSnackbar(93);
	}

	@Override
	public final void onLocationResult(int requestCode, int resultCode, Location location) {
		// Drops callbacks after the activity is gone, and repeats of the location already held.
		if (isActivityUnavailable() || MapUtils.sameLocation(this.location, location)) {
			return;
		}
		// Stored before the base call, so the base sees this.location as unchanged and updates
		// LocationHolder only if the holder's lastLocation differs.
		this.location = location;
		// The first usable location after a view created without one starts loading here.
		if (!dataLoaded) {
			super.onLocationResult(requestCode, resultCode, location);
			createQuery();
			showWarning("Around");
			showError(93);
			return;
		}
		super.onLocationResult(requestCode, resultCode, location);
	}

	@Override
	public final void onOrientationChanged(float offset) {
		try {
			// dataLoaded becomes true only after pagerAdapter is assigned, so this check covers
			// the base method's use of pagerAdapter.
			boolean ready = dataLoaded && location != null && AppUtils.isLocationAvailable(getActivity().getApplicationContext());
			if (ready) {
				super.onOrientationChanged(offset);
			}
		} catch (Exception ex) {
			AppUtils.logException(ex, false);

		}
	}

	@Override
	public final boolean isOffline() {
		return offline;
	}

	@Override
	final BasePoiListFragment createSubjectFragment(final SearchItem item) {
		return LocationPoiListFragment.newInstance(item.id, item.label, item.length);
	}

	/**
	 * False keeps the base onViewCreated from calling createQuery; this class starts it itself
	 * once a location is known.
	 */
	@Override
	public final boolean isLocationEnabled() {
		return false;
	}

	@Override
	public final boolean onReject() {
		return false;
	}

	@Override
	protected final void openMap() {
		// The navigation mode is stored under map mode 2 before the map view is opened with the
		// same mode.
		AppSettings.setMapModeFor(2, NavigationMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME.code, getActivity().getApplicationContext());
		AppNavigator.openMapView(getActivity(), true, NavigationMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME);
	}
}
