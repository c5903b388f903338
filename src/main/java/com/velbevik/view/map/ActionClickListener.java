/*
 * Forwards each click on the view it is attached to to the static BaseMapFragment.handleAction().
 */
package com.velbevik.view.map;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    
    private final BaseMapFragment fragment;
    
    public ActionClickListener(BaseMapFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(View v) {
        // Calls the static method, so any fragment instance will do.
        BaseMapFragment.handleAction();
    }
}
