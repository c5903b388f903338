/*
 * Lets the keyboard's send action on the password field start a sign-in. On IME_ACTION_SEND it
 * calls startWaiting on the activity's validation button and returns true to mark the event
 * handled; any other action returns false and gets default handling.
 */
package com.velbevik.view.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener
{
    private final TravelLoginActivity activity;

    public LoginEditorActionListener( TravelLoginActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean send = actionId == EditorInfo.IME_ACTION_SEND;

        if (send)
        {
            activity.validationButton.startWaiting(false);
        }
        return send;
    }
}
