/*
 * Map-button handler for the on-my-way list. Each click asks AppNavigator to open the on-my-way
 * map from the fragment's activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.AppNavigator;

final class OnMyWaySettingsListener implements View.OnClickListener {
	private final OnMyWayListFragment fragment;
	public OnMyWaySettingsListener(OnMyWayListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		AppNavigator.openOnMyWayMap(fragment.getActivity());
	}
}
