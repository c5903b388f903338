/*
 * Click handler that casts the owning UpdateSyncFragment's activity to BaseMtripActivity and opens
 * the saved items screen through AppNavigator, so a host of any other activity type fails the
 * cast.
 */
package com.velbevik.view.fragment.syncdialog;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class ListSharedClickListener implements View.OnClickListener {
    private final UpdateSyncFragment fragment;

    public ListSharedClickListener(UpdateSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AppNavigator.openSavedItems((BaseMtripActivity)fragment.getActivity());
    }
}
