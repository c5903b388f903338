/*
 * Lays out a map screen and keeps the map child made by the subclass in presenter, a
 * MapViewFragment. After the layout is inflated, onViewCreated asks createMapView for the child
 * and calls bindViews only when one came back, and onDestroyView drops it again. While the child
 * exists, the routing, favourite and position-mode callbacks are passed on to it. The label
 * strings join getActivityClass's name with the app name.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.LabelSource;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.WaitingGPSFragment.PositionModeListener;
import com.velbevik.view.fragment.dialog.RoutingOptionsDialog;
import com.velbevik.view.fragment.dialog.RoutingOptionsDialog.RoutingOptionsListener;

public abstract class BaseMapFragment<T extends MapViewFragment> extends BaseMtripFragment
        implements PositionModeListener, RoutingOptionsListener, LabelSource {

    /** The app's settings, set when the fragment attaches. */
    protected com.velbevik.tools.AppSettings appSettings;

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        appSettings = com.velbevik.tools.AppSettings.getInstance(context.getApplicationContext());
    }


    /**
     * The child map fragment returned by createMapView. It is null before onViewCreated, after
     * onDestroyView, or when the subclass made no map, so the callbacks here check it first.
     */
    protected T presenter;

    protected abstract int getLayoutId();

    protected abstract void bindViews();

    protected abstract T createMapView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getClass().getName();
        new EmptyHolder();
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getClass().getName();
        new EmptyHolder();
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated, so getView() is already set when bindViews uses it.
        // A null child means there is no map, and the buttons are then left unbound.
        presenter = createMapView();
        if (presenter != null) {
            bindViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter = null;
    }

    /**
     * By default this is the runtime class. The subclasses here return MapViewActivity.class
     * instead, which changes the keys built by subtitle, getMessageKey and description.
     */
    public Class getActivityClass() {
        return getClass();
    }

    @Override
    public String subtitle() {
        String name = getActivityClass().getName();
        // The return value of getInstance is not used, and the app name is then read statically.
        // Example result: KY_CURRENT_SUBJECT_com.velbevik.view.map.MapViewActivity_<app name>.
        AppSession.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public String title() {
        return null;
    }

    @Override
    public String shortTitle() {
        return null;
    }

    /**
     * This key is what the subclasses' getQuery reads the stored search text under.
     */
    public String getMessageKey() {
        String name = getActivityClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "mess_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public String description() {
        String name = getActivityClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getAppName();
    }

    @Override
    public void onRoutesChanged() {
        // Both guards let a callback that arrives after the view is gone, or with no map, do
        // nothing.
        if (isActivityUnavailable() || presenter == null) {
            return;
        }
        // A route change turns the map's automatic centring off.
        presenter.setAutoCenter(false);
    }

    @Override
    public void onFavoriteToggled(boolean flag) {
        if (isActivityUnavailable() ||  presenter == null) {
            return;
        }
        presenter.setAutoCenter(flag);
    }

    @Override
    public final void onModeChanged(int status) {
        if (presenter == null) {
            return;
        }
        presenter.onModeChanged(status);
    }

    /**
     * This needs the inflated view, so it is only called from bindViews during onViewCreated.
     */
    protected final void bindDisplayOptionButton() {
        getView().findViewById(R.id.displayOptionMapBtn).setOnClickListener(new DisplayOptionClickListener(this));
    }

    /**
     * The dialog goes into this fragment's child fragment manager, so it belongs to this fragment
     * and not to the activity.
     */
    static void showDisplayOptions(BaseMapFragment fragment) {
        RoutingOptionsDialog.showDialog(fragment.getChildFragmentManager());
    }
}
