/*
 * Returns the result of setDistanceInKilometers as the touch result, so the fragment decides
 * whether the event is consumed; it runs for every event of a gesture, not once per tap.
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * Passes each touch on the first distance toggle to the fragment so kilometres are stored.
 */
final class FirstToggleListener implements View.OnTouchListener
{
	private final AppSettingsFragment fragment;

	public FirstToggleListener(AppSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		return fragment.setDistanceInKilometers();
	}
}
