/*
 * Visit-page button handler that, when the owning fragment's checkOnline returns true, opens the
 * stored itinerary URL in a browser through AppNavigator and closes the fragment; otherwise this
 * listener takes no further action.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class VisitPageListener implements View.OnClickListener {

    private final ShareLinkContentFragment owner;
    private final String url;

    public VisitPageListener(ShareLinkContentFragment theOwner, String theUrl) {
        owner = theOwner;
        url = theUrl;
    }

    @Override
    public final void onClick(View view) {
        if (owner.checkOnline()) {
            AppNavigator.openUrlInBrowser("https://" + url, (BaseMtripActivity) owner.getActivity());
            owner.closeFragment();
        }
    }
}
