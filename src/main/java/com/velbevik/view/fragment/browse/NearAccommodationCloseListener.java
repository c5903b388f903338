/*
 * Click handler for the near-accommodation list's header. On a click it sets the hosting
 * activity's result to RESULT_OK, then asks AppNavigator to open the trip or map, passing true.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.view.View;

import com.velbevik.AppNavigator;

final class NearAccommodationCloseListener implements View.OnClickListener {
	private final NearAccommodationListFragment fragment;
	public NearAccommodationCloseListener(NearAccommodationListFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View view) {
		fragment.getActivity().setResult(Activity.RESULT_OK);
		AppNavigator.openTripOrMap(fragment.getActivity(), true);
	}
}
