/*
 * Click handler for the back button of SettingsDialogFragment; any click simply dismisses the
 * dialog it was created with.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class SettingsBackClickListener implements View.OnClickListener
{
    private final SettingsDialogFragment fragment;

    public SettingsBackClickListener(SettingsDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        fragment.dismiss();
    }
}
