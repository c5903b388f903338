/*
 * Relays each checked change of the location-tracking SwitchButton to
 * GeneralSettingsFragment.setLocationTracking, which stores the state and requests a location; the
 * button view itself is not used.
 */
package com.velbevik.view.fragment.setting;

import android.widget.CompoundButton;

import com.velbevik.view.component.SwitchButton;

final class TrackingSwitchListener implements SwitchButton.OnSwitchCheckedListener
{
	private final GeneralSettingsFragment fragment;

	public TrackingSwitchListener(GeneralSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		fragment.setLocationTracking(isChecked);
	}
}
