/*
 * Forwards each click on the view it is attached to to the activity's exitEditMode().
 */
package com.velbevik.view.map;

import android.view.View;

/**
 * Keeps a reference to the activity whose edit mode the click should leave.
 */
final class ExitEditModeClickListener implements View.OnClickListener {
    
    private final BaseTripMapActivity activity;
    
    public ExitEditModeClickListener(BaseTripMapActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v) {
        activity.exitEditMode();
    }
}
