/*
 * Map-button handler for the near-accommodation list. Each click asks AppNavigator to open the
 * near-accommodation map from the fragment's current activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.AppNavigator;

final class NearAccommodationSettingsListener implements View.OnClickListener {
	private final NearAccommodationListFragment fragment;
	public NearAccommodationSettingsListener(NearAccommodationListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		AppNavigator.openNearAccommodationMap(fragment.getActivity());
	}
}
