/*
 * Keeps the settings fragment given at construction and calls its dismiss on each click; the
 * clicked view plays no part.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Closes the application settings dialog when the back button is tapped.
 */
final class BackClickListener implements View.OnClickListener
{
	private final AppSettingsFragment fragment;

	public BackClickListener(AppSettingsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v)
	{
		fragment.dismiss();
	}
}
