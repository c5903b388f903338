/*
 * A list fragment for one point-of-interest category. It takes its bounding box, map point and
 * selection callbacks from a parent fragment that implements Host. The category is read back in
 * onViewCreated, before the inherited loader starts in onActivityCreated. createLocationSource
 * picks the query origin from the distance-unit settings and the parent's box, and row taps are
 * passed up to the parent.
 */
package com.velbevik.view.fragment.airport2;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.velbevik.cursors.PoiCursorProvider;
import com.velbevik.gps.LocationCache;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import org.mapsforge.core.model.GeoPoint;

public final class AirportFragment extends BaseSubjectListFragment {

	private boolean gpsEnabled;

	/**
	 * In the shown code only the category and symbol keys are read back: the category in
	 * onViewCreated, the symbol in the base onCreate.
	 */
	public static AirportFragment newInstance(int category, String symbole, int poiCount, String gate, String iata, boolean isArrival) {
		AirportFragment f = new AirportFragment();
		Bundle args = new Bundle();
		args.putInt("KY_CURRENT_SUBJECT", category);
		args.putString("SUBJECT_SYMBOLE", symbole);
		args.putInt("ZCATEGORY_COUNT", poiCount);
		args.putString("gate", gate);
		args.putString("iata", iata);
		args.putBoolean("is_arrival", isArrival);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			subject = b.getInt("KY_CURRENT_SUBJECT");
		}		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// super.onActivityCreated runs first and starts the loader. Then the GPS state is cached
		// and the fresh cached location is pushed through the base class, so rows can orient their
		// compasses.
		gpsEnabled = AppUtils.isGpsEnabled(getActivity().getApplicationContext());
		super.onLocationResult(-1, -1, LocationCache.getInstance().getFreshLocation());
	}

	@Override
	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	@Override
	protected void onPositionChanged(int rowId, int rowPosition) {
		// A tap is forwarded only when the parent is a Host; otherwise it is dropped.
		Host h = getParentFragment() instanceof Host ? (Host)getParentFragment() : null;
		if (h != null) {
			h.onPositionChanged(rowId, rowPosition);			
		}
	}

	@Override
	protected PoiCursorProvider createLocationSource() {
		// With no Host parent this returns null, and the loader's try block then logs the failure
		// and delivers a null cursor.
		if (!(getParentFragment() instanceof Host))
			return null;

		boolean unit2 = AppSettings.isDistanceUnit2(getActivity().getApplicationContext());
		boolean unit3 = AppSettings.isDistanceUnit3(getActivity().getApplicationContext());		
		BoundingBox filter = ((Host)getParentFragment()).getLocationFilter();		
		// Unit2 uses the fresh cached location as origin and unit3 uses the parent's map point,
		// each only when it lies inside the filter box. Every other case falls through to a
		// provider with a null origin and 2 as its second argument.
		if (unit2) {
			//Unit2 is for LocationProvider
			Location l = LocationCache.getInstance().getFreshLocation();
			if (filter.containsLocation(l))
				return new PoiCursorProvider(new org.mapsforge.a.a.a_2(l), 0);
		}
		else if (unit3) {
			//Unit3 is for OsmPoint located on map
			AirportPoint ap = ((Host)getParentFragment()).getOsmLocation();
			if (ap != null && filter.containsGeoPoint(ap))
				return new PoiCursorProvider(ap, 0);
		}
		return new PoiCursorProvider(null, 2);
	}

	public interface Host {
		BoundingBox getLocationFilter();
		AirportPoint getOsmLocation();
		void onMapPointChanged(AirportPoint position);

		void onGeoPointChanged(GeoPoint position);

		void onHostRefresh();

		void onPositionChanged(int rowId, int rowPosition);
	}
}
