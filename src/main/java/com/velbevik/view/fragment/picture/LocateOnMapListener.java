/*
 * Handles the locate-on-map button for the picture the fragment's slider is showing, by checking
 * that picture's coordinates against the map's current bounding box. A valid point inside the box
 * is stored through AppSettings, and the item at the slider position is refreshed. Any other point
 * that is not 0,0 and uses no -500 opens an OK dialog whose tag carries "latitude;longitude" for
 * the fragment's onResult2. A point of exactly 0,0 or -500,-500 opens the locate-on-map screen
 * instead.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.Picture;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.LocationSource;
import com.velbevik.view.component.pager.CursorPager;

import org.mapsforge.a.a.a_2;

final class LocateOnMapListener implements View.OnClickListener {

	private final PictureFullScreenFragment fragment;

	public LocateOnMapListener(PictureFullScreenFragment pictureFullScreenFragment) {
		this.fragment = pictureFullScreenFragment;
	} 

	@Override
	public final void onClick(View v) {
		CursorPager slider = fragment.slider;
		Picture pic = fragment.loadItem(slider.getCurrent());
		double longitude = pic.getLongitude();
		double latitude = pic.getLatitude();

		// Looked up on every click and may be null. A null box fails the first and third branches,
		// so a real point always ends in the dialog.
		BoundingBox box  = BoundingBox.current(fragment.getDatabase());

		if (MapUtils.isValidCoordinate(latitude, longitude) &&
			box != null && box.containsGeoPoint(new a_2(latitude, longitude)) ) {
			
			AppSettings.setLatitude(latitude, 1, fragment.getActivity().getApplicationContext());
			AppSettings.setLongitude(longitude, 1, fragment.getActivity().getApplicationContext());
			
			fragment.getArguments().getInt("id_poi_key_of_br");
			
			fragment.updateItem(slider.getPosition(), pic);
		} else if ((latitude != -500 && longitude != -500) &&
				(latitude != 0 || longitude != 0)) {
			
			// The tag built from the two doubles, for example "32.5;13.1", is what onResult2
			// splits on ';' to build the external map query. A point with only one coordinate at
			// -500 matches neither this branch nor the next one, so the click does nothing.
			AppNavigator.showOkDialog(fragment.getChildFragmentManager(),
					fragment.getString(R.string.Cancel),
					fragment.getString(R.string.OK),
					fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map)
						+"\n"+
					fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), 
					R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
					latitude + ";" + longitude);
		}else if (box != null && ((latitude == -500 && longitude == -500) ||
				(latitude == 0 && longitude == 0))){
			
			// If no centre is found, the picture's own 0 or -500 values are passed on. The zoom is
			// one above the box's maxZoom, and the slider position travels with the request.
			a_2 city = BoundingBox.currentCenter(fragment.getDatabase());
			AppNavigator.openLocateOnMapFromActivity(LocationSource.LOCATION_ON_PICTURE, 
					city != null ? city.getLatitude() : latitude,
					city != null ? city.getLongitude() : longitude,
					box.maxZoom + 1, fragment.getActivity(), slider.getPosition());
		} 
	}
}
