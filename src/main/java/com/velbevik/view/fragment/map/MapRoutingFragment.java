/*
 * Routing map screen: it hosts a RoutingMapFragment child and passes routing dialog results,
 * search choices and auto-centre changes to it. createMapView creates a child only when no tagged
 * one exists and there is no internet connection. When connected, it returns null, so
 * BaseMapFragment leaves the buttons unbound. Dismissals and results with request code 645 call
 * the child's onRoutingResult.
 */
package com.velbevik.view.fragment.map;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.BaseMtripFragment.DialogActionListener;
import com.velbevik.view.fragment.dialog.DialogResultHelper.ResultListener;
import com.velbevik.view.fragment.dialog.RoutingOptionsDialog.RoutingOptionsListener;
import com.velbevik.view.fragment.map.locate.RoutingMapFragment;
import com.velbevik.view.fragment.search.SearchFragment.SearchCallbacks;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.search.SKSearchResult;

public class MapRoutingFragment extends BaseMapFragment<MapViewFragment> implements DialogActionListener, RoutingOptionsListener,
        ResultListener, SearchCallbacks {

    @Override
    protected final int getLayoutId() {
        return R.layout.map_routing_fragment;
    }

    @Override
    protected final MapViewFragment createMapView() {
        // A child already tagged CURRENT_FRAGMENT_MAP is reused whatever the connection state.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            if (isInternetConnected()) {
                // When connected with no existing child, no map is created and the presenter stays
                // null.
                return null;
            }
            fragment = new RoutingMapFragment();
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            ft.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // The commit runs at once so the child is attached before it is cast and returned.
        getChildFragmentManager().executePendingTransactions();

        return (MapViewFragment) fragment;
    }

    @Override
    protected final void bindViews() {
        bindDisplayOptionButton();
        getView().findViewById(R.id.searchBtn).setOnClickListener(new RoutingClickListener(this));
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final boolean onAccept() {
        return !AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final boolean onReject() {
        return false;
    }

    @Override
    public final void onRoutesChanged() {
        // Unlike BaseMapFragment, only the child is checked here, not whether the activity is
        // available.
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
        // true turns the map's automatic centring on and false turns it off.
        presenter.setAutoCenter(flag);
    }

    /**
     * Accepted results need no action; only dismissals and results with code 645 reach the map.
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
        // MapViewFragment.onActivityResult reacts to the same code 645. Here the call goes to the
        // child's onRoutingResult, which is empty in the base class.
        if (requestCode == 645) {
            presenter.onRoutingResult();
        }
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
        // This runs after the toast check in every case, including when the toast was shown.
        AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onResultSelected(SKSearchResult sKSearchResult, String key) {
        presenter.onSearchResultSelected(sKSearchResult);
        // The map child gets the result before handleBackPressed runs on the child fragment
        // manager.
        AppNavigator.handleBackPressed(getActivity(), getChildFragmentManager());
    }

    @Override
    public final String getQuery() {
        // Returns an empty string when no text is stored under getMessageKey().
        return appSettings.getString(getMessageKey(), "");
    }

    static void openSearch(MapRoutingFragment fragment) {
        AppNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }
}
