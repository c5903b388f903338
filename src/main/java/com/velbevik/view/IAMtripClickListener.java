/*
 * Click handler that asks the guide activity to retry its connection on any click of the attached
 * view.
 */
package com.velbevik.view;

import android.view.View;

final class IAMtripClickListener implements View.OnClickListener {
    
    private final GuideIAMtripActivity activity;
    
    public IAMtripClickListener(final GuideIAMtripActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        this.activity.retryConnection();
    }
}
