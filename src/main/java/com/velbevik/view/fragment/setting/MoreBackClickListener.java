/*
 * Click handler for the back button of MoreDialogFragment; any click dismisses that dialog, which
 * runs its onDismiss handling.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class MoreBackClickListener implements View.OnClickListener
{
    private final MoreDialogFragment fragment;

    public MoreBackClickListener(MoreDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        fragment.dismiss();
    }
}
