/*
 * Base alert dialog showing a RecyclerView whose data is loaded off the main thread.
 * onCreateDialog inflates the layout and sets up the list. onActivityCreated starts loader 0,
 * whose AsyncTaskLoader calls loadData in the background, and onLoadFinished hands the result to
 * the subclass's createAdapter. A show listener styles the buttons once the dialog is visible, and
 * onDestroy destroys the loader and drops the list reference.
 */
package com.velbevik.view.fragment.dialog;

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

/**
 *
 * Base view of a list of custom views showed in a dialog
 *
 * @param <D> type of the data loaded in background
 * 
 */
public abstract class RecyclerDialogFragment<T extends RecyclerView.Adapter, D> extends AlertDialogFragment implements
		LoaderManager.LoaderCallbacks<D> {

	/** The list view. */
	protected RecyclerView recyclerView;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

		LayoutInflater inflater = (LayoutInflater) mBuilder
				.getContext()
				.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(getLayoutId(),null);
		
		// The layout from getLayoutId must contain a RecyclerView with id listView.
		recyclerView = (RecyclerView) rootView
				.findViewById(R.id.listView);
		
		UtilsRecyclerView.setupRecyclerView(recyclerView, getActivity()
				.getApplicationContext(),true,1);


		mBuilder.setView(rootView);

		AlertDialog dialog = mBuilder.create();
		// Alert dialog buttons exist only once the dialog is shown, so styling is deferred to the
		// show listener.
		dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
		return dialog;
		
	}

	/**
	 * Delegates the action to load data. Override it return the needed data
	 * type
	 *
	 * 
	 * @return the object
	 */
	protected abstract D loadData();

	protected abstract T createAdapter(D data);

	@Override
	public Loader<D> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<D>(getActivity()) {
			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				// Forcing a load on every start means each start reloads data instead of reusing
				// an earlier result.
				forceLoad();
			}

			@Override
			public final D loadInBackground() {
				return loadData();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<D> loader, D data) {
		// The load can finish after the activity is finishing or the list was released in
		// onDestroy, so the adapter is set only while both remain.
		if (!isActivityGone() && recyclerView != null) {
			recyclerView.setAdapter(createAdapter(data));

		}
	}

	@Override
	public void onLoaderReset(Loader<D> loader) {
		if (!isActivityGone() && recyclerView != null) {
			recyclerView.setAdapter(null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the one destroyed in onDestroy; the two must match.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
		recyclerView = null;
	}

	protected int getLayoutId() {
		return R.layout.recycler_view_dialog;
	}

	public final void scrollToPosition(int position) {

		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		// Positions at or beyond the item count are ignored, e.g. with 5 items position 5 does
		// nothing.
		if (lm != null && position < recyclerView.getLayoutManager().getItemCount()) {
			lm.scrollToPosition(position);
		}
	}
}
