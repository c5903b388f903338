/*
 * Forwards every touch on the kilometres toggle to GeneralSettingsFragment.useKilometers, whose
 * true result marks the touch event as consumed.
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

final class KilometersTouchListener implements View.OnTouchListener
{
	private final GeneralSettingsFragment fragment;

	public KilometersTouchListener(GeneralSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		return fragment.useKilometers();
	}
}
