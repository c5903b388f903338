/*
 * Mirrors the first toggle for miles: setDistanceInMiles is called on every touch event, and its
 * boolean tells the framework whether the event was consumed.
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * Passes each touch on the second distance toggle to the fragment so miles are stored.
 */
final class SecondToggleListener implements View.OnTouchListener
{
	private final AppSettingsFragment fragment;

	public SecondToggleListener(AppSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		return fragment.setDistanceInMiles();
	}
}
