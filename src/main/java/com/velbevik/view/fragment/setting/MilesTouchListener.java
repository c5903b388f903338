/*
 * Forwards every touch on the miles toggle to GeneralSettingsFragment.useMiles, returning its true
 * result so the event counts as consumed.
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

final class MilesTouchListener implements View.OnTouchListener
{
	private final GeneralSettingsFragment fragment;

	public MilesTouchListener(GeneralSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		return fragment.useMiles();
	}
}
