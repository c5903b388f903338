/*
 * Extends the place list with one extra row and opens with 1041 as its "type" argument. loadItems
 * takes the base list and inserts the "On my way" row before the last two entries.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.detail.MarkerInfo;

import java.util.List;

/**
 * The trip's "Add" list: where places are added from, the city areas followed by "On my way"
 * (12111111), "Private Place" and "Favorites". The choice goes back with result code 1041, which
 * the trip list handles (AbstractTripFragment.onItemSelected).
 */
public class NavigationListFragment extends PlaceListDialog {

    public static void show47(final FragmentManager fm) {
        // Any dialog already shown under the same tag is dismissed first, so at most one stays
        // open.
        dismissByTag(fm, NavigationListFragment.class.toString());
        final NavigationListFragment dialog = new NavigationListFragment();
        final Bundle extras = new Bundle();
        extras.putInt("type", 1041);
        dialog.setArguments(extras);
        dialog.show(fm, NavigationListFragment.class.toString());
    }

    @Override
    protected List<MarkerInfo> loadItems() {
        List<MarkerInfo> items = super.loadItems();
        // Needs a list that can grow and holds at least two entries. For example, [A, B, Private,
        // Favorites] becomes [A, B, On my way, Private, Favorites].
        items.add(items.size() - 2, new MarkerInfo(">", getString(R.string.On_my_way), 12111111));
        return items;
    }
}
