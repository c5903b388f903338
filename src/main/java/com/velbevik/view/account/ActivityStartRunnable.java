/*
 * Delayed callback that makes the login activity's main layout visible, and does nothing once
 * onDestroy has cleared that reference.
 */
package com.velbevik.view.account;

import android.view.View;

final class ActivityStartRunnable implements Runnable
{
    private final TravelLoginActivity activity;

    public ActivityStartRunnable( TravelLoginActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        if (activity.mainLayout != null) {
            activity.mainLayout.setVisibility(View.VISIBLE);
        }

    }

}
