/*
 * Header click handler for the on-my-way list. It sets the activity result to RESULT_OK, then
 * opens the trip or map through AppNavigator with true.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.view.View;

import com.velbevik.AppNavigator;

final class OnMyWayCloseListener implements View.OnClickListener {
	private final OnMyWayListFragment fragment;
	public OnMyWayCloseListener(OnMyWayListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.getActivity().setResult(Activity.RESULT_OK);
		AppNavigator.openTripOrMap(fragment.getActivity(), true);
	}
}
