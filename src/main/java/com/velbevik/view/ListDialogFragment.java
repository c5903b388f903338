/*
 * Base for alert dialogs whose list is filled in the background. onCreateDialog inflates the
 * layout and sets up the RecyclerView, and onActivityCreated starts loader 0. ItemsLoader then
 * calls the subclass's loadItems off the main thread, and onLoadFinished passes the result to
 * createAdapter. A null, empty or failed load leaves the list with no adapter. onDestroy drops the
 * view and destroys the loader.
 */
package com.velbevik.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ListDialogFragment<T> extends AlertDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<T>> {

    protected RecyclerView recyclerView;

    @Override
    public void onLoadFinished(Loader<ArrayList<T>> loader, ArrayList<T> data) {
        // Results that arrive after the view was released or the activity went away are ignored.
        if(recyclerView == null || isActivityGone() ) {
            return;
        }
        if(data == null || data.isEmpty()) {
            recyclerView.setAdapter(null);
            return;
        }
        recyclerView.setAdapter( createAdapter(data) );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        final View customView = ((LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutId(), null);
        // Any layout returned by getLayoutId must contain a RecyclerView with id listView.
        recyclerView = (RecyclerView) customView.findViewById(R.id.listView);
        if( usesDefaultLayout() ) {
            UtilsRecyclerView.setupLinearList( recyclerView, getActivity().getApplicationContext() );
        }
        else {
            UtilsRecyclerView.applySpeedyLayout( recyclerView, getActivity().getApplicationContext(), true, 1 );
        }
        final AlertDialog dialog = builder.setView(customView).create();
        dialog.setOnShowListener( new AlertShowListener( this, dialog ) );
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the fragment is attached, which ItemsLoader's constructor relies on when
        // it calls getActivity(). Id 0 is also the id destroyed in onDestroy.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<T>> onCreateLoader(int id, Bundle args) {
        return new ItemsLoader<T>(this);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<T>> loader) {
        if(recyclerView == null || isActivityGone() ) {
            return;
        }
        recyclerView.setAdapter( null );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView = null;
        getLoaderManager().destroyLoader(0);
    }
    /**
     *
     * @param data list of items
     * @return adapter for items
     */
    protected abstract RecyclerView.Adapter createAdapter(final ArrayList<T> data);

    /**
     * Load items in a {@link android.support.v4.content.AsyncTaskLoader}
     * @return list of items
     */
    public abstract ArrayList<T> loadItems();

    /**
     * Override this method and return true to use a linear list layout instead of the speedy layout.
     * @return {@code false}
     */
    protected boolean usesDefaultLayout() {
        return false;
    }
    /**
     * @return layout resource id
     */
    protected int getLayoutId() {
        return R.layout.recycler_view_dialog;
    }

    private static final class ItemsLoader<T> extends AsyncTaskLoader<ArrayList<T>> {

        /**
         * The loader class is static and keeps only this weak reference, so a pending load does
         * not hold the fragment in memory.
         */
        final WeakReference<ListDialogFragment>fragmentRef;

        private ItemsLoader(ListDialogFragment fragment) {
            super( fragment.getActivity().getApplicationContext() );
            this.fragmentRef = new WeakReference<ListDialogFragment>(fragment);
        }

        @Override
        public final ArrayList<T> loadInBackground() {
            return loadFromFragment();
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // forceLoad on every start reloads the items each time the loader starts, instead of
            // delivering a cached result.
            forceLoad();
        }

        private ArrayList<T> loadFromFragment() {
            try {
                ListDialogFragment fragment = fragmentRef.get();
                if(fragment != null) {
                    return fragment.loadItems();
                }
            }
            catch (Exception e) {
                // loading failures yield no items
            }
            // Null also results when the fragment has already been collected; onLoadFinished
            // treats it like an empty list.
            return null;
        }
    }
}
