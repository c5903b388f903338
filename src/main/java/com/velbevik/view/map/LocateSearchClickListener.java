/*
 * Opens the search results for the activity's current search message when the search bar is
 * clicked.
 */
package com.velbevik.view.map;

import android.view.View;

import com.velbevik.AppNavigator;

final class LocateSearchClickListener implements View.OnClickListener {
    
    private final LocateOnMapActivity activity;
    
    public LocateSearchClickListener(LocateOnMapActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v) {
        // searchMessage is read at click time, so the latest value set during setup is used.
        AppNavigator.showSearchResults(activity.searchMessage, activity.getSupportFragmentManager());
    }
}
