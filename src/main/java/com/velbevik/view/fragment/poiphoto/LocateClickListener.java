/*
 * Decides how to show where the current photo was taken. If the coordinates are inside the current
 * map bounding box, they are saved into the settings and the map dialog opens on the photo's point
 * of interest. If they are valid but outside the box, a dialog offers to show them elsewhere and
 * carries them as a "latitude;longitude" passback. If they are invalid, the map opens at the box
 * centre.
 */
package com.velbevik.view.fragment.poiphoto;

import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.Picture;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.LocationSource;
import com.velbevik.types.NavigationMode;
import com.velbevik.osm.airport.BoundingBox;

final class LocateClickListener
		implements
			View.OnClickListener {

	private final PoiPhotoFragment fragment;

	public LocateClickListener(PoiPhotoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		Picture picture = Picture.findByFileName(
				fragment.getDatabase(),
				fragment.photoPager.getCurrent());
		// A file name with no picture row makes the click do nothing.
		if (picture != null) {
			double longitude = picture.getLongitude();
			double latitude = picture.getLatitude();
			BoundingBox bb = BoundingBox.current(fragment.getDatabase());

			// A null bounding box is handled the same way as a point outside the map.
			if (bb != null && bb.containsGeoPoint(new org.mapsforge.a.a.a_2(latitude, longitude))) {
				AppSettings.setLatitude(latitude, 1,
						fragment.getActivity().getApplicationContext());
				AppSettings.setLongitude(longitude, 1,
						fragment.getActivity().getApplicationContext());

				AppNavigator.showMapDialog(
						fragment.getActivity(),
						picture.poiPk,
						picture.poiRowId,
						NavigationMode.LOCATE_POI_PICTURE,
						true,
						fragment.photoPager.getPosition());
			} else {
				if (MapUtils.isValidCoordinate(latitude, longitude)) {
					// PoiPhotoFragment.onResult2 splits this passback on ';' to get the two
					// coordinates back.
					AppNavigator.showOkDialog(fragment.getChildFragmentManager(),
							fragment.getString(R.string.Cancel),
							fragment.getString(R.string.OK),
							fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n"
									+ fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
							R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
							latitude + ";" + longitude

					);

				} else if (bb != null) {
					// If no centre can be computed, the picture's own coordinates are used. The
					// zoom is one step past the box's maxZoom.
					org.mapsforge.a.a.a_2 center = BoundingBox.currentCenter(fragment.getDatabase());
					AppNavigator.openLocateOnMapFromFragment(
							LocationSource.LOCATION_ON_PICTURE,
							(center != null) ? center.getLatitude() : latitude,
							(center != null) ? center.getLongitude() : longitude,
							bb.maxZoom + 1,
							fragment,
							fragment.photoPager.getPosition());
				}
			}
		}
	}
}
