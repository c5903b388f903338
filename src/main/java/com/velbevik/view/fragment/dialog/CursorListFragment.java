package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;

import com.velbevik.view.loader.AsyncCursorLoader;

/**
 * Descendant {@link ListDialogFragment} that displays a list of items from {@link Cursor}
 */
public abstract class CursorListFragment extends ListDialogFragment<ResourceCursorAdapter> implements LoaderManager.LoaderCallbacks {
  
  @Override
  public void onLoadFinished(final Loader loader, final Object data) {
    applyCursor(loader, (Cursor) data);
  }
  
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    
    /* create populating task */
    getLoaderManager().initLoader(0, null, this);
    
    return dialog;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Load errors become a null cursor, so applyCursor sees null and the list stays empty.
    return new AsyncCursorLoader<Cursor>(getActivity()) {
      
      /* (non-Javadoc)
       * @see com.velbevik.view.loader.AsyncCursorLoader#loadInBackground()
       */
      @Override
      public final Cursor loadInBackground() {
        return loadCursorSafely();
      }

      /**
       * Reliably catch any exception loading the cursor
       */
      private Cursor loadCursorSafely() {
        /* try reloading the cursor */
        try {
          return loadCursor();
        } catch (final Exception e) {
          // Return null on any error
          return null;
        }
      }
    };
  }
  
  protected abstract Cursor loadCursor();
  
  public void applyCursor(final Loader<Cursor> loader, final Cursor data) {
    // Results that arrive after detach or after onDestroy cleared the adapter are dropped.
    if (isActivityGone() || adapter == null) {
      return;
    }

    /* invalidate and notify the adapter */
    adapter.swapCursor(data);
    notifyAdapterChanged();
  }
  
  @Override
  public void onLoaderReset(Loader loader) {
    if (isActivityGone() || adapter == null) {
      return;
    }

    /* remove cursor */
    adapter.swapCursor(null);
    notifyAdapterChanged();
  }
  
  @Override
  public void onDestroyView() {
    // The loader is destroyed along with the view, so a later dialog creation starts a fresh load.
    super.onDestroyView();
    
    /* remove populating task */
    getLoaderManager().destroyLoader(0);
  }
  
}
