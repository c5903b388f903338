/*
 * Facebook button handler that calls shareWithLogin with code 315 on the owning
 * ShareLinkContentFragment and, unlike the mail handler, leaves the fragment open.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

final class ShareByFacebookListener implements View.OnClickListener {

    private final ShareLinkContentFragment owner;

    public ShareByFacebookListener(ShareLinkContentFragment theOwner) {
        owner = theOwner;
    }

    @Override
    public final void onClick(View v) {
        owner.shareWithLogin(315);
    }
}
