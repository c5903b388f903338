/*
 * Ship-routing map screen: it always attaches a RoutingMapFragment child, seeded from the host
 * activity's intent, and passes routing, search and auto-centre events to it. Unlike the other map
 * screens, createMapView never checks connectivity, so a new map child is made whenever none is
 * tagged, and bindViews runs. Dismissals and results with request code 645 call the child's
 * onRoutingResult. Search callbacks hand their outcome to the map and then call
 * AppNavigator.handleBackPressed on the child fragment manager.
 */
package com.velbevik.view.fragment.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.BaseMtripFragment.DialogActionListener;
import com.velbevik.view.fragment.dialog.DialogResultHelper.ResultListener;
import com.velbevik.view.fragment.dialog.RoutingOptionsDialog.RoutingOptionsListener;
import com.velbevik.view.fragment.search.SearchFragment.SearchCallbacks;
import com.velbevik.view.fragment.map.locate.RoutingMapFragment;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.search.SKSearchResult;

public class MapShipRoutingFragment
        extends BaseMapFragment<MapViewFragment>
        implements DialogActionListener, RoutingOptionsListener, ResultListener, SearchCallbacks {

    @Override
    protected final int getLayoutId() {
        return R.layout.map_ship_routing_fragment;
    }

    @Override
    protected final MapViewFragment createMapView() {
        // A new routing child gets the route's end (KGE, the ship's stop) and start (KGS).
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");

        // The intent is read on every call, but the bundle is used only for a new child; a reused
        // child keeps its first arguments. A missing extra is stored as null, since getStringExtra
        // returns null for it.
        Intent i = getActivity().getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("KGE", i.getStringExtra("KGE"));
        bundle.putString("KGS", i.getStringExtra("KGS"));
        if (fragment == null) {
            fragment = new RoutingMapFragment();
            fragment.setArguments(bundle);
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // A reused child may already be added, so it is shown rather than added a second time.
        if (!fragment.isAdded()) {
            ft.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // The commit runs at once so the child is attached before it becomes the presenter.
        getChildFragmentManager().executePendingTransactions();
        return (MapViewFragment) fragment;
    }

    @Override
    protected final void bindViews() {
        bindDisplayOptionButton();
        getView().findViewById(R.id.searchBtn).setOnClickListener(new ShipRoutingClickListener(this));
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final void onRoutesChanged() {
        // Only the child is checked here, not the activity, unlike BaseMapFragment's version.
        if (presenter == null) {
            return;
        }
        presenter.setAutoCenter(false);
    }

    @Override
    public final void onFavoriteToggled(boolean flag) {
        if (presenter == null) {
            return;
        }
        presenter.setAutoCenter(flag);
    }

    /**
     * Accepted results need no action here.
     */
    @Override
    public final void onAccepted(int requestCode, String tag, Object extra) {
    }

    @Override
    public final void onDismissed(int requestCode) {
        // The presenter is not checked here, so a dismissal with code 645 needs a map child to
        // exist.
        if (requestCode == 645) {
            presenter.onRoutingResult();
        }
    }

    @Override
    public final void onResult2(int requestCode, String key, Object result) {
        // The same code 645 is also handled in MapViewFragment.onActivityResult. Here the call
        // goes to the child's onRoutingResult.
        if (requestCode == 645) {
            presenter.onRoutingResult();
        }
    }

    @Override
    public final boolean onAccept() {
        // Returns true only when handleBackPressed reports false.
        return !AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final boolean onReject() {
        return false;
    }

    @Override
    public final void onSearchFilterChanged(int serviceType, int length, int depth, String query) {
        if (presenter == null) {
            return;
        }
        // The base MapViewFragment.isWithinBounds returns false, so the toast shows unless the
        // child overrides it.
        if (!presenter.isWithinBounds(serviceType)) {
            GuideUtils.showToastWithResource(getActivity(), "}", R.string.This_location_is_outside_the_map_boundaries, (ViewGroup)getView(), 0);
        }
        AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onResultSelected(SKSearchResult sKSearchResult, String key) {
        // The map child gets the result first, then handleBackPressed runs on the child fragment
        // manager.
        presenter.onSearchResultSelected(sKSearchResult);
        AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final String getQuery() {
        // Returns an empty string when no text is stored under getMessageKey().
        return appSettings.getString(getMessageKey(), "");
    }

    static void openSearch(MapShipRoutingFragment fragment) {
        AppNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }
}
