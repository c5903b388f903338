/*
 * Mail button handler for the trip-link fragment: it calls isValid on the host activity, sends the
 * trip link through ShareHelper.shareTripLink using the fragment's database, then closes the
 * fragment.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.share.ShareHelper;
import com.velbevik.view.BaseMtripActivity;

final class ShareByMailListener implements View.OnClickListener {

    private final ShareLinkContentFragment owner;

    public ShareByMailListener(ShareLinkContentFragment theOwner) {
        owner = theOwner;
    }

    @Override
    public final void onClick(View view) {
        ((BaseMtripActivity) owner.getActivity()).isValid("UserPage", "Share", "Itinerary");

        // Both casts need the host activity to be a BaseMtripActivity; the link is shared whatever
        // isValid returned.
        ShareHelper.shareTripLink((BaseMtripActivity) owner.getActivity(), owner.getDatabase());
        owner.closeFragment();
    }
}
