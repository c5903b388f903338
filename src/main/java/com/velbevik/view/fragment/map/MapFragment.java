/*
 * Explore-map screen: it attaches the map child and passes title editing, search results and
 * dialog actions to it. createMapView reuses a child already tagged CURRENT_FRAGMENT_MAP, or picks
 * a new one by connectivity, and commits it at once so it is attached before it becomes the
 * presenter. Title calls go to that child when it is a TitleEditListener. Search callbacks hand
 * their outcome to the map and then call AppNavigator.handleBackPressed on the child fragment
 * manager.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.datepicker.TitleEditor.TitleEditListener;
import com.velbevik.view.fragment.BaseMtripFragment.DialogActionListener;
import com.velbevik.view.fragment.map.locate.MapPoiFragment;
import com.velbevik.view.fragment.map.google.PoiMapFragment;
import com.velbevik.view.fragment.search.SearchFragment.SearchCallbacks;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.search.SKSearchResult;

public class MapFragment extends BaseMapFragment<MapViewFragment>
        implements TitleEditListener, DialogActionListener, SearchCallbacks {

    @Override
    protected final int getLayoutId() {
        return R.layout.map_explorator_fragment;
    }

    @Override
    protected final MapViewFragment createMapView() {
        // Looking the child up by tag keeps an existing one, such as one the fragment manager
        // restored after a configuration change, instead of stacking a second map.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            if (isInternetConnected()) {
                getActivity();
                // When connected and checkGoogleApi returns true, no map is made: null reaches
                // BaseMapFragment, which then skips bindViews. When offline, a MapPoiFragment is
                // used.
                if (BaseMtripActivity.checkGoogleApi(getActivity())) {
                    return null;
                }
                fragment = new PoiMapFragment();
            } else {
                fragment = new MapPoiFragment();
           }
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // A reused child may already be added, and adding a fragment twice throws, so it is shown
        // instead.
        if (!fragment.isAdded()) {
            ft.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // This runs the commit now rather than later, so the child is attached by the time it is
        // returned as the presenter.
        getChildFragmentManager().executePendingTransactions();

        // The cast requires that whatever child carries the tag extends MapViewFragment.
        return (MapViewFragment) fragment;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // super creates the map child before the warning and the network check run.
        super.onViewCreated(view, savedInstanceState);
        if (!isActivityUnavailable()) {
            showWarning("Map");
        }

        final Context applicationContext = getActivity().getApplicationContext();
        // The toast appears only when isInternetConnected() is true but AppUtils reports no
        // network on the application context.
        if (isInternetConnected() && !AppUtils.isNetworkAvailable(applicationContext)) {
            GuideUtils.showToastWithResource(getActivity(), "}", R.string.No_network_is_detected, (ViewGroup) view, 0);
        }
    }

    @Override
    protected final void bindViews() {
        bindDisplayOptionButton();
        // Like the display-option button, the search button is bound only when a map child exists.
        getView().findViewById(R.id.searchBtn).setOnClickListener(new MapClickListener(this));
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final String subtitle() {
        String name = MapViewActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public final String getMessageKey() {
        String name = MapViewActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "mess_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public final String description() {
        String name = MapViewActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public final boolean canEdit() {
        // This asks the child. For a MapViewFragment child the answer is always false, because its
        // canEdit is final and returns false. With no child it is also false.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment != null && fragment instanceof TitleEditListener) {
            return ((TitleEditListener)fragment).canEdit();
        }
        return false;
    }

    @Override
    public final boolean hasTitle() {
        // For a MapViewFragment child this is always true, since its hasTitle is final. With no
        // child it is false.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment != null && fragment instanceof TitleEditListener) {
            return ((TitleEditListener)fragment).hasTitle();
        }
        return false;
    }

    @Override
    public final String title() {
        return null;
    }

    @Override
    public final String shortTitle() {
        return null;
    }

    @Override
    public final void onTitleChanged() {
        // For a MapViewFragment child this leads to its onTitleChanged, which looks up a guide box
        // and moves the map to it.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if ((fragment == null) || !(fragment instanceof TitleEditListener)) {
            return;
        }
        ((TitleEditListener)fragment).onTitleChanged();
    }

    @Override
    public final void onSearchFilterChanged(int serviceType, int length, int depth, String query) {
        if (presenter == null) {
            return;
        }
        // The base MapViewFragment.isWithinBounds returns false, so unless the child overrides it
        // the outside-bounds toast shows on every filter change.
        if (!presenter.isWithinBounds(serviceType)) {
            GuideUtils.showToastWithResource(getActivity().getApplicationContext(), "}", R.string.This_location_is_outside_the_map_boundaries, (ViewGroup)getView(), 0);
        }
        // This runs whether or not the toast was shown.
        AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onResultSelected(SKSearchResult sKSearchResult, String key) {
        // The result goes to the map child; the base MapViewFragment.onSearchResultSelected does
        // nothing with it.
        presenter.onSearchResultSelected(sKSearchResult);
        AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final String getQuery() {
        // Returns an empty string when nothing is stored under getMessageKey().
        return appSettings.getString(getMessageKey(), "");
    }

    @Override
    public final boolean onAccept() {
        // Accepting returns true only when handleBackPressed reports false.
        return !AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final boolean onReject() {
        return false;
    }

    static void openSearch(MapFragment fragment) {
        AppNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }
}
